/*
 * Checks the rules behind each job in isolation, mostly by setting GameEngine's static fields,
 * painting one frame and reading the fields back. Expected numbers follow from the resources
 * MakeResources writes: level 1's nineteen objects, each sheet's collision shape and pick-up, and
 * the seven default high scores. Engine positions and sizes are in thousandths of a pixel, so a 40
 * px sheet repeated three times reads as 120000.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The rules the jobs rest on: resource and level loading, pick-ups, collisions, game over, high
 * scores, saved games, text entry and wrapping, and the effect chain.
 */
public class RulesTest extends GameTestBase
{

  @Test
  public void loadFilesSkipsEntriesWithEachKindOfPixelInfo() throws Exception
  {
    // /data has 8-byte names and pixel info after each entry, sized by that entry's offset bits;
    // asking for four names makes loadFiles read past the pixel info of every sheet between them.
    ResourceEntry[] entries = midlet.loadFiles("/data",
        new String[] {"balloonb", "clear", "cloud", "wall"}, true, 8);
    // black balloon: one frame, shape 2 of 20 px, enemy (kind 3) worth 10
    assertEquals(1, entries[0].flags);
    assertEquals(2, entries[0].collisionShape);
    assertEquals(20, entries[0].collisionSize);
    assertEquals(3, entries[0].pickupKind);
    assertEquals(10, entries[0].pickupValue);
    // reached past the chicken, whose frame time follows its shape
    assertEquals(0, entries[1].collisionShape);
    assertEquals(6, entries[1].pickupKind);
    // no collision data, and the level bits 1 and 2
    assertEquals(111, entries[2].collisionShape);
    // Offset 3 is REPEAT | PARALLAX; cloud sets none of 0x04, 0x08 or 0x10, having no frame time,
    // pick-up or shape.
    assertEquals(3, entries[2].offset);
    // reached past the hill, the plane and the rock
    assertEquals(2, entries[3].collisionShape);
    assertEquals(60, entries[3].collisionSize);
    // wall.png is one 20 px frame, so loading its data with flags 1 gives frameWidth 20.
    assertEquals(20, TileSheet.load(entries[3].data, entries[3].flags).frameWidth);

    // an entry is skipped whole even where it is longer than what the stream holds read ahead
    File archive = new File("target/test-classes/big");
    // Two entries with 12-byte names and no pixel info: big of 9000 bytes, then small of 3;
    // finding small means skipping all 9000 bytes of big.
    DataOutputStream out = new DataOutputStream(new FileOutputStream(archive));
    out.writeByte(2);
    out.writeBytes("big         ");
    out.writeShort(9000);
    out.writeBytes("small       ");
    out.writeShort(3);
    out.write(new byte[9000]);
    out.write(new byte[] {1, 2, 3});
    out.close();
    assertArrayEquals(new byte[] {1, 2, 3},
        midlet.loadFiles("/big", new String[] {"small"}, false, 12)[0].data);
  }

  @Test
  public void loadLevelReadsEachOptionalFieldOfTheObjects() throws Exception
  {
    playLevel1();
    AnimatedSprite[] objects = GameEngine.levelObjects;
    // Cloud repeats 3 across and 1 down, so its width is 40 px × 3 × 1000 = 120000; its parallax
    // keeps 50 percent and a second value equal to its x of 100 in thousandths.
    AnimatedSprite cloud = objects[0];
    assertNull(cloud.sheet.collision);
    assertArrayEquals(new int[] {3, 1}, cloud.repeatCounts);
    assertEquals(120000, cloud.scaledWidth);
    assertArrayEquals(new int[] {50, 100000}, cloud.parallax);
    // objects[4] is the first chicken, with pick-up {2, 50} and its 150 ms frame time; the plane
    // at index 9 has speed 30 and 100 ms frames.
    AnimatedSprite chicken = objects[4];
    assertArrayEquals(new int[] {2, 50}, chicken.pickup);
    assertEquals(150, chicken.timer[0]);
    AnimatedSprite plane = objects[9];
    assertEquals(30, plane.speed);
    assertEquals(100, plane.timer[0]);
    AnimatedSprite enemy = objects[10];
    assertEquals(100000, enemy.bobbing[1]);
    assertEquals(40000, enemy.bobbing[2]);
    AnimatedSprite wall = objects[18];
    assertEquals(4, wall.layer);
    // The wall repeats 1 across and 2 down, so its height is 30 px × 2 × 1000 = 60000.
    assertEquals(60000, wall.scaledHeight);
    assertArrayEquals(new int[] {2, 60}, wall.sheet.collision);
    // Level 1 places four chickens, at indexes 4, 5, 11 and 16.
    assertEquals(4, GameEngine.collectiblesLeft);
  }

  @Test
  public void eachPickUpKindHasItsEffect() throws Exception
  {
    playLevel1();
    GameEngine.health = 40;
    // The first kind 1 balloon is the red one worth 50, so 40 becomes 90; objects[14] is the
    // orange one worth 20, and 110 is held at 100.
    touch(find(0, 1));
    assertEquals(90, GameEngine.health);
    touch(GameEngine.levelObjects[14]);
    assertEquals(100, GameEngine.health);

    // The black balloon is an enemy worth 10: it takes 10 health and sets thrustTimer to 10000.
    touch(find(2, 3));
    assertEquals(90, GameEngine.health);
    assertEquals(10000, GameEngine.thrustTimer);

    // The yellow balloon (kind 4) gives the player the grow sprite's width in thousandths, and
    // within 700 ms a bomb has been placed.
    touch(find(0, 4));
    assertEquals(GameEngine.growSprite.frameWidth * 1000, GameEngine.player.scaledWidth);
    frames(700);
    assertTrue(GameEngine.bombXs[0] != 0);

    // The pink balloon (kind 5) clears bombTimer and starts powerTimer; while that runs, touching
    // a plane removes it and costs no health.
    touch(find(0, 5));
    assertEquals(0, GameEngine.bombTimer);
    assertTrue(GameEngine.powerTimer > 9000);
    AnimatedSprite plane = find(0, 0);
    touch(plane);
    assertFalse(plane.visible);
    assertEquals(90, GameEngine.health);

    AnimatedSprite farPlane = GameEngine.levelObjects[17];
    int score = GameEngine.score;
    // The clear balloon (kind 6) removes the far plane at index 17 and adds more than 10 to the
    // score.
    touch(find(0, 6));
    assertFalse(farPlane.visible);
    assertTrue(GameEngine.score > score + 10);

    // The green balloon (kind 7) spaces five rockets down the 188 px bound: rocket i sits at
    // 188000 × (i + 1) / 6, so the first at 31333 and the fifth at 156666.
    touch(find(0, 7));
    for (int i = 0; i < 5; i++)
    {
      assertEquals(188000 * (i + 1) / 6, GameEngine.rocketYs[i]);
    }
  }

  @Test
  public void eachCollisionShapeHurtsAndASlopeIsLandedOn() throws Exception
  {
    playLevel1();
    // Shapes 0, 2 and 3 are the plane, the wall and the rock; each hit takes 20, and hitCooldown
    // is cleared so every hit counts.
    int[] shapes = {0, 2, 3};
    for (int shape : shapes)
    {
      GameEngine.health = 100;
      GameEngine.hitCooldown = 0;
      touch(find(shape, 0));
      assertEquals("shape " + shape, 80, GameEngine.health);
    }
    // the chopper's bottom 8 px into the hill's rising side, 32 px from its foot
    GameEngine.hitCooldown = 0;
    // Health is 80 after the loop; over the hill at x 300 the player is pushed up until its 20 px
    // height ends at 156000, and the slope still costs 20.
    GameEngine.player.worldX = 300000;
    GameEngine.player.worldY = 160000;
    frame();
    assertEquals(156000 - 20000, GameEngine.player.worldY);
    assertEquals(60, GameEngine.health);
  }

  @Test
  public void weaponsDestroyEnemiesAndObjectsAndSlopesStopThem() throws Exception
  {
    playLevel1();
    AnimatedSprite plane = find(0, 0), enemy = find(2, 3), rock = find(3, 0), hill = find(1, 0);
    // Each rocket is placed 5 px into its target and 3 px above the target's bottom, with the
    // player 100 px to the left; rocketYs[0] must be back at 0 after one frame.
    for (AnimatedSprite target : new AnimatedSprite[] {plane, enemy, hill, rock})
    {
      GameEngine.deathTimer = 100000;
      GameEngine.player.worldX = target.worldX - 100000;
      GameEngine.player.worldY = 0;
      GameEngine.rocketXs[0] = target.worldX + 5000;
      GameEngine.rocketYs[0] = target.worldY + target.scaledHeight - 3000;
      frame();
      assertEquals(0, GameEngine.rocketYs[0]);
    }
    // The plane and the enemy vanish, the hill stays, and the rock enters state 1 and falls during
    // the next 200 ms.
    assertFalse(plane.visible);
    assertFalse(enemy.visible);
    assertTrue(hill.visible);
    assertEquals(1, rock.state);
    int y = rock.worldY;
    frames(200);
    assertTrue(rock.worldY > y);
  }

  @Test
  public void anObstacleHurtsOnceIn2500Ms() throws Exception
  {
    playLevel1();
    // The player is held on the wall: 2000 ms later there is still one hit, but by 2700 ms the
    // 2500 ms wait is over and a second hit takes 20 more.
    touch(find(2, 0));
    assertEquals(80, GameEngine.health);
    frames(2000);
    assertEquals(80, GameEngine.health);
    frames(700);
    assertEquals(60, GameEngine.health);
  }

  @Test
  public void aCrashEndsTheGame1500MsLaterAndALowScoreGoesBackToTheMenu() throws Exception
  {
    playLevel1();
    // Health 20 is one hit, so the plane crash hides the player; play lasts past 1200 ms, game
    // over shows by 1700, and score 0, below the lowest default of 110, makes 5 return to the
    // menu.
    GameEngine.health = 20;
    touch(find(0, 0));
    assertFalse(GameEngine.player.visible);
    frames(1200);
    assertEquals(1, GameView.screenState);
    frames(500);
    assertEquals(8, GameView.screenState);
    key(Canvas.KEY_NUM5);
    assertEquals(2, GameView.screenState);
  }

  @Test
  public void allChickensGiveTheBonusLevelThenTheNextLevel() throws Exception
  {
    playLevel1();
    // With all four chickens taken the level end gives state 9; 5 starts the bonus round with six
    // chickens, and its end shows level 2's text.
    for (AnimatedSprite obj : GameEngine.levelObjects)
    {
      if (obj.pickup != null && obj.pickup[0] == 2)
      {
        touch(obj);
      }
    }
    flyToEnd();
    assertEquals(9, GameView.screenState);
    frame();
    key(Canvas.KEY_NUM5);
    assertEquals(1, GameView.screenState);
    assertTrue(GameEngine.bonusRound);
    assertEquals(6, GameEngine.collectiblesLeft);
    flyToEnd();
    assertEquals(10, GameView.screenState);
    assertEquals(2, GameEngine.currentLevel);
  }

  @Test
  public void theFinalLevelEndsWithTheEndingTextThenGameOver() throws Exception
  {
    toMenu();
    // Ending the code with 3, 0 starts level 30, the last one written to /lev, which shows FINAL
    // LEVEL; its end shows the ending text (state 13) and 5 then game over.
    keys(Canvas.KEY_NUM4, Canvas.KEY_NUM3, Canvas.KEY_NUM7, Canvas.KEY_NUM8,
         Canvas.KEY_NUM3, Canvas.KEY_NUM0, Canvas.KEY_STAR);
    assertEquals("FINAL LEVEL", GameView.statusText);
    flyToEnd();
    assertEquals(13, GameView.screenState);
    frame();
    key(Canvas.KEY_NUM5);
    assertEquals(8, GameView.screenState);
  }

  @Test
  public void addHighScoreOnlyChecksWithoutANameAndStoresWithOne() throws Exception
  {
    // Without a name addHighScore only reports whether a score makes the table: 100 is below the
    // lowest default, 110, and 600 is above it but not stored; with a name 600 drops 110, sorts in
    // at index 4, and the table is written as one record.
    assertFalse(view.addHighScore(100, null));
    assertTrue(view.addHighScore(600, null));
    assertEquals(110, view.highScores[0]);
    assertTrue(view.addHighScore(600, "X"));
    assertArrayEquals(new int[] {230, 320, 510, 590, 600, 720, 950}, view.highScores);
    assertEquals("X", view.highScoreNames[4]);
    RecordStore store = RecordStore.openRecordStore("highscore", false);
    assertEquals(1, store.getNumRecords());
    store.closeRecordStore();
  }

  @Test
  public void leavingOnLevel1OffersNoContinue() throws Exception
  {
    // Leaving during level 1 leaves nothing to continue, so the next run disables Continue and the
    // menu starts on NEW GAME.
    playLevel1();
    key(Canvas.KEY_POUND);
    select(4);
    key(Canvas.KEY_NUM5);
    restart();
    toMenu();
    assertFalse(view.hasResumeGame);
    assertEquals(0, GameView.menuSelection);
  }

  @Test
  public void exitEndsTheMidletAfter4Seconds() throws Exception
  {
    // After EXIT the midlet ends on its own between 3.5 and 4.5 s later.
    toMenu();
    select(4);
    Thread.sleep(3500);
    assertTrue(midlet.started);
    Thread.sleep(1000);
    assertFalse(midlet.started);
  }

  @Test
  public void textInputCyclesLettersCommitsOnAnotherKeyAndDeletes()
  {
    // Each key cycles its letters then its digit, so 2 gives A, B, C, 2; getText includes the
    // pending letter while text holds only committed ones, another key commits, and * deletes the
    // pending letter before committed ones; 4 five times goes G, H, I, 4, G.
    TextInput input = new TextInput(null);
    input.pressKey('2');
    input.pressKey('2');
    assertEquals("B", input.getText());
    assertEquals("", input.text);
    input.pressKey('3');
    assertEquals("BD", input.getText());
    assertEquals("B", input.text);
    input.pressKey('*');
    assertEquals("B", input.getText());
    input.pressKey('*');
    assertEquals("", input.getText());
    for (int i = 0; i < 5; i++)
    {
      input.pressKey('4');
    }
    assertEquals("G", input.getText());
    for (int i = 0; i < 4; i++)
    {
      input.pressKey('2');
    }
    assertEquals("G2", input.getText());
  }

  @Test
  public void wrapTextKeepsLinesNarrowerThanTheWidthAndBreaksAtPercent()
  {
    // At width 50 "AAA BBB" fits but adding CCC does not; each % ends a line, so %% yields an
    // empty line and the space before it is dropped.
    assertArrayEquals(new String[] {"AAA BBB", "CCC"}, view.wrapText("AAA BBB CCC", 50));
    assertArrayEquals(new String[] {"AB.", "", "CD"}, view.wrapText("AB. %%CD", 200));
  }

  @Test
  public void animationNodesAreAddedNewestFirstAndRemovedWhenDone()
  {
    // add links each new node straight after head, so the newer one comes first and older.prev
    // points back to it.
    TileSheet sheet = new TileSheet(Image.createImage(30, 10), 3);
    AnimationNode head = new AnimationNode();
    head.add(AnimationNode.K_EXPLOSION, sheet, 0, 0);
    AnimationNode older = head.next;
    head.add(AnimationNode.K_SPLASH, sheet, 0, 0);
    AnimationNode newer = head.next;
    assertEquals(AnimationNode.K_SPLASH, newer.kind);
    assertSame(older, newer.next);
    assertSame(newer, older.prev);
    // remove rejoins the neighbours, leaving older right after head.
    newer.remove();
    assertSame(older, head.next);
    assertSame(head, older.prev);
    for (int i = 0; i < 3; i++)
    {
      // After three update(100) calls on the 3-frame sheet the older node has finished and
      // unlinked itself; remove on a bare head leaves next null.
      head.update(100);
    }
    assertNull(head.next);
    head.remove();
    assertNull(head.next);
  }

}
