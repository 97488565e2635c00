package unnamed;

import static org.junit.Assert.assertEquals;

import chopper.MyMidlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless host inside the test JVM, on a 240x320 phone with
 * record stores in memory. Each test starts a new run of the MIDlet on the same phone with no
 * stored data. The engine's repaint loop is stopped: the test paints each frame on an offscreen
 * image, so the game advances only when the test says so.
 */
public abstract class GameTestBase
{

  protected MyMidlet midlet;
  protected GameView view;
  protected Image screen;

  @Before
  public void startOnCleanPhone() throws Exception
  {
    if (MIDletBridge.getMicroEmulator() != null)
    {
      for (String store : new String[] {"highscore", "resumeData"})
      {
        try
        {
          RecordStore.deleteRecordStore(store);
        }
        catch (Exception notStored)
        {
        }
      }
    }
    start();
  }

  @After
  public void leave()
  {
    view.timer.cancel();
    if (midlet.started)
    {
      midlet.destroyApp(true);
    }
  }

  /** Starts the MIDlet as the phone does; statics keep their values, as a new VM would not. */
  protected void start() throws Exception
  {
    GameEngine.stopped = true;
    GameEngine.bonusStarted = false;
    GameView.hudHeight = 18;
    GameView.needsLayout = true;
    Common host = (Common)MIDletBridge.getMicroEmulator();
    if (host == null)
    {
      Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory",
                                  "--resizableDevice", "240", "320", "chopper.MyMidlet"});
    }
    else
    {
      host.initMIDlet(true);
    }
    midlet = GameEngine.midlet;
    view = midlet.game;
    screen = Image.createImage(240, 320);
  }

  /** Ends this run (it saves as leaving does) and starts the next one. */
  protected void restart() throws Exception
  {
    leave();
    start();
  }

  protected void key(int keyCode)
  {
    view.keyPressed(keyCode);
    view.keyReleased(keyCode);
  }

  protected void keys(int... keyCodes)
  {
    for (int keyCode : keyCodes)
    {
      key(keyCode);
    }
  }

  protected Graphics frame() throws InterruptedException
  {
    Thread.sleep(20);
    Graphics g = screen.getGraphics();
    view.paint(g);
    return g;
  }

  protected void frames(long millis) throws InterruptedException
  {
    long end = System.currentTimeMillis() + millis;
    while (System.currentTimeMillis() < end)
    {
      frame();
    }
  }

  /** Waits for the intro text, then skips it and the title picture. */
  protected void toMenu() throws InterruptedException
  {
    for (int i = 0; i < 100 && GameView.screenState != 12; i++)
    {
      Thread.sleep(50);
    }
    keys(Canvas.KEY_NUM5, Canvas.KEY_NUM5);
    assertEquals(2, GameView.screenState);
  }

  /** NEW GAME from the menu, through the help and level 1's text, into play. */
  protected void playLevel1() throws InterruptedException
  {
    toMenu();
    keys(Canvas.KEY_POUND, Canvas.KEY_NUM5, Canvas.KEY_NUM5);
    assertEquals(1, GameView.screenState);
  }

  /** Selects a menu item by moving down from NEW GAME. */
  protected void select(int item)
  {
    while (GameView.menuSelection != item)
    {
      key(Canvas.KEY_NUM8);
    }
    key(Canvas.KEY_POUND);
  }

  /** The level's first object with this collision shape and pick-up kind (0: none). */
  protected AnimatedSprite find(int shape, int kind)
  {
    for (AnimatedSprite obj : GameEngine.levelObjects)
    {
      int[] pickUp = obj.pickup;
      if (obj.sheet.collision != null && obj.sheet.collision[0] == shape
          && (kind == 0 ? pickUp == null : pickUp != null && pickUp[0] == kind))
      {
        return obj;
      }
    }
    throw new AssertionError("level has no shape " + shape + " kind " + kind);
  }

  /** Holds the player still over the middle of obj for one frame. */
  protected void touch(AnimatedSprite obj) throws InterruptedException
  {
    GameEngine.deathTimer = 100000;
    AnimatedSprite player = GameEngine.player;
    player.worldX = obj.worldX + obj.scaledWidth / 2 - player.scaledWidth / 2;
    player.worldY = obj.worldY + obj.scaledHeight / 2 - player.scaledHeight / 2;
    frame();
  }

  /** Lets the player fly past the level's end. */
  protected void flyToEnd() throws InterruptedException
  {
    GameEngine.deathTimer = 0;
    GameEngine.player.worldX = 10000000;
    frame();
  }

}
