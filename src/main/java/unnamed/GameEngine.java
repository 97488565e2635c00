/*
 * Runs the side-scrolling flight game. The constructor loads the menu art and starts a thread that
 * repaints the canvas every 30 ms until stop is called. loadImages loads the gameplay art, and
 * loadLevel parses a binary level into levelObjects. Each frame, updateFrame measures frameTime,
 * moves the player, camera, bombs and rockets, rebuilds the null-terminated nearbyItems list of
 * objects overlapping the view, then calls updateObjects. updateCollisions walks that same list to
 * apply pickups, damage and weapon hits. All state is static and shared with GameView, and
 * positions are in thousandths of a pixel, so a speed in thousandths per millisecond equals pixels
 * per second; loadImages must run before loadLevel, which positions sunSprite, and before
 * updateFrame, which updates effects.
 */
package unnamed;

import chopper.MyMidlet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Handles the main game logic such as collision detection and the game loop.
 */
public class GameEngine
  implements Runnable
{
    /**
     * Level number that shows "FINAL LEVEL" in startLevel and whose completion switches to the
     * story screen (state 13) instead of starting another level.
     */
    public static int finalLevel = 30;
    private static int initialFlag = 1;

    /**
     * Left edge of the view along the level, in thousandths of a pixel. viewRight is its right
     * edge.
     */
    public static int viewX = 0;
    /**
     * Vertical scroll offset. It eases toward cameraY instead of jumping to it.
     */
    public static int viewY = 0;
    /**
     * Recomputed every frame as viewX + scaledWidth; the initial value matches a view starting at
     * viewX 0.
     */
    public static int viewRight = GameView.scaledWidth;
    public static int screenWidth = GameView.scaledPlayHeight;

    /**
     * All world values are in thousandths of a pixel. levelHeight bounds worldY and levelWidth
     * bounds worldX.
     */
    private static int levelHeight;
    private static int levelWidth;
    public static int currentLevel;
    /**
     * resetPlayer copies spawnX and spawnY into the player's position on every level start.
     */
    public static int spawnX;
    public static int spawnY;
    /**
     * Created in loadImages; collisions and crash add splash and explosion effects to it, and
     * updateFrame advances it by frameTime.
     */
    public static AnimationNode effects;
    
    /**
     * Static so that the static update and load methods can reach the canvas the constructor was
     * given.
     */
    public static GameView gameCanvas;
    public static MyMidlet midlet;
    public Thread loopThread;

    public static boolean loading = false; // Are images and objects being loaded?
    public static volatile boolean stopped = false; // Has the thread been asked to stop?

    /**
     * bonusStarted is set by every level start and cleared by gameOver and by finishing the final
     * level; bonusRound marks a bonus level, which completeLevel always advances from.
     */
    public static boolean bonusStarted = false;
    public static boolean bonusRound = false;
    /**
     * Snapshots taken right after a level or the next bonus level has started.
     */
    public static int savedHealth;
    public static int savedScore;

    /**
     * Shares its tile sheet with gameCanvas.farLayer; each has its own timer array.
     */
    public static AnimatedSprite player;
    public static TileSheet explosionSprite;
    public static TileSheet cloudSprite;
    public static AnimatedSprite sunSprite;
    public static TileSheet goalSprite;
    public static TileSheet growSprite;

    /**
     * Milliseconds between the last two updateFrame calls; every timer and movement below is
     * scaled by it.
     */
    public static int frameTime;
    private static long lastFrameTime;
    /**
     * Vertical velocity in thousandths of a pixel per second; positive is downward.
     */
    private static int verticalSpeed;

    /**
     * Five bomb and five rocket slots. A bomb slot is free when its X is 0, a rocket slot when its
     * Y is 0.
     */
    public static int bombXs[] = new int[5];
    public static int bombYs[] = new int[5];
    public static int rocketXs[] = new int[5];
    public static int rocketYs[] = new int[5];

    public static int animTimer; // Time for animation to advance.
    public static int animFrame;   // Animation frame to display.

    public static TileSheet missileSprite;
    public static TileSheet shotSprite;

    public static int cameraY; // Vertical position the view is moving towards.

    /**
     * Armed by startLevel; updateFrame plays sound 1 once when the player comes within 40 px of
     * the level's end, then clears it.
     */
    public static boolean warnPending = true;
    /**
     * startNextBonus cycles through files bonus1 to bonus10 using this count.
     */
    public static int bonusCount = 0;

    // Collision
    public static int hitboxLeft;
    /**
     * Set by updateCollisions to the player's box inset by 4 px on each side and 2 px at top and
     * bottom.
     */
    public static int hitboxTop;
    public static int hitboxRight;
    public static int hitboxBottom;

    // Character movement
    private static boolean thrusting = false;

    public static long levelLoadTime; // Time when the current level finished loading.
    private static int levelObjectCount; // Number of objects in level.
    public static AnimatedSprite levelObjects[]; // All objects in current level.
    /**
     * True only while loadLevel is parsing a level.
     */
    public static boolean loadingLevel;

    public GameEngine(GameView gameCanvas, MyMidlet midlet)
    {                        
        // Load all non-gameplay images
        GameEngine.gameCanvas = gameCanvas;
        GameEngine.midlet = midlet;
        // The loop thread starts before the menu images below are loaded; loading is true
        // meanwhile so drawing code can tell.
        loopThread = new Thread(this);
        loading = true;
        loopThread.start();

        // Entries are consumed strictly by position through ++i, so the order of these names must
        // match the order of the assignments below.
        String menuFiles[] =
        {
            "big2.png", "chopper.png", "font.png",
            "hiscores.png", "intropic.png", "invshit.png",
            "menu.png", "menubg.png", "menulogo.png",
            "novasa.png", "title.png"
        };

        ResourceEntry entries[] =
              midlet.loadFiles("/extra", menuFiles, false, 12);

        int i = 0;

        gameCanvas.helpHeader = Image.createImage(entries[i].data,
                                                  0, entries[i].data.length);
        // Each entry is dropped as soon as it is decoded so the raw bytes can be reclaimed by the
        // System.gc call at the end.
        entries[i] = null;

        TileSheet characterSheet = TileSheet.load(entries[++i].data, 16);
        entries[i] = null;
        player = new AnimatedSprite(characterSheet, 0,0);
        gameCanvas.farLayer = new AnimatedSprite(characterSheet, 0, 0);
        // timer[0] is the frame duration in ms and timer[1] the time accumulated toward it, as
        // updateFrame uses them for the player.
        player.timer = new int[2];
        player.timer[0] = 100;
        player.timer[1] = 0;
        gameCanvas.farLayer.timer = new int[2];
        gameCanvas.farLayer.timer[0] = 100;
        gameCanvas.farLayer.timer[1] = 0;
        // 280000 is 280 px in world units.
        gameCanvas.farLayer.worldX = 280000;

        gameCanvas.text = new TextInput(Image.createImage(entries[++i].data,
                                                          0, entries[i].data.length));
        entries[i] = null;

        // Falls back to a shorter prompt when the font measures the default one as wider than the
        // screen.
        if (gameCanvas.text.measure(GameView.pressAnyKeyText) > GameView.screenWidth)
          GameView.pressAnyKeyText = "PRESS A KEY";

        gameCanvas.highScoreTitle =
          Image.createImage(entries[++i].data, 0, entries[i].data.length);

        entries[i] = null;

        gameCanvas.headerImage =
          Image.createImage(entries[++i].data, 0, entries[i].data.length);

        entries[i] = null;

        gameCanvas.nearLayer =
          new AnimatedSprite(TileSheet.load(entries[++i].data, 6), 0, 0);
        entries[i] = null;
        gameCanvas.nearLayer.timer = new int[2];
        gameCanvas.nearLayer.timer[0] = 180;
        gameCanvas.nearLayer.timer[1] = 0;
        gameCanvas.nearLayer.worldX = 280000;

        gameCanvas.menuFont = Image.createImage(entries[++i].data,
                                                0, entries[i].data.length);
        entries[i] = null;

        gameCanvas.groundImage = Image.createImage(entries[++i].data,
                                                0, entries[i].data.length);
        entries[i] = null;

        gameCanvas.menuLogo =
          Image.createImage(entries[++i].data, 0, entries[i].data.length);
        entries[i] = null;

        gameCanvas.introImage =
          Image.createImage(entries[++i].data, 0, entries[i].data.length);
        entries[i] = null;

        gameCanvas.titleImage =
          Image.createImage(entries[++i].data, 0, entries[i].data.length);
        entries[i] = null;

        System.gc();
    }

    /**
     * Gameplay images, again consumed by position with ++i, so the order of gameFiles matches the
     * assignments. It must run before loadLevel and updateFrame, which use sunSprite and effects.
     */
    public static void loadImages()
    {
        String gameFiles[] =
        {
            "bang.png", "bart.png", "count.png",
            "goal.png", "health.png", "healthb.png",
            "missile.png", "puff.png", "shot.png",
            "sky.png", "superol.png", "theend.png",
            "topart.png", "ufo.png"
        };

        ResourceEntry entries[] =
          midlet.loadFiles("/extra", gameFiles, false, 12);


        int i = 0;

        explosionSprite = TileSheet.load(entries[i].data, 3);
        entries[i] = null;

        gameCanvas.hudBottom = Image.createImage(entries[++i].data,
                                                 0, entries[i].data.length);
        entries[i] = null;

        // A failure here only skips countdownSprite. ++i has already run, so the nulling below and
        // every later index stay aligned.
        try
          {
              gameCanvas.countdownSprite =
                TileSheet.load(entries[++i].data, 4);
          }
        catch (Exception e)
          {
              e.printStackTrace();
          }

        // Runs whether or not the load above threw, so the countdown entry is always released.
        entries[i] = null;

        sunSprite =
          new AnimatedSprite(TileSheet.load(entries[++i].data, 4), 0, 0);
        entries[i] = null;
        // Frames of the sun advance every 250 ms through AnimatedSprite.update, called from
        // updateObjects.
        sunSprite.timer = new int[2];
        sunSprite.timer[0] = 250;
        sunSprite.timer[1] = 0;

        gameCanvas.healthBar = Image.createImage(entries[++i].data,
                                                 0, entries[i].data.length);
        entries[i] = null;

        gameCanvas.healthIcon = Image.createImage(entries[++i].data,
                                                  0, entries[i].data.length);
        entries[i] = null;

        missileSprite = TileSheet.load(entries[++i].data, 3);
        entries[i] = null;

        effects = new AnimationNode();

        cloudSprite = TileSheet.load(entries[++i].data, 5);
        entries[i] = null;

        shotSprite = TileSheet.load(entries[++i].data, 1);
        entries[i] = null;

        GameView.skyLayer =
          new AnimatedSprite(TileSheet.load(entries[++i].data, 1), 0, 0);
        // The sky is drawn as 3 tiles across and 1 down; loadLevel uses the same two fields as
        // horizontal and vertical repeat counts.
        GameView.skyLayer.repeatCounts = new int[2];
        GameView.skyLayer.repeatCounts[0] = 3;
        GameView.skyLayer.repeatCounts[1] = 1;
        GameView.skyLayer.worldX = 0;
        // Places the sky one pixel above the top of the level.
        GameView.skyLayer.worldY = -1000;
        entries[i] = null;


        goalSprite = TileSheet.load(entries[++i].data, 16);
        entries[i] = null;

        gameCanvas.storyHeader = Image.createImage(entries[++i].data,
                                                   0, entries[i].data.length);
        entries[i] = null;

        gameCanvas.hudEmblem = Image.createImage(entries[++i].data,
                                                  0, entries[i].data.length);
        entries[i] = null;

        growSprite = TileSheet.load(entries[++i].data, 3);
        entries[i] = null;
    }

    /**
     * Signals the game loop thread to stop.
     */
    public void stop()
    {
        stopped = true;
    }

    /**
     * Restarts frame timing so the first frameTime after a load or pause is measured from now;
     * without this the load time would be counted as one long frame and the player would jump.
     */
    public static void resetClock()
    {
        loading = false;
        GameView.lastScore = -1;
        lastFrameTime = System.currentTimeMillis();
        GameView.lastUpdateTime = System.currentTimeMillis();
    }

    /**
     * Only repaints; InterruptedException is swallowed so the loop keeps going until stopped is
     * set.
     */
    public void run()
    {
        do
        {
            try
            {
                    gameCanvas.repaint();
                    loopThread.sleep(30);
            }
            catch(InterruptedException ie) {}
        }
        while (!stopped);
    }

    /**
     * Returns the player to the spawn point and clears every power-up and damage timer.
     */
    public static void resetPlayer()
    {
       // A little delay
       player.worldX = spawnX;
       player.worldY = spawnY;
       player.visible = true;
       verticalSpeed = 0;

       GameView.countdownFrame = 0;
       // While deathTimer is above 0, updateFrame does not move the player and updateObjects does
       // not move scrolling objects, so play starts after 4 s.
       deathTimer = 4000;
       hitCooldown = 0;
       flashTimer = 0;
       thrustTimer = 0;
       bombTimer = 0;
       powerTimer = 0;
       crashed = false;
    }

    /**
     * Starts a bonus level with full health and zero score. repaint plus serviceRepaints draws the
     * status screen before the blocking level load.
     */
    public static void startBonusLevel(int startLevel)
    {
       health = 100;
       score = 0;
       GameView.screenState = 6;
       GameView.statusText = "BONUS LEVEL";
       gameCanvas.repaint();
       gameCanvas.serviceRepaints();
       // With currentLevel 0, completeLevel afterwards starts level 1.
       currentLevel = 0;
       loadLevel("bonus"+startLevel);
       bonusRound = true;
       bonusStarted = true;
       resetPlayer();
    }

    /**
     * Loads the next bonus level without touching health, score or currentLevel, so completeLevel
     * continues with the level after the current one.
     */
    public static void startNextBonus()
    {
       GameView.screenState = 6;
       GameView.statusText = "BONUS LEVEL";
       gameCanvas.repaint();
       gameCanvas.serviceRepaints();
       // bonusCount 0 loads "bonus1", 9 loads "bonus10" and 10 wraps back to "bonus1".
       loadLevel("bonus"+(bonusCount%10+1));
       bonusCount++;
       bonusRound = true;
       bonusStarted = true;
       resetPlayer();
       savedHealth = health;
       savedScore = score;
    }

    /**
     * Sets up level startLevel and snapshots health and score for it. Levels 1 to 5 switch to the
     * scrolling text screen and no level file is loaded here; later levels show the status screen
     * and load their file at once.
     */
    public static void startLevel(int startLevel)
    {
       currentLevel = startLevel;

       // Early levels show the scrolling text first
       if (startLevel <= 5)
       {
         GameView.screenState = 10;
         // Starts the text offset by a full screen height, in thousandths of a pixel.
         gameCanvas.scrollOffset = -1000*
                    GameView.screenHeight;
         gameCanvas.scrollSpeed = 13;
         gameCanvas.lastFrameTime = System.currentTimeMillis();
       }
       else
         GameView.screenState = 6;

       GameView.statusText = (startLevel==finalLevel)?
                             "FINAL LEVEL":"LEVEL "+startLevel;
       gameCanvas.repaint();
       gameCanvas.serviceRepaints();

       bonusRound = false;

       if (startLevel > 5)
         loadLevel(""+startLevel);

       savedHealth = health;
       savedScore = score;
       // Called after the snapshots above, so the saved data reflects the level's starting health
       // and score.
       gameCanvas.saveResumeData();
       bonusStarted = true;
       resetPlayer();
       warnPending = true;
    }

    /**
     * Advances the game by one frame: physics, camera, weapons, the nearby-object list, then
     * updateObjects. The list it builds is also read by updateCollisions.
     */
    public static void updateFrame()
    {
       long now = System.currentTimeMillis();
       frameTime = (int)(now - lastFrameTime); // In milliseconds
       lastFrameTime = now;

       // The gameplay doesn't rely on events for moving objects, so everything
       // is called right here.
       if (lastFrameTime > crashEndTime && crashed)
           gameOver();

       if (player.worldX > levelWidth - 40000 && warnPending)
         {
           midlet.sound.play(1);
           warnPending = false;
         }

       if (deathTimer <= 0)
       {
         // Vertical physics stop 80 px before the level's end, so the player flies level to the
         // exit.
         if (player.worldX < levelWidth - 80000)
         {
           int acceleration;

           // Upthrust
           if (thrusting)
             acceleration = (thrustTimer>0)?-15000:-50000;
           else
             acceleration = 50000;

           if (thrusting)
             acceleration *= (verticalSpeed > 0)?4:1;
           else
             acceleration *= (verticalSpeed < 0)?4:1;

           acceleration = (acceleration*frameTime)/1000;
           verticalSpeed += acceleration;

           // Moves by the average of old and new speed. From rest without thrust in 30 ms:
           // acceleration 1500, verticalSpeed 1500, worldY grows by 30*(1500-750)/1000 = 22.
           player.worldY += (frameTime*(verticalSpeed - acceleration/2))/1000;

           // Hitting the bottom clamps the player and kicks it upward at 80 px/s.
           if (player.worldY + player.scaledHeight > levelHeight)
           {
             player.worldY = levelHeight - player.scaledHeight;
             verticalSpeed = -80000;
           }

           if (player.worldY < 0)
           {
             player.worldY = 0;
             // Bouncing off the top keeps 70% of the speed reversed: -10000 becomes 7000.
             verticalSpeed = (verticalSpeed * -70)/100;
           }

         }

         // 75000 = 75 pixels/second
         player.worldX += (frameTime*75000)/1000;
         if (player.worldX > levelWidth + 100000)
           completeLevel();
       }
       // Keeps the player one sixth of the screen width from the left edge. Only the right end is
       // clamped, to the last full screen of the level.
       viewX = player.worldX - GameView.scaledWidth/6;

       if (viewX > levelWidth - GameView.scaledWidth)
         viewX = levelWidth - GameView.scaledWidth;
       viewRight = viewX + GameView.scaledWidth;

       // Scroll the camera upward with player if have enough room
       // to keep player centered.
       cameraY = player.worldY - (GameView.scaledPlayHeight - player.scaledHeight)/2;
       if (cameraY > levelHeight - GameView.scaledPlayHeight)
         cameraY = levelHeight - GameView.scaledPlayHeight;
       if (cameraY < 0)
         cameraY = 0;

       // Viewpoint variance
       if (viewY > cameraY)
       {
         // frameTime*50 is 50 px/s. A 30 ms frame moves 1.5 px without overshooting cameraY.
         viewY -= frameTime*50;
         if (viewY < cameraY)
           viewY = cameraY;
       }
       else
       if (viewY < cameraY)
       {
         viewY += frameTime*50;
         if (viewY > cameraY)
            viewY = cameraY;
       }

       // Create bombs
       if (bombTimer > 0 && dropCooldown <= 0)
       {
         dropCooldown = 700;
         for (int i=0; i < bombXs.length; i++)
           if (bombXs[i] == 0)
           {
             bombXs[i] = player.worldX + player.scaledWidth;
             bombYs[i] = player.worldY + 9000;
             break;
           }
       }

       // Cycles frames 0 to frameCount-9, so the sheet's last 8 frames are never shown here. The
       // modulo keeps the remainder so timing does not drift, but at most one frame advances per
       // call.
       player.timer[1] += frameTime;
       if (player.timer[1] >= player.timer[0])
       {
         player.frame++;
         if (player.frame > player.sheet.frameCount-9)
            player.frame = 0;
         player.timer[1] %= player.timer[0];
       }

       // Make a list of objects near the player's screen
       int found = 0;
       // Collects visible objects whose horizontal extent touches the view; invisible ones are
       // skipped, which also removes collected items from collisions.
       for (int i=0; i < levelObjects.length; i++)
       {
          AnimatedSprite obj = levelObjects[i];

          if (obj.visible)
          {
            if (obj.worldX + obj.scaledWidth >= viewX &&
                obj.worldX <= viewRight)
              nearbyItems[found++] = obj;
          }
       }

       // Update bombs
       for (int i=0; i < bombXs.length; i++)
         if (bombXs[i] != 0)
         {
            // 140 units per ms is 140 px/s. Bombs are freed once past the view's right edge,
            // rockets 45 px past it.
            bombXs[i] += (140*frameTime);
            if (bombXs[i] > viewRight)
              bombXs[i] = 0;
         }

       // Update rockets
       for (int i=0; i < rocketXs.length; i++)
         if (rocketYs[i] != 0)
         {
            rocketXs[i] += (140*frameTime);
            if (rocketXs[i] > viewRight + 45000)
              rocketYs[i] = 0;

            // Update the rocket animation.
            animTimer += frameTime;
            if (animTimer > 500)
            {
              animTimer = animTimer%500;
              animFrame++;
              if (animFrame > 2)
                animFrame = 0;
            }
         }

       effects.update(frameTime);
       // Terminates the list; updateObjects and updateCollisions stop at the first null.
       nearbyItems[found] = null;

       updateObjects();
    }

    /**
     * Ends the current level. Levels continue while collectibles remain or in a bonus round;
     * otherwise screen state 9 is shown. Finishing finalLevel switches to the story scroll instead
     * of another level.
     */
    public static void completeLevel()
    {
      loading = true;
      GameView.frameCount = 0;
      GameView.lastUpdateTime = System.currentTimeMillis();

      if (collectiblesLeft != 0 || bonusRound)
      {
        // Reached the end of the level. Finish it
        if (currentLevel == finalLevel-1)
          gameCanvas.resumedGame = false;

        if (currentLevel == finalLevel)
        {
          gameCanvas.resumedGame = false;
          bonusStarted = false;
          gameCanvas.lastFrameTime = System.currentTimeMillis();
          // Starts the story text offset by the screen height minus the story header's height, in
          // thousandths of a pixel.
          gameCanvas.scrollOffset = -1000*
            (GameView.screenHeight-gameCanvas.storyHeader.getHeight());
          GameView.screenState = 13;
        }
        else
          startLevel(currentLevel+1);
      }
      else
        GameView.screenState = 9;
    }

    /**
     * Moves parallax objects, animates and moves the nearby objects, and makes bobbing objects
     * oscillate.
     */
    public static void updateObjects()
    {
        sunSprite.update(frameTime);

        // Objects with a parallax factor follow the view
        for (int i=0; i < levelObjects.length; i++)
          if (levelObjects[i].parallax != null)
          {
              AnimatedSprite obj = levelObjects[i];
              // parallax[0] is a percentage of the view's movement. With 50 and viewX 200000,
              // the object sits 100 px past its base X.
              obj.worldX = obj.parallax[1] +
                           (obj.parallax[0]*viewX)/100;
          }

        for (int i=0; nearbyItems[i] != null; i++)
        {
           AnimatedSprite obj = nearbyItems[i];

           if (obj.timer != null)
           {
             obj.update(frameTime);
           }

           // Move platforms, etc.
           if (deathTimer <= 0)
           {
             // speed is in units per ms, so a speed of 1 moves an object left at 1 px/s; it stops
             // while deathTimer runs.
             if (obj.speed != 0)
               obj.worldX -= obj.speed * frameTime;
           }

             // Bobbing runs even during deathTimer. bobbing[0] is also in units per ms, so 20
             // means 20 px/s.
             if (obj.bobbing != null)
             {
               obj.worldY += (obj.bobbing[0] * frameTime);

               // bobbing[1] is the lowest allowed Y and bobbing[2] the highest. The velocity
               // flips at either bound.
               if (obj.worldY > obj.bobbing[1])
               {
                 obj.worldY = obj.bobbing[1];
                 obj.bobbing[0] *= -1;
               }

               if (obj.worldY < obj.bobbing[2])
               {
                 obj.worldY = obj.bobbing[2];
                 obj.bobbing[0] *= -1;
               }
             }
        }
    }

    /**
     * Updates every countdown by frameTime, then tests each nearby object with collision data
     * against the player and against each active bomb and rocket. Must follow updateFrame in the
     * same frame, since it walks the nearbyItems list that method built.
     */
    public static void updateCollisions()
    {
        // Player's collision box. Shouldn't have to call this everytime.
        hitboxLeft = player.worldX+4000;
        hitboxTop = player.worldY+2000;
        hitboxBottom = player.worldY+player.scaledHeight-2000;
        hitboxRight = player.worldX+player.scaledWidth-4000;

        // Update timers
        if (hitCooldown > 0)
        {
          hitCooldown -= frameTime;
          flashTimer -= frameTime;
          // While hitCooldown runs, flashTimer counts down from 200 and wraps once below -200, a
          // period of about 400 ms; bombFlash does the same between 500 and -500.
          if (flashTimer < -200)
            flashTimer = 200;
        }

        if (thrustTimer > 0)
          thrustTimer -= frameTime;

        if (bombTimer > 0)
        {
          bombTimer -= frameTime;

          bombFlash -= frameTime;
          if (bombFlash < -500)
            bombFlash = 500;
        }
        else
          player.scaledWidth = player.sheet.frameWidth*1000;

        if (dropCooldown > 0)
          dropCooldown -= frameTime;

        if (powerTimer > 0)
          powerTimer -= frameTime;

        if (deathTimer > 0)
          deathTimer -= frameTime;

        for (int idx=0; nearbyItems[idx] != null; idx++)
        {
           // Surface or gap
           AnimatedSprite obj = nearbyItems[idx];
           boolean overlap = false;

           // collision[0] picks the collision shape. Sheets without collision data never collide.
           if (obj.sheet.collision != null)
           {
             // Case 0 is a box, 1 a slope, 2 a surface whose collision height is collision[1] px,
             // and 3 a box tested only while state is 0. While powerTimer runs, touching a
             // non-pickup box destroys it.
             switch (obj.sheet.collision[0])
             {          
               case 0:
                 // Point collisions with sprites
                 overlap = overlapsPlayer(obj);

                 if (obj.pickup == null &&
                     overlap && powerTimer > 0)
                   collectItem(obj);
                 break;
               case 1:
                 // Slope.
                 // Land on top of it.
                 overlap = landOnSlope(obj);
                 break;
               case 2:
                 // Obstacle surface collision.
                 overlap = overlapsPlayerSurface(obj);
                 break;
                  // Actual item
                case 3:
                  if (obj.state == 0)
                  {
                    // Point collisions with sprites
                    overlap = overlapsPlayer(obj);

                    if (obj.pickup == null &&
                        overlap && powerTimer > 0)
                      collectItem(obj);
                   }
                   break;
            }

            if (overlap)
            {
              // Visual collectible has been touched
              if (obj.pickup != null)
              {
                //  Prize
                {
                  // The visibility check makes each pickup act only once; hiding it also removes
                  // it from the next frame's nearby list.
                  if (obj.visible)
                  {
                    obj.visible = false;

                    // Every pickup kind except 2 shows a splash 9 px left of and 8 px above its
                    // corner.
                    if (obj.pickup[0] != 2)
                      effects.add(AnimationNode.K_SPLASH, explosionSprite,
                                  obj.worldX - 9000, obj.worldY - 8000);

                    switch (obj.pickup[0])
                    {
                      case 1: // Health, increase life
                        midlet.sound.play(3);
                        health += obj.pickup[1];
                        if (health > 100)
                          health = 100;
                        break;
                      case 2:
                        midlet.sound.play(2);
                        score += obj.pickup[1];
                        collectiblesLeft--;
                        break;
                      // Without power the hit costs 10 health and weakens thrust for 10 s through
                      // thrustTimer.
                      case 3: // Enemy
                        if (powerTimer > 0)
                          midlet.sound.play(6);
                        else
                        {
                          midlet.sound.play(0);
                          thrustTimer = 10000;
                          health -= 10;
                          if (health <= 0)
                            crash();
                        }
                        break;
                      case 4: // Grow
                        midlet.sound.play(3);
                        // Widens the player to the grow sheet's frame width for the 10 s bomb
                        // period; the first bomb drops after 500 ms. Power is cancelled.
                        player.scaledWidth = growSprite.frameWidth*1000;
                        bombTimer = 10000;
                        powerTimer = 0;
                        dropCooldown = 500;
                        break;
                      case 5: // Shot
                        midlet.sound.play(3);
                        powerTimer = 10000;
                        bombTimer = 0;
                        // Power lasts 10 s and cancels bombs; the 10 s hitCooldown also stops
                        // static obstacles from costing health.
                        hitCooldown = 10000;
                        break;
                      case 6: // Clear nearby objects
                        // Collect every nearby object with the sound muted
                        for (int i=0; i < levelObjects.length; i++)
                        {
                          // Affects objects from 100 px behind to 240 px ahead of this pickup. The
                          // sound flag is saved and restored around each collectItem so only the
                          // single sound after the loop plays.
                          int xDist = levelObjects[i].worldX - obj.worldX;
                          boolean freezeState =
                            midlet.sound.soundEnabled;
                          midlet.sound.soundEnabled = false;

                          if (levelObjects[i].sheet.collision != null &&
                              xDist < 240000 &&
                              xDist > -100000)
                            collectItem(levelObjects[i]);

                          midlet.sound.soundEnabled = freezeState;
                        }
                        midlet.sound.play(3);
                        break;
                      case 7: // Rockets
                        midlet.sound.play(3);
                        for (int i=0; i < rocketYs.length; i++)
                        {
                          // All five rockets start at the view's left edge.
                          rocketXs[i] = viewX;
                          // Five rockets at 1/6 to 5/6 of the level's height. levelHeight 120000
                          // gives 20000, 40000 … 100000.
                          rocketYs[i] = levelHeight*(i+1)/6;
                        }
                        break;
                    }
                  }
                }
              }
              // Just collision with static object
              else
              {
                // A static obstacle costs 20 health, then 2.5 s pass before it can hurt again.
                if (hitCooldown <= 0)
                {
                  midlet.sound.play(0);
                  hitCooldown = 2500;
                  health -= 20;
                  if (health <= 0)
                    crash();
                }
              }
            }

            // Collision with weapons
            if (obj.state == 0)
            {
              // Bombs and rockets are only tested against objects with state 0 and collision data;
              // a slot is cleared whenever checkCollision reports the weapon used up.
              for (int i=0; i < bombXs.length; i++)
                if (bombXs[i] != 0 && checkCollision(obj, bombXs[i], bombYs[i]))
                {
                  bombXs[i] = 0;
                  bombYs[i] = 0;
                }

              for (int i=0; i < rocketXs.length; i++)
                if (rocketYs[i] != 0 && checkCollision(obj, rocketXs[i], rocketYs[i]))
                {
                  rocketXs[i] = 0;
                  rocketYs[i] = 0;
                }
            }
          }
        }
    }

    /**
     * Requires obj.sheet.collision to be non-null. Returns whether the weapon at this point is
     * used up.
     */
    public static boolean checkCollision(AnimatedSprite obj, int worldX, int worldY)
    {
        // Case 0 boxes that are not pickups are destroyed; slopes (case 1) stop the weapon without
        // being destroyed; case 3 boxes are always collected.
        boolean overlap = false;

        switch (obj.sheet.collision[0])
        {
            case 0:
              // Point collisions with sprites
              overlap = containsPoint(obj, worldX, worldY);

              if (overlap)
              {
                // Pick-ups let the weapon pass through.
                if (obj.pickup == null)
                  collectItem(obj);
                else
                  overlap = false;
              }
              break;
            case 1:
              // Slope.
              overlap = hitsSlope(obj, worldX, worldY);
              break;
            case 2:
              // Obstacle surface collision.
              overlap = hitsSurface(obj, worldX, worldY);

              if (overlap)
              {
                // Surfaces stop weapons only when they are enemies (pickup[0] 3), which are
                // destroyed.
                if (obj.pickup != null &&
                    obj.pickup[0] == 3)
                  collectItem(obj);
                else
                  overlap = false;
              }
              break;
            case 3:
              overlap = containsPoint(obj, worldX, worldY);

              if (overlap)
                collectItem(obj);
              break;
        }
        return overlap;
    }

    private static long crashEndTime;
    private static boolean crashed = false;

    /**
     * Hides the player, cancels bombs, freezes movement for 10 s through deathTimer and centres a
     * cloud explosion on the player. crashEndTime is measured from the last frame's time, so
     * updateFrame calls gameOver about 1.5 s later.
     */
    public static void crash()
    {
        midlet.sound.play(4);
        bombTimer = 0;
        player.visible = false;
        deathTimer = 10000;
        gameCanvas.resumedGame = false;
        effects.add(AnimationNode.K_EXPLOSION, cloudSprite, player.worldX + player.scaledWidth/2,
                             player.worldY + player.scaledHeight/2);

        crashed = true;
        crashEndTime = (lastFrameTime + 1500);
    }

    /**
     * Saves resume data with resumedGame cleared, shows screen state 8 and releases thrust so a
     * held key does not carry over into the next game.
     */
    public static void gameOver()
    {
        bonusStarted = false;
        loading = true;
        gameCanvas.resumedGame = false;
        gameCanvas.saveResumeData();
        GameView.screenState = 8;
        clearThrust();
   }

   /**
    * Every call plays sound 6 and adds 10 points, even for objects whose shape below makes no
    * change, such as slopes.
    */
   public static void collectItem(AnimatedSprite obj)
   {
        midlet.sound.play(6);
        score += 10;

        if (obj.sheet.collision != null)
          switch (obj.sheet.collision[0])
          {
            case 0:
                // Boxes that are not pickups vanish in a cloud centred on them.
                if (obj.pickup == null)
                {
                   obj.visible = false;
                   effects.add(AnimationNode.K_EXPLOSION, cloudSprite, obj.worldX + obj.scaledWidth/2,
                               obj.worldY + obj.scaledHeight/2);
                }
                break;
            case 2:
                // Surface objects are destroyed only when they are enemies, pickup kind 3.
                if (obj.pickup != null &&
                    obj.pickup[0] == 3)
                {
                  obj.visible = false;
                  effects.add(AnimationNode.K_SPLASH, explosionSprite,
                              obj.worldX - 9000, obj.worldY - 8000);
                }
                break;
            case 3:
                // State 1 ends its box collisions and weapon checks, and the bobbing data makes it
                // fall at 50 px/s from its current Y with a lower bound 50000 px further down.
                if (obj.state == 0)
                {
                  obj.state = 1;
                  effects.add(AnimationNode.K_SPLASH, explosionSprite,
                              obj.worldX + 4000, obj.worldY - 4000);

                  obj.bobbing = new int[3];
                  obj.bobbing[0] = 50; // Velocity
                  obj.bobbing[1] = obj.worldY + 50000000; // Max range
                  obj.bobbing[2] = obj.worldY; // Origin
                }
                break;
          }
   }

    /**
     * For surfaces, collision[1] is the collision height in pixels. The edges are inclusive.
     */
    public static boolean hitsSurface(AnimatedSprite obj, int worldX, int worldY)
    {
        if (obj.worldX + obj.scaledWidth >= worldX &&
            obj.worldX <= worldX &&
            obj.worldY + obj.sheet.collision[1]*1000 >= worldY &&
            obj.worldY <= worldY)
            return true;

        return false;
    }

    /**
     * Same inclusive surface test as hitsSurface, against the player's inset hitbox instead of a
     * point.
     */
    public static boolean overlapsPlayerSurface(AnimatedSprite obj)
    {
        if (obj.worldX + obj.scaledWidth >= hitboxLeft &&
            obj.worldX <= hitboxRight &&
            obj.worldY + obj.sheet.collision[1]*1000 >= hitboxTop &&
            obj.worldY <= hitboxBottom)
            return true;

        return false;
    }

    /**
     * Inclusive test of a point against the object's full scaled box.
     */
    public static boolean containsPoint(AnimatedSprite obj, int worldX, int worldY)
    {
        if (obj.worldX + obj.scaledWidth >= worldX &&
            obj.worldX <= worldX &&
            obj.worldY + obj.scaledHeight >= worldY &&
            obj.worldY <= worldY)
            return true;

        return false;
    }

    /**
     * Inclusive box overlap of the object's full scaled box with the player's inset hitbox.
     */
    public static boolean overlapsPlayer(AnimatedSprite obj)
    {
        if (obj.worldX + obj.scaledWidth >= hitboxLeft &&
            obj.worldX <= hitboxRight &&
            obj.worldY + obj.scaledHeight >= hitboxTop &&
            obj.worldY <= hitboxBottom)
            return true;

        return false;
    }

    /**
     * A slope is a triangle rising from the bottom left to a peak collision[1] px in. Only the
     * rising side is tested here. collision[1] must not be 0.
     */
    public static boolean hitsSlope(AnimatedSprite obj, int worldX, int worldY)
    {
        // scaledHeight/collision[1] is the rise in units per pixel, truncated first. For a 40 px
        // high object with collision[1] 20, a point 10 px in must lie lower than 20 px above the
        // bottom.
        int scaleRatio = obj.sheet.collision[1];
        int renderEdgeY = obj.worldY + obj.scaledHeight;
        int renderEdgeX = obj.worldX + scaleRatio*1000;

        return (worldX > obj.worldX && worldX < renderEdgeX && worldY > obj.worldY &&
                worldY > (-obj.scaledHeight/scaleRatio*(worldX-obj.worldX))/1000+renderEdgeY);
    }

    /**
     * Tests the player's bottom against both sides of a triangular slope and, on a hit, sets the
     * player on the surface and bounces it up.
     */
    public static boolean landOnSlope(AnimatedSprite obj)
    {
        int scaleRatio = obj.sheet.collision[1];
        int playerY = player.worldY + player.scaledHeight;
        int playerX = player.worldX;
        int endX = playerX + player.scaledWidth;
        int renderEdgeY = obj.worldY + obj.scaledHeight;
        int renderEdgeX = obj.worldX + scaleRatio*1000;
        int intersectionY = -1;

        // The rising side uses the player's right edge and the falling side, from the peak at the
        // object's top down to its right edge, uses the left edge. With ||, intersectionY holds
        // the value from the side that matched, since the falling side is evaluated only when the
        // rising side fails. The falling side requires the object's width in pixels to differ from
        // collision[1].
        boolean hit = (
        (endX > obj.worldX && playerX < obj.worldX + obj.scaledWidth &&
         playerY > obj.worldY)
          &&

        ((playerX < renderEdgeX &&
         playerY > (intersectionY =
            (-obj.scaledHeight/scaleRatio*(endX - obj.worldX))/1000+renderEdgeY))
          ||

        (endX > renderEdgeX &&
         playerY > (intersectionY =
          (obj.scaledHeight/(obj.scaledWidth/1000-scaleRatio)*(playerX - renderEdgeX))/1000+obj.worldY))
        ));

        if (hit)
        {
          // Keep the landing point no higher than the top of the slope
          if (intersectionY < obj.worldY)
            intersectionY = obj.worldY;

          player.worldY = intersectionY - player.scaledHeight;

          // Give a little kick so the character bounces off the slope
          verticalSpeed = -90000 - (playerY - obj.worldY);
        }

        return hit;
    }

    public static void clearThrust()
    {
      thrusting = false;
    }

    /**
     * Only UP thrusts. It also doubles the animation rate (100 ms instead of 200).
     */
    public void pressThrust(int key)
    {
       if (key == Canvas.UP)
       {
          thrusting = true;
          player.timer[0] = 100;
       }
    }

    /**
     * Restores the 200 ms player frame time that pressThrust halves.
     */
    public void releaseThrust(int key)
    {
      if (key == Canvas.UP)
      {
        thrusting = false;
        player.timer[0] = 200;
      }
    }

    /**
     * Parses a level file: header, then 8-character space-padded sheet names, then one record per
     * object whose optional fields depend on bits of its sheet's offset flags. On any exception
     * the trace is printed and the steps after the try still run.
     */
    public static void loadLevel(String fileName)
    {
        levelObjects = null;
        // A fresh all-null array is an empty nearby list until the next updateFrame rebuilds it.
        nearbyItems = new AnimatedSprite[50];
        loadingLevel = true;

        try
          {
              // Parse file
              String knownFiles[] =
              {
                fileName
              };

              ByteArrayInputStream rawIn = new ByteArrayInputStream(
                  midlet.loadFiles("/lev", knownFiles, false, 12)[0].data);
              DataInputStream in = new DataInputStream(rawIn);
              levelObjectCount = in.readUnsignedByte();

              // Header: unsigned byte object count, then height and width as shorts in pixels,
              // then a byte sheet count.
              levelHeight = in.readShort()*1000; // Stores value in pixels for speed.
              levelWidth = in.readShort()*1000;
              // The sun sits 80 px before the level's end and 20 px above its vertical middle.
              sunSprite.worldX = levelWidth - 80000;
              sunSprite.worldY = levelHeight/2 - 20000;

              // Sprite sheets used by the level's objects
              byte activeSheets = in.readByte();
              TileSheet spriteSheets[] = new TileSheet[activeSheets];

              String resourceFiles[] = new String[activeSheets];

              for (int i=0; i < activeSheets; i++)
              {
                resourceFiles[i] = "";

                for (int j=0; j < 8; j++)
                {
                  // Every space is dropped, not only trailing ones, so "sky     " becomes "sky".
                  char c = (char)in.readByte();
                  if (c != ' ')
                    resourceFiles[i] = resourceFiles[i] + c;
                }
              }

              ResourceEntry preparedItems[] =
                  midlet.loadFiles("/data", resourceFiles, true, 8);

              for (int i=0; i < activeSheets; i++)
              {
                spriteSheets[i] = TileSheet.load(preparedItems[i].data, preparedItems[i].flags);

                // 111 marks a sheet without collision data. collision stays null.
                if (preparedItems[i].collisionShape != 111)
                {
                  spriteSheets[i].collision = new int[2];
                  spriteSheets[i].collision[0] = preparedItems[i].collisionShape;
                  spriteSheets[i].collision[1] = preparedItems[i].collisionSize;
                }
                preparedItems[i].data = null;
              }

              // Now parse items
              levelObjects = new AnimatedSprite[levelObjectCount];

              collectiblesLeft = 0;

              // Each record is an unsigned byte sheet index, two shorts for X and Y in pixels and
              // a layer byte, followed by the optional fields in this order: repeat counts (bit
              // 1), parallax (bit 2), speed (bit 32), bobbing (bit 64). Bits 4 and 8 read nothing
              // from the stream.
              for (int i=0; i < levelObjectCount; i++)
              {
                int sprite = in.readUnsignedByte(); // Which sprite strip number to use.
                int xPos = in.readShort()*1000;
                int yPos = in.readShort()*1000;
                levelObjects[i] = new AnimatedSprite(spriteSheets[sprite], xPos, yPos);
                levelObjects[i].layer = in.readByte();

                if ((preparedItems[sprite].offset & 1) > 0)
                {
                  levelObjects[i].repeatCounts = new int[2];
                  levelObjects[i].repeatCounts[0] = in.readUnsignedByte();
                  levelObjects[i].repeatCounts[1] = in.readUnsignedByte();

                  // Scale the object by its repeat counts.
                  levelObjects[i].scaledWidth *= levelObjects[i].repeatCounts[0];
                  levelObjects[i].scaledHeight *= levelObjects[i].repeatCounts[1];
                }

                // Animation frame time
                if ((preparedItems[sprite].offset & 4) > 0)
                {
                  levelObjects[i].timer = new int[2];
                  levelObjects[i].timer[0] = preparedItems[sprite].frameTime;
                  levelObjects[i].timer[1] = 0; // Increment each tick
                }

                // Parallax factor
                if ((preparedItems[sprite].offset & 2) > 0)
                {
                  int numerator = in.readShort();

                  levelObjects[i].parallax = new int[2];
                  levelObjects[i].parallax[1] = xPos;
                  levelObjects[i].parallax[0] = numerator;
                }

                if ((preparedItems[sprite].offset & 8) > 0)
                {
                  levelObjects[i].pickup = new int[2];
                  levelObjects[i].pickup[0] = preparedItems[sprite].pickupKind;
                  levelObjects[i].pickup[1] = preparedItems[sprite].pickupValue;

                  if (preparedItems[sprite].pickupKind == 2)
                  {
                    // Only kind-2 pickups are counted; completeLevel checks this count when the
                    // player reaches the end.
                    collectiblesLeft++;
                  }
                }

                // Scrolling content
                if ((preparedItems[sprite].offset & 32) > 0)
                  levelObjects[i].speed = in.readUnsignedByte();
                else
                  levelObjects[i].speed = 0;

                // Platform properties
                if ((preparedItems[sprite].offset & 64) > 0)
                {
                  levelObjects[i].bobbing = new int[3];
                  levelObjects[i].bobbing[0] = in.readUnsignedByte(); // Velocity

                  int maxOffset = in.readUnsignedByte()*1000;

                  // Set the object's end position in the level
                  levelObjects[i].worldY = yPos - maxOffset;

                  // Make Y the upper range limit for the object.
                  levelObjects[i].bobbing[1] = yPos; // Max range
                  levelObjects[i].bobbing[2] = levelObjects[i].worldY; // Origin
                }
              }

              in.close();
          }
        catch (IOException ie)
          {
            ie.printStackTrace();
          }
        catch (Exception e)
          {
            e.printStackTrace();
          }
        System.gc();
        loadingLevel = false;
        GameView.screenState = 1;
        midlet.sound.play(5);
        GameView.lastScore = -1;
        // Also clears loading and restarts frame timing so the load time is not counted as one
        // frame.
        resetClock();
        levelLoadTime = System.currentTimeMillis();
    }

    /**
     * Capped at 100 on gain; crash is called when damage brings it to 0 or below.
     */
    public static int health = 100;
    public static int score;
    /**
     * Time left during which static obstacles cause no damage.
     */
    public static int hitCooldown;
    public static int flashTimer;
    public static int thrustTimer; // Character speed increase time
    public static int bombTimer; // Time that character can drop bombs
    public static int powerTimer; // Bullet invincibility
    public static int dropCooldown;
    public static int deathTimer;
    public static int bombFlash;
    /**
     * Null-terminated list rebuilt by updateFrame; 50 slots, reset by each loadLevel.
     */
    public static AnimatedSprite nearbyItems[] = new AnimatedSprite[50]; // Items near the player
    public static int collectiblesLeft;
}
