/*
 * Drives the game through its key handlers and the base class's painted frames, one test per job a
 * player sees: start-up screens, the menu, new game, flying and the HUD, pick-ups, crashes, level
 * ends, high scores, saving and resuming, sound, exit, pausing and level codes. Each test starts
 * on a phone with no stored data, except where restart begins a second run that keeps what the
 * first one stored. Keys change GameView.screenState at once, so each check follows the key
 * directly, while movement needs frames.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * One test for each job the game does, driven through its keys as a player does.
 */
public class JobsTest extends GameTestBase
{

  @Test
  public void startShowsIntroThenTextWithMusicThenTitleThenMenu() throws Exception
  {
    // The intro state 3 still holds 1.5 s after start and has given way to state 12 a second
    // later, so the switch falls between 1.5 and 2.5 s.
    assertEquals(3, GameView.screenState);
    Thread.sleep(1500);
    assertEquals(3, GameView.screenState);
    Thread.sleep(1000);
    assertEquals(12, GameView.screenState);
    // players[7] is the eighth track, 07music.mid in the order MakeResources writes /sound, so the
    // text screen starts the music.
    assertSame(midlet.sound.players[7], midlet.sound.currentPlayer);
    key(Canvas.KEY_NUM5);
    assertEquals(4, GameView.screenState);
    key(Canvas.KEY_NUM5);
    assertEquals(2, GameView.screenState);
    // The explosion sprite is loaded by the time the menu shows, and one frame then paints the
    // menu.
    assertNotNull(GameEngine.explosionSprite);
    frame();
  }

  @Test
  public void menuMovesWrapsSkipsDisabledContinueAndSelects() throws Exception
  {
    toMenu();
    assertEquals(0, GameView.menuSelection);
    // Down from NEW GAME lands on item 2, not 1: with no saved game the Continue item is skipped
    // both ways.
    key(Canvas.KEY_NUM8);
    assertEquals(2, GameView.menuSelection);
    key(Canvas.KEY_NUM2);
    assertEquals(0, GameView.menuSelection);
    // Up from item 0 wraps to the last item, 4, and down from 4 wraps back to 0.
    key(Canvas.KEY_NUM2);
    assertEquals(4, GameView.menuSelection);
    // The codes getKeyCode gives for the DOWN and FIRE actions move and select just as 8 and # do;
    // item 2 opens the high scores, state 5.
    key(view.getKeyCode(Canvas.DOWN));
    assertEquals(0, GameView.menuSelection);
    key(view.getKeyCode(Canvas.DOWN));
    key(view.getKeyCode(Canvas.FIRE));
    assertEquals(5, GameView.screenState);
  }

  @Test
  public void newGameShowsHelpAndInstructionsThenPlaysAndAsksWhenAGameIsOn() throws Exception
  {
    toMenu();
    // # on NEW GAME shows the help (state 14); 5 shows level 1's text (state 10) with currentLevel
    // already set, and a second 5 starts play with the level's objects loaded.
    key(Canvas.KEY_POUND);
    assertEquals(14, GameView.screenState);
    frame();
    key(Canvas.KEY_NUM5);
    assertEquals(10, GameView.screenState);
    assertEquals(1, GameEngine.currentLevel);
    frame();
    key(Canvas.KEY_NUM5);
    assertEquals(1, GameView.screenState);
    assertTrue(GameEngine.levelObjects.length > 0);

    // # during play opens the menu; moving up to NEW GAME and pressing # asks first (state 15)
    // because a game is in progress.
    key(Canvas.KEY_POUND);
    keys(Canvas.KEY_NUM2, Canvas.KEY_POUND);
    assertEquals(15, GameView.screenState);
    frame();
    // Down and # answers no, and the menu comes back with Continue (item 1) selected.
    keys(Canvas.KEY_NUM8, Canvas.KEY_POUND);
    assertEquals(2, GameView.screenState);
    assertEquals(1, GameView.menuSelection);
    // Asking again and answering # at once takes the first answer, starting the new game's help.
    keys(Canvas.KEY_NUM2, Canvas.KEY_POUND, Canvas.KEY_POUND);
    assertEquals(14, GameView.screenState);
  }

  @Test
  public void flyingClimbsWhileHeldFallsWhenReleasedScrollsAndShowsTheHud() throws Exception
  {
    playLevel1();
    frames(100);
    // deathTimer is zeroed, as flyToEnd does before letting the player fly, so the frames move the
    // player.
    GameEngine.deathTimer = 0;
    int startX = GameEngine.player.worldX;
    int startY = GameEngine.player.worldY;
    // Holding 2 for 400 ms must lift the player (a smaller worldY is higher); 700 ms after release
    // must bring it lower, while worldX grows and the view scrolls past 0.
    view.keyPressed(Canvas.KEY_NUM2);
    frames(400);
    assertTrue(GameEngine.player.worldY < startY);
    view.keyReleased(Canvas.KEY_NUM2);
    int top = GameEngine.player.worldY;
    frames(700);
    assertTrue(GameEngine.player.worldY > top);
    assertTrue(GameEngine.player.worldX > startX);
    assertTrue(GameEngine.viewX > 0);

    // the health bar's left half shows the health, its right half the rest
    int barY = GameView.hudHeight - view.healthBar.getHeight() - 4;
    // MakeResources draws health.png 200 px wide with its left 100 px in 0x00c000 and the rest in
    // 0x404040; with health 50, x 14 (10 px into a bar from x 4) must show the first colour and x
    // 94 the second.
    GameEngine.health = 50;
    frame();
    assertEquals(0x00c000, pixel(4 + 10, barY));
    assertEquals(0x404040, pixel(4 + 90, barY));

    // # during play opens the menu on Continue, and # on it goes straight back to play.
    key(Canvas.KEY_POUND);
    assertEquals(2, GameView.screenState);
    assertEquals(1, GameView.menuSelection);
    key(Canvas.KEY_POUND);
    assertEquals(1, GameView.screenState);

    // a 208 pixel tall screen keeps the 18 pixel HUD and gives the rest to play
    GameView small = new GameView(midlet)
    {
      // Reporting a 208 px height makes paint lay out a screen shorter than the phone's 320.
      public int getHeight()
      {
        return 208;
      }
    };
    // With needsLayout set, the paint below lays out again: the 18 px HUD is kept and 208 - 18 =
    // 190 px are left for play.
    GameView.hudHeight = 18;
    GameView.needsLayout = true;
    GameView.screenState = 0;
    small.paint(screen.getGraphics());
    assertEquals(18, GameView.hudHeight);
    assertEquals(190, GameView.playHeight);
  }

  private int pixel(int x, int y)
  {
    // getRGB gives ARGB values; masking with 0xffffff drops the alpha byte so results compare with
    // plain RGB constants.
    int[] rgb = new int[1];
    screen.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xffffff;
  }

  @Test
  public void aChickenScoresAndAnObstacleHurts() throws Exception
  {
    playLevel1();
    // find(0, 2) is the first chicken, kind 2 worth 50, so the score goes from 0 to 50; find(2, 0)
    // is the wall, the only shape 2 sheet without a pick-up, and one hit takes 20 of the 100
    // health.
    AnimatedSprite chicken = find(0, 2);
    int chickens = GameEngine.collectiblesLeft;
    touch(chicken);
    assertEquals(50, GameEngine.score);
    assertEquals(chickens - 1, GameEngine.collectiblesLeft);
    assertFalse(chicken.visible);
    touch(find(2, 0));
    assertEquals(80, GameEngine.health);
  }

  @Test
  public void crashEndsTheGameAndAHighScoreTakesANameIntoTheTable() throws Exception
  {
    playLevel1();
    // 1000 beats the top default of 950, and health 20 is exactly one hit, so touching the plane
    // (shape 0, no pick-up) leaves 0.
    GameEngine.score = 1000;
    GameEngine.health = 20;
    touch(find(0, 0));
    assertEquals(0, GameEngine.health);
    // 1700 ms of frames pass the 1500 ms wait before game over (state 8); 5 then opens name entry
    // (state 7) since the score makes the table.
    frames(1700);
    assertEquals(8, GameView.screenState);
    key(Canvas.KEY_NUM5);
    assertEquals(7, GameView.screenState);
    // 2, 2 gives B, 3 commits it and starts D, and # stores BD; the table is ascending, so 1000
    // takes index 6 and 950 moves down to index 5.
    keys(Canvas.KEY_NUM2, Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_POUND);
    assertEquals(5, GameView.screenState);
    assertEquals(1000, view.highScores[6]);
    assertEquals("BD", view.highScoreNames[6]);
    assertEquals(950, view.highScores[5]);
  }

  @Test
  public void theEndOfALevelStartsTheNext() throws Exception
  {
    playLevel1();
    // Ending level 1 with chickens still left goes straight to level 2's text (state 10) rather
    // than the bonus round.
    flyToEnd();
    assertEquals(10, GameView.screenState);
    assertEquals(2, GameEngine.currentLevel);
    key(Canvas.KEY_NUM5);
    assertEquals(1, GameView.screenState);
  }

  @Test
  public void highScoresShowSevenDefaultsUntilStoredAndStoredOnesLast() throws Exception
  {
    toMenu();
    // Item 2 shows the seven default rows, SCHWARZENEGGER beside the top score at index 6; 5
    // returns to the menu.
    select(2);
    assertEquals(5, GameView.screenState);
    frame();
    assertEquals(7, view.highScoreTexts.length);
    assertEquals("SCHWARZENEGGER", view.highScoreNames[6]);
    key(Canvas.KEY_NUM5);
    assertEquals(2, GameView.screenState);

    // The named score is written to the highscore store, which restart does not delete, so the
    // next run reads 2000 and ACE back on top.
    view.addHighScore(2000, "ACE");
    restart();
    assertEquals(2000, view.highScores[6]);
    assertEquals("ACE", view.highScoreNames[6]);
    assertEquals(950, view.highScores[5]);
  }

  @Test
  public void leavingDuringAGameSavesItAndContinueResumesIt() throws Exception
  {
    playLevel1();
    // The chicken makes the score 50; after reaching level 2 with health 70, EXIT and a key end
    // the midlet, saving the game on the way.
    touch(find(0, 2));
    GameEngine.health = 70;
    flyToEnd();
    key(Canvas.KEY_NUM5);
    assertEquals(2, GameEngine.currentLevel);
    key(Canvas.KEY_POUND);
    select(4);
    key(Canvas.KEY_NUM5);
    assertFalse(midlet.started);

    // In the next run the saved game enables Continue, which the menu preselects; # restores level
    // 2, score 50 and health 70, and 5 starts play.
    restart();
    toMenu();
    assertEquals(1, GameView.menuSelection);
    key(Canvas.KEY_POUND);
    assertEquals(2, GameEngine.currentLevel);
    assertEquals(50, GameEngine.score);
    assertEquals(70, GameEngine.health);
    key(Canvas.KEY_NUM5);
    assertEquals(1, GameView.screenState);
  }

  @Test
  public void theSoundItemTurnsSoundOffAndOn() throws Exception
  {
    toMenu();
    boolean on = midlet.sound.soundEnabled;
    // Item 3 flips soundEnabled and stays selected, so # flips it back.
    select(3);
    assertEquals(!on, midlet.sound.soundEnabled);
    key(Canvas.KEY_POUND);
    assertEquals(on, midlet.sound.soundEnabled);
  }

  @Test
  public void exitShowsTheCreditsAndAKeyEndsTheMidlet() throws Exception
  {
    toMenu();
    // EXIT shows the credits (state 11); the midlet stays started until a key ends it.
    select(4);
    assertEquals(11, GameView.screenState);
    frame();
    assertTrue(midlet.started);
    key(Canvas.KEY_NUM5);
    assertFalse(midlet.started);
  }

  @Test
  public void pausingDuringPlayShowsTheMenuAndResumingRebuildsTheSound() throws Exception
  {
    playLevel1();
    SoundPlayer sound = midlet.sound;
    MIDletAccess host = MIDletBridge.getMIDletAccess(midlet);
    // pauseApp and startApp are called through the emulator's MIDletAccess, as the phone calls
    // them; pausing shows the menu, resuming builds a new SoundPlayer but keeps the same GameView,
    // and # continues play.
    host.pauseApp();
    assertEquals(2, GameView.screenState);
    host.startApp();
    assertNotNull(midlet.sound);
    assertNotSame(sound, midlet.sound);
    assertSame(view, midlet.game);
    key(Canvas.KEY_POUND);
    assertEquals(1, GameView.screenState);
  }

  @Test
  public void theLevelCodeStartsALevelOrABonusLevel() throws Exception
  {
    toMenu();
    // The code is 4, 3, 7, 8, two more digits, then *; with 1, 2 it starts level 12 as an ordinary
    // level.
    keys(Canvas.KEY_NUM4, Canvas.KEY_NUM3, Canvas.KEY_NUM7, Canvas.KEY_NUM8,
         Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_STAR);
    assertEquals(1, GameView.screenState);
    assertEquals(12, GameEngine.currentLevel);
    assertFalse(GameEngine.bonusRound);

    // # opens the menu, where a second code is typed; ending it with 4, 3 starts a bonus round,
    // whose six chickens in the BONUS layout set collectiblesLeft.
    key(Canvas.KEY_POUND);
    keys(Canvas.KEY_NUM4, Canvas.KEY_NUM3, Canvas.KEY_NUM7, Canvas.KEY_NUM8,
         Canvas.KEY_NUM4, Canvas.KEY_NUM3, Canvas.KEY_STAR);
    assertEquals(1, GameView.screenState);
    assertTrue(GameEngine.bonusRound);
    assertEquals(6, GameEngine.collectiblesLeft);
  }

}
