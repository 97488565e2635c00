package unnamed;

import chopper.MyMidlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Main canvas: draws and handles keys for every screen, chosen by screenState: 0 loading, 1 game,
 * 2 menu, 3 and 4 intro images, 5 high scores, 6 level loading, 7 name entry, 8 game over, 9 bonus
 * reached, 10 level instructions, 11 credits, 12 intro text, 13 ending text, 14 controls help, 15
 * new game warning.
 */
public class GameView extends GameCanvas {

	// image ressources
	public Image introImage;
	public Image titleImage;
	public Image menuFont;
	public Image groundImage;
	public Image menuLogo;
	public Image highScoreTitle;
	public Image headerImage;
	public Image helpHeader;
	public Image storyHeader;
	public Image hudEmblem;
	public Image hudBottom;
	public TextInput text;
	public GameEngine world;
	public MyMidlet midlet;
	public static TileSheet countdownSprite;
	// screen dimensions
	public static int screenWidth;
	public static int screenHeight;
	public static int scaledWidth; // screenWidth in scaled units
	public static int scaledHeight; // screenHeight in scaled units
	// play field height and height of the top HUD; the bottom 46 pixels are also part of the HUD
	public static int playHeight;
	public static int hudHeight = 18;
	public static int scaledPlayHeight; // playHeight in scaled units
	// system timers and update counters
	public static int frameCount = 0;
	public static long lastUpdateTime;
	// the constant text on the bonus level and story screens
	public static String pressAnyKeyText = "PRESS ANY KEY TO CONTINUE";
	public static String statusText = "NOTHING";
	// frame and frame timer of the countdown drawn over the play field when a level starts
	public static int countdownFrame;
	public static int countdownTimer;
	private static final int[] menuItemOffsets = { 0, 60, 104, 161, 221, 247, 313, 373, 417, 475, 535, 561, 626, 670 };
	public static int clipWidth = 1000;
	public static int clipHeight = 1000;
	// true until the layout has been computed from the screen size
	public static boolean needsLayout = true;

	public static String[] instructionText = {
			"COLLECT THE CHICKENS WHILE AVOIDING COLLISION "
					+ "WITH ALL OTHER OBJECTS. IF YOU COLLECT ALL CHICKENS YOU WILL REACH A BONUS LEVEL.",
			"DON'T PICK UP THE BLACK BALLOON, IT EATS YOUR HEALTH "
					+ "AND MAKES IT MORE DIFFICULT TO CONTROL THE CHOPPER. THE RED AND ORANGE BALLOONS ARE GOOD.",
			"THE PINK BALLOON MAKES YOU INVINCIBLE.", "THE YELLOW BALLOON MORPHS YOU INTO A SPACESHIP.",
			"THE GREEN BALLOON UNLEASHES A STORM OF MISSILES. USE IT TO KILL THE ENEMIES." };
	public static String[][] wrappedInstructions;

	public static String endingText = "JUST AS MR. NONSENSE WAS ABOUT TO PICK UP THE LAST CHICKEN "
			+ "SOMETHING MAGNIFICENT HAPPENED. A COLOURFUL RAINBOW APPEARED ABOVE IT LIKE A BEAUTIFUL GATE. "
			+ "HE LOOKED AT THE CHICKEN WITH GREAT SATISFACTION. HIS QUEST WAS ALMOST COMPLETE. "
			+ "AS HE COLLECTED THE LAST CHICKEN HE REALISED THAT IT'S COMPLETELY IMPOSSIBLE FOR ROASTED CHICKENS TO FLY. "
			+ "HOWEVER, HE DIDN'T GIVE A SHIT. %%" + "THE END";
	public static String[] wrappedEndingText;
	public static String introText = "BECAUSE OF THE GREENHOUSE EFFECT ALL BIRDS HAVE "
			+ "BEEN ROASTED AND ARE NOW TASTY SNACKS READY TO BE EATEN. THEREFORE YOU HAVE TO "
			+ "CONTROL MR. NONSENSE AND COLLECT AS MANY TASTY CHICKENS AS POSSIBLE WHILE AVOIDING "
			+ "THE INSANE MUTANT ENEMIES...";

	public static String[] wrappedIntroText;
	public static String controlsText = "BY PRESSING 2 YOU WILL GO UP, "
			+ "IF YOU RELEASE 2 YOU WILL GO DOWN.";
	public static String[] wrappedControlsText;
	public static String newGameWarning = "STARTING A NEW GAME NOW WILL END YOU CURRENT GAME. ARE YOU SURE YOU WANT TO DO THIS?";
	public static String[] wrappedNewGameWarning;
	public int scrollOffset = 0;
	public int scrollEnd = 1000;
	public int scrollSpeed;
	// animated background layers (far and near)
	public AnimatedSprite farLayer;
	public AnimatedSprite nearLayer;
	public Random random = new Random(System.currentTimeMillis());
	public int layerRestartX = 300000; // x position at which the background layers start over

	// dimensions and position of the clip region (region to draw the story
	// text)
	public static int clipX = 0;
	public static int clipY = 0;
	public String[] highScoreTexts;
	public boolean hasResumeGame = false;
	// the score and health compared against before drawing the HUD
	public static int lastScore = -1;
	public static int lastHealth = -1;
	public int cheatStep = 0;
	public int cheatLevel = 0;
	public int[] cheatCodes = { Canvas.KEY_NUM4, Canvas.KEY_NUM3, Canvas.KEY_NUM7, Canvas.KEY_NUM8, 0, 0,
			Canvas.KEY_STAR };
	public static AnimatedSprite skyLayer;
	public Timer timer = new Timer();
	public TimerTask pendingTask;
	public static int screenState = 0;
	public int lastScreenState = -1;
	private String nameBuffer = "";
	public int elapsedMs;

	// time of the last scrolling update
	public long lastFrameTime;
	public static int menuSelection = 0;
	public Image healthBar;
	public Image healthIcon;
	public String[] highScoreNames;
	public boolean resumedGame = false;
	private int savedLevelCode;
	private int savedScore;
	private int savedHealth;
	private int savedProgress;
	public int[] highScores;

	public GameView (MyMidlet midlet) {
		// false keeps key events flowing to keyPressed and keyReleased, which drive every screen.
		super(false);
		setFullScreenMode(true);
		this.midlet = midlet;
		screenWidth = getWidth();
		screenHeight = getHeight();
	}

	private void layout () {
		screenWidth = this.getWidth();
		screenHeight = this.getHeight();
		// World coordinates use 1000 units per pixel, so a 176 pixel wide screen is 176000 scaled
		// units.
		scaledWidth = screenWidth * 1000;
		scaledHeight = screenHeight * 1000;
		// Tall screens get a 188 pixel play field, with the top HUD taking what is left after the
		// 46 pixel bottom bar. A 320 pixel screen gives hudHeight 320 - 188 - 46 = 86. Smaller
		// screens, with no room for the 18 pixel HUD as well, keep it and give the rest to play.
		// This changes hudHeight, so paint calls it only while needsLayout is set.
		if (screenHeight > 188 + 46 + hudHeight) {
			playHeight = 188;
			hudHeight = screenHeight - playHeight - 46;
		} else {
			playHeight = screenHeight - hudHeight;
		}
		scaledPlayHeight = playHeight * 1000;
		GameEngine.spawnX = scaledWidth / 3;
		GameEngine.spawnY = scaledPlayHeight / 2;
	}

	public void paint (Graphics g) {
		if (lastScreenState != screenState) {
			lastScreenState = screenState;
		}
		switch (screenState) {
		case 0: // loading
			if (needsLayout) {
				layout(); // first time this method has been called. Find
				// screen size and set layout
				needsLayout = false;
			}
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0xffffff);
			if (text != null) {
				text.drawText(g, screenWidth / 2, screenHeight / 2, "LOADING...", false, Graphics.TOP
						| Graphics.HCENTER);
			} else {
				g.drawString("Loading...", screenWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
			}
			break;
		case 1: // game
			// update the game before painting; this may leave the game screen
			GameEngine.updateFrame();
			GameEngine.updateCollisions();
			if (screenState != 1) {
				break;
			}

			frameCount++;
			// Setting worldX to viewX pins this layer to screen x 0.
			skyLayer.worldX = GameEngine.viewX;
			drawLayer(g, skyLayer);

			// items below layer 4 are drawn before the player, the rest after it
			int item = 0;
			// nearbyItems ends at its first null entry; without one this loop runs past the array.
			// Items are expected in layer order: once an item of layer 4 or more is found, it and
			// all later items are drawn after the player, in the loop further down that continues
			// from the same index.
			for (; GameEngine.nearbyItems[item] != null; item++) {
				if (GameEngine.nearbyItems[item].layer >= 4) {
					break;
				}
				drawLayer(g, GameEngine.nearbyItems[item]);
			}

			drawLayer(g, GameEngine.sunSprite);
			if (GameEngine.player.visible) {
				int playerScreenX = (GameEngine.player.worldX - GameEngine.viewX) / 1000;
				int playerScreenY = (GameEngine.player.worldY - GameEngine.viewY) / 1000 + hudHeight;
				g.setClip(0, hudHeight, screenWidth, playHeight);
				// While hitCooldown is positive and flashTimer is negative, the alternate frames
				// are drawn: bomb frame 2, or player frame + 8.
				if (GameEngine.hitCooldown > 0 && GameEngine.flashTimer < 0) {
					if (GameEngine.bombTimer > 0) {
						GameEngine.growSprite.drawFrame(g, playerScreenX, playerScreenY, 2, 0);
					} else if (GameEngine.powerTimer > 0) {
						GameEngine.goalSprite.drawFrame(g, playerScreenX - 2, playerScreenY - 2,
								GameEngine.player.frame, 0);
						GameEngine.player.sheet.drawFrame(g, playerScreenX, playerScreenY, GameEngine.player.frame, 0);
					} else {
						GameEngine.player.sheet.drawFrame(g, playerScreenX, playerScreenY,
								GameEngine.player.frame + 8, 0);
					}
				} else {
					if (GameEngine.bombTimer > 0) {
						GameEngine.growSprite.drawFrame(g, playerScreenX, playerScreenY,
								GameEngine.bombFlash < 0 ? 1 : 0, 0);
					} else {
						if (GameEngine.powerTimer > 0) {
							GameEngine.goalSprite.drawFrame(g, playerScreenX - 2, playerScreenY - 2,
									GameEngine.player.frame + 8, 0);
						}
						GameEngine.player.sheet.drawFrame(g, playerScreenX, playerScreenY, GameEngine.player.frame, 0);
					}
				}
			}

			GameEngine.effects.paint(g, GameEngine.viewX, GameEngine.viewY);

			// countdownFrame advances once per 1000 ms of frame time, and the remainder is kept. The
			// countdown shows frames 0 to 3, then stops being drawn once countdownFrame reaches 4.
			if (countdownFrame < 4) {
				g.setClip(0, hudHeight, screenWidth, playHeight);
				countdownTimer += GameEngine.frameTime;
				if (countdownTimer > 1000) {
					countdownTimer %= 1000;
					countdownFrame++;
				}
				countdownSprite.drawFrame(g, (screenWidth - countdownSprite.frameWidth) / 2, hudHeight + playHeight / 3,
						countdownFrame, 0);
			}
			// draw all bombs
			for (int i = 0; i < GameEngine.bombXs.length; i++) {
				// A zero x marks an empty bomb slot; bombs are centred on their position.
				if (GameEngine.bombXs[i] != 0) {
					g.setClip(0, hudHeight, screenWidth, playHeight);
					int bombX = (GameEngine.bombXs[i] - GameEngine.viewX) / 1000 - GameEngine.shotSprite.frameWidth / 2;
					int bombY = (GameEngine.bombYs[i] - GameEngine.viewY) / 1000 - GameEngine.shotSprite.frameHeight
							/ 2 + hudHeight;
					GameEngine.shotSprite.drawFrame(g, bombX, bombY, 0, 0);
				}
			}
			// draw all rockets
			for (int i = 0; i < GameEngine.rocketYs.length; i++) {
				// A zero y marks an empty rocket slot; rockets end at their x position rather than
				// being centred on it.
				if (GameEngine.rocketYs[i] != 0) {
					g.setClip(0, hudHeight, screenWidth, playHeight);
					int rocketX = (GameEngine.rocketXs[i] - GameEngine.viewX) / 1000 - GameEngine.missileSprite.frameWidth;
					int rocketY = (GameEngine.rocketYs[i] - GameEngine.viewY) / 1000 - GameEngine.missileSprite.frameHeight
							/ 2 + hudHeight;
					GameEngine.missileSprite.drawFrame(g, rocketX, rocketY, GameEngine.animFrame, 0);
				}
			}
			for (; GameEngine.nearbyItems[item] != null; item++) {
				drawLayer(g, GameEngine.nearbyItems[item]);
			}
			// The HUD is redrawn only when score or health differ from lastScore and lastHealth.
			if (lastScore != GameEngine.score || lastHealth != GameEngine.health) {
				g.setColor(17, 72, 102);
				g.fillRect(0, 0, screenWidth, hudHeight);
				if (hudHeight > 30)
					g.drawImage(hudEmblem, screenWidth / 2, hudHeight - 1, Graphics.HCENTER | Graphics.BOTTOM);
				g.fillRect(0, hudHeight + playHeight, screenWidth, 46);
				g.drawImage(hudBottom, screenWidth / 2, hudHeight + playHeight, Graphics.HCENTER | Graphics.TOP);
				// healthBar holds two halves of maxHealth pixels each: full on the left, empty on
				// the right. The first clip shows the first "health" pixels of the left half. The
				// second clip shows the rest, with the image shifted left so that the right half
				// lines up. A 80 pixel image gives maxHealth 40; health 50 fills 20 pixels.
				int maxHealth = healthBar.getWidth() / 2;
				int health = GameEngine.health <= 0 ? 0 : GameEngine.health * maxHealth / 100;
				int healthHeight = healthBar.getHeight();
				int heartEnergyHeight = hudHeight - healthHeight - 6;
				g.drawImage(healthIcon, 2, heartEnergyHeight, Graphics.TOP | Graphics.LEFT);
				text.drawText(g, screenWidth - 5, hudHeight - healthHeight - 6, GameEngine.score + "",
						true, Graphics.TOP | Graphics.RIGHT);
				g.setClip(4, hudHeight - healthHeight - 4, health, healthHeight);
				g.drawImage(healthBar, 4, hudHeight - healthHeight - 4, Graphics.TOP | Graphics.LEFT);
				g.setClip(4 + health, hudHeight - healthHeight - 4, maxHealth - health, healthHeight);
				g.drawImage(healthBar, 4 - maxHealth, hudHeight - healthHeight - 4, Graphics.TOP | Graphics.LEFT);
			}

			long currentTime = System.currentTimeMillis();
			// Status text and the menu hint show for 3000 ms after levelLoadTime.
			if (currentTime - GameEngine.levelLoadTime < 3000L) {
				// show the status text for 3 seconds after the level was loaded
				text.drawText(g, screenWidth / 2, hudHeight + playHeight / 3
						- 13 * 2, statusText, false, Graphics.TOP
						| Graphics.HCENTER);
				text.drawText(g, screenWidth / 2, screenHeight - 3, "PRESS # FOR MENU",
						true, Graphics.BOTTOM | Graphics.HCENTER);
			}
			break;
		case 3: // intro image
			if (needsLayout) {
				layout(); // first time this method has been called. Find
				// screen size and set layout
				needsLayout = false;
			}
			if (introImage != null) {
				g.setColor(0, 0, 0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.drawImage(introImage, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
			}
			break;
		case 4: // second intro image
			if (titleImage != null) {
				g.setColor(0, 0, 0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.drawImage(titleImage, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
			}
			break;
		case 2: // main menu
			drawGround(g);

			// spacing is derived from the screen height
			int itemOffset = (screenHeight - (menuFont.getHeight() * 6 + menuLogo.getHeight())) / 11;
			g.drawImage(menuLogo, screenWidth / 2, itemOffset * 2, Graphics.HCENTER | Graphics.TOP);
			int menuOffset = itemOffset * 4 + menuLogo.getHeight();
			if (itemOffset > 5) {
				itemOffset = 5;
			}
			int menuOffsetIncrement = itemOffset + menuFont.getHeight();
			// item 1 is shown disabled unless a bonus level has been started or a saved game is available
			final int selectedH = 6;
			for (int i = 0; i < 5; i++) {
				if ((i == 1) && (!GameEngine.bonusStarted) && (!hasResumeGame)) {
					drawMenuItem(g, 2 * selectedH, menuOffset + i * menuOffsetIncrement);
				} else if ((i == 3) && (!midlet.sound.soundEnabled)) {
					drawMenuItem(g, 5 + (menuSelection == i ? selectedH : 0), menuOffset
							+ i * menuOffsetIncrement);
				} else {
					drawMenuItem(g, i + (menuSelection == i ? selectedH : 0), menuOffset + i * menuOffsetIncrement);
				}
			}
			text.drawText(g, screenWidth / 2, screenHeight - 3, "PRESS # TO SELECT",
					true, Graphics.BOTTOM | Graphics.HCENTER);
			drawScrollingBackground(g);
			break;
		case 6: // level loading
			drawGround(g);
			g.setColor(0, 0, 0);
			text.drawText(g, screenWidth / 2, hudHeight + playHeight * 2 / 3 - 13 * 2,
					"LOADING...", false, Graphics.TOP | Graphics.HCENTER);
			text.drawText(g, screenWidth / 2, hudHeight + playHeight / 3 - 13 * 2, statusText,
					false, Graphics.TOP | Graphics.HCENTER);
			break;
		case 7: // name entry
			drawGround(g);
			text.drawText(g, screenWidth / 2, 30, "ENTER YOUR NAME:", false, Graphics.TOP | Graphics.HCENTER);
			text.drawText(g, screenWidth / 2, screenHeight - 13 - 5, "PRESS * TO DELETE", true,
					Graphics.BOTTOM | Graphics.HCENTER);
			text.drawText(g, screenWidth / 2, screenHeight - 3, "PRESS # WHEN DONE", true,
					Graphics.BOTTOM | Graphics.HCENTER);
			text.paintCursor(g, 20, 70);
			break;
		case 8: // game over
			drawGround(g);
			text.drawText(g, screenWidth / 2, 30, "GAME OVER!", false, Graphics.TOP | Graphics.HCENTER);
			// A null name only checks whether the score would enter the list; nothing is stored.
			if (addHighScore(GameEngine.score, null)) {
				text.drawText(g, screenWidth / 2, 70, "YOU HAVE A HI-SCORE!", false, Graphics.TOP
						| Graphics.HCENTER);
			}
			text.drawText(g, screenWidth / 2, screenHeight - 3, pressAnyKeyText,
					true, Graphics.BOTTOM | Graphics.HCENTER);
			break;
		case 9: // bonus level reached
			drawGround(g);
			text.drawText(g, screenWidth / 2, 30, "BONUS LEVEL", false, Graphics.TOP | Graphics.HCENTER);
			text.drawText(g, screenWidth / 2, 60, "ALL CHICKENS COLLECTED!!", false, Graphics.TOP
					| Graphics.HCENTER);
			text.drawText(g, screenWidth / 2, screenHeight - 3, pressAnyKeyText,
					true, Graphics.BOTTOM | Graphics.HCENTER);
			break;
		case 10: // level instructions
			drawGround(g);
			// Entries exist for levels 1 to 5 only.
			drawScrollingText(g, wrappedInstructions[GameEngine.currentLevel - 1], 2, 0, screenWidth,
					screenHeight);
			// scrollEnd is the y just below the last line. The hint appears once that y rises
			// above the bottom three text rows (13 pixels each).
			if (scrollEnd < screenHeight - 13 * 3) {
				// show "PRESS ANY KEY TO CONTINUE" once the text has scrolled far enough
				text.drawText(g, screenWidth / 2, screenHeight - 3, pressAnyKeyText,
						true, Graphics.BOTTOM | Graphics.HCENTER);
			}
			break;
		case 11: // credits
			drawGround(g);
			int offset = screenHeight / 5;
			int inc = 13 + 1;
			text.drawText(g, this.getWidth() / 2, inc, "CODED BY", false, Graphics.TOP | Graphics.HCENTER);
			text.drawText(g, this.getWidth() / 2, 2 * inc, "JOHN DOE", true, Graphics.TOP
					| Graphics.HCENTER);
			text.drawText(g, this.getWidth() / 2, offset + inc, "DESIGNED BY", false, Graphics.TOP
					| Graphics.HCENTER);
			text.drawText(g, this.getWidth() / 2, offset + 2 * inc, "JANE ROE", true, Graphics.TOP
					| Graphics.HCENTER);
			text.drawText(g, this.getWidth() / 2, 2 * offset + inc, "MUSIC BY", false, Graphics.TOP
					| Graphics.HCENTER);
			text.drawText(g, this.getWidth() / 2, 2 * offset + 2 * inc, "RICHARD MILES", true, Graphics.TOP
					| Graphics.HCENTER);
			if (text.measure("\u00A9 2005 EXAMPLE GAMES") > screenWidth) {
				text.drawText(g, this.getWidth() / 2, screenHeight - 3,
						"EXAMPLE GAMES", false, Graphics.BOTTOM | Graphics.HCENTER);
				text.drawText(g, this.getWidth() / 2, screenHeight - 3 - inc,
						"\u00A9 2005", false, Graphics.BOTTOM | Graphics.HCENTER);
				text.drawText(g, this.getWidth() / 2, screenHeight - 3 - 2
						* inc, "WWW.GAMES.EXAMPLE", false, Graphics.BOTTOM | Graphics.HCENTER);
			} else {
				text.drawText(g, this.getWidth() / 2, screenHeight - 3,
						"\u00A9 2005 EXAMPLE GAMES", false, Graphics.BOTTOM | Graphics.HCENTER);
				text.drawText(g, this.getWidth() / 2, screenHeight - 3 - inc,
						"WWW.GAMES.EXAMPLE", false, Graphics.BOTTOM | Graphics.HCENTER);
			}
			drawScrollingBackground(g);
			break;
		case 12: { // intro text
			int headerHeight = headerImage.getHeight();
			g.setColor(63, 155, 240);
			g.fillRect(0, 0, screenWidth, headerHeight);
			g.setColor(255, 255, 255);
			g.fillRect(0, headerHeight, screenWidth, screenHeight);
			g.drawImage(headerImage, screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
			drawScrollingText(g, wrappedIntroText, 2, headerHeight, screenWidth - 4, screenHeight - headerHeight);
			if (scrollEnd < screenHeight - 13 * 3) {
				text.drawText(g, screenWidth / 2, screenHeight - 3, pressAnyKeyText,
						true, Graphics.BOTTOM | Graphics.HCENTER);
			}
			// the whole text has scrolled out of view
			if (scrollEnd < headerHeight) {
				showTitle();
			}
			break;
		}
		case 13: { // ending text
			int headerHeight = storyHeader.getHeight();
			g.setColor(63, 155, 240);
			g.fillRect(0, 0, screenWidth, headerHeight);
			g.setColor(255, 255, 255);
			g.fillRect(0, headerHeight, screenWidth, screenHeight);
			g.drawImage(storyHeader, screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
			drawScrollingText(g, wrappedEndingText, 2, headerHeight, screenWidth - 4, screenHeight - headerHeight);
			if (scrollEnd < screenHeight - 13 * 3) {
				text.drawText(g, screenWidth / 2, screenHeight - 3, pressAnyKeyText,
						true, Graphics.BOTTOM | Graphics.HCENTER);
			}
			break;
		}
		case 5: // high scores
			drawGround(g);
			int first = 10;
			int increment = 13 + 2;
			g.drawImage(highScoreTitle, screenWidth / 2, first, Graphics.TOP | Graphics.HCENTER);
			// Add space between highScoreTitle and name list
			int last = first
					+ (highScoreTitle.getHeight() + increment * (7 + 1));
			// Rows are drawn bottom up, so index 0 (the lowest score) is at the bottom and index 6
			// at the top. The block is centred in the height left under the title.
			last = screenHeight - increment * 2 - (screenHeight - last) / 2;
			for (int i = 0; i < 7; i++) {
				text.drawText(g, 6, last - increment * i, highScoreNames[i], false, Graphics.TOP
						| Graphics.LEFT);
				text.drawText(g, screenWidth - 5, last - increment * i, highScoreTexts[i],
						false, Graphics.TOP | Graphics.RIGHT);
			}
			text.drawText(g, screenWidth / 2, screenHeight - 3, pressAnyKeyText,
					true, Graphics.BOTTOM | Graphics.HCENTER);
			drawScrollingBackground(g);
			break;
		case 14: // controls help
			drawGround(g);
			g.drawImage(helpHeader, screenWidth / 2, 5, Graphics.TOP | Graphics.HCENTER);
			// Resetting offset and speed every frame keeps this text still.
			scrollOffset = 0;
			scrollSpeed = 0;
			drawScrollingText(g, wrappedControlsText, 2, helpHeader.getHeight() + 10, screenWidth - 4,
					screenHeight - helpHeader.getHeight() - 10);
			text.drawText(g, screenWidth / 2, screenHeight - 3, pressAnyKeyText,
					true, Graphics.BOTTOM | Graphics.HCENTER);
			break;
		case 15: // new game warning
			drawGround(g);
			scrollOffset = 0;
			scrollSpeed = 0;
			drawScrollingText(g, wrappedNewGameWarning, 2, 2, screenWidth - 4, screenHeight);
			text.drawText(g, screenWidth / 2, 20 + (13 + 2)
					* wrappedNewGameWarning.length, "YES", menuSelection == 0, Graphics.BOTTOM
					| Graphics.HCENTER);
			text.drawText(g, screenWidth / 2, 20 + (13 + 2)
					* (wrappedNewGameWarning.length + 1), "NO", menuSelection == 1, Graphics.BOTTOM
					| Graphics.HCENTER);
			text.drawText(g, screenWidth / 2, screenHeight - 3,
					"PRESS # TO SELECT", true, Graphics.BOTTOM | Graphics.HCENTER);
			break;
		}
	}

	private void drawLayer (Graphics g, AnimatedSprite sprite) {
		// if set the layer is tiled to fill the entire screen
		if (sprite.repeatCounts != null) {
			int itemWidth = sprite.sheet.frameWidth;
			int itemHeight = sprite.sheet.frameHeight;
			int screenX = (sprite.worldX - GameEngine.viewX) / 1000;
			int screenY = (sprite.worldY - GameEngine.viewY) / 1000 + hudHeight;
			// Only tiles overlapping the screen are drawn; repeatCounts[0] and [1] are the tile
			// counts across and down. Example: screenX -250, tile width 100, screen 176 gives
			// columns 2 to 4.
			int fromX = -screenX / itemWidth;
			int toX = (-screenX + screenWidth) / itemWidth + 1;
			if (fromX < 0) {
				fromX = 0;
			}
			if (toX > sprite.repeatCounts[0]) {
				toX = sprite.repeatCounts[0];
			}
			int fromY = -screenY / itemHeight;
			int toY = (-screenY + screenHeight) / itemHeight + 1;
			if (fromY < 0) {
				fromY = 0;
			}
			if (toY > sprite.repeatCounts[1]) {
				toY = sprite.repeatCounts[1];
			}
			for (int y = fromY; y < toY; y++) {
				for (int x = fromX; x < toX; x++) {
					g.setClip(0, hudHeight, screenWidth, playHeight);
					sprite.sheet.drawFrame(g, screenX + x * itemWidth, screenY + y * itemHeight, sprite.frame, 0);
				}
			}
		} else {
			g.setClip(0, hudHeight, screenWidth, playHeight);
			// State 1 sprites are clipped to a box at their screen position, moved down by
			// collision[1].
			if (sprite.state == 1) {
				int startX = (sprite.worldX - GameEngine.viewX) / 1000;
				int startY = (sprite.worldY - GameEngine.viewY) / 1000 + hudHeight
						+ sprite.sheet.collision[1] * 1000 / 1000;
				g.setClip(startX, startY, 1000, 1000);
			}
			sprite.paint(g, GameEngine.viewX, GameEngine.viewY);
		}
	}

	public static void setClipRegion (int x, int y, int width, int height) {
		clipX = x;
		clipY = y;
		clipWidth = width;
		clipHeight = height;
	}

	public static void applyClipRegion (Graphics g) {
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public void wrapAllTexts () {
		// Must run after text and screenWidth are set. It nulls every source string, so a second
		// call would fail. Only indexes 0 to 4 are filled.
		wrappedInstructions = new String[6][];
		for (int i = 0; i < 5; i++) {
			wrappedInstructions[i] = wrapText(GameView.instructionText[i], screenWidth - 4);
		}
		GameView.instructionText = null;
		wrappedIntroText = wrapText(introText, screenWidth - 4);
		introText = null;
		wrappedEndingText = wrapText(endingText, screenWidth - 4);
		endingText = null;
		wrappedControlsText = wrapText(controlsText, screenWidth - 4);
		controlsText = null;
		wrappedNewGameWarning = wrapText(newGameWarning, screenWidth - 4);
		newGameWarning = null;
	}

	public void drawScrollingText (Graphics g, String[] strings, int x, int y, int width, int height) {
		setClipRegion(x, y, width, height);
		long currentTime = System.currentTimeMillis();
		elapsedMs = (int) (currentTime - lastFrameTime);
		lastFrameTime = currentTime;
		// draw only the lines that can be visible
		final int numLines = height / (13 + 2);
		int startYunscaled = y - scrollOffset / 1000;
		int startLine = scrollOffset / (1000 * (13 + 2));
		if (startLine < 0) {
			startLine = 0;
		}
		int endLine = startLine + numLines + 1;
		for (int i = startLine; i <= endLine && i < strings.length; i++) {
			text.drawText(g, x, startYunscaled + i * (13 + 2),
					strings[i], false, Graphics.TOP | Graphics.LEFT);
		}
		// Read by paint to decide when to show the hint and when to leave the intro.
		scrollEnd = startYunscaled + strings.length * (13 + 2);
		setClipRegion(0, 0, 1000, 1000);
		// scrollOffset is in thousandths of a pixel, so speed 13 scrolls 13 pixels per second.
		// elapsedMs and lastFrameTime are shared with drawScrollingBackground.
		scrollOffset += elapsedMs * scrollSpeed;
	}

	public String[] wrapText (String string, int width) {
		// splits the text into lines narrower than width; '%' forces a line break
		int lineCount = 0;
		int lineStart = 0;
		String[] lines = new String[50];
		String line = "";
		int lastBreak = 0;
		for (int i = 0; i < string.length(); i++) {
			boolean skipLine = false;
			// advance to the end of the next word
			for (; i < string.length() && string.charAt(i) != ' '; i++) {
				if (string.charAt(i) == '%') {
					skipLine = true;
					break;
				}
			}
			String newLine = string.substring(lineStart, i);
			if (text.measure(newLine) < width && !skipLine) {
				line = newLine;
				lastBreak = i;
			} else {
				lines[lineCount] = line;
				lineCount++;
				lineStart = lastBreak + 1;
				if (i >= string.length() - 1) {
					string.substring(lineStart);
				}
				line = string.substring(lineStart, i);
				lastBreak = i;
				if (skipLine) {
					// the marker ends this line too: a word before it keeps its own line, and the
					// next line starts past the marker
					if (line.length() > 0) {
						lines[lineCount] = line;
						lineCount++;
						line = "";
					}
					lineStart = i + 1;
				}
			}
		}
		// then simply put the rest
		lines[lineCount] = line;
		String[] trimmedLines = new String[lineCount + 1];
		for (int j = 0; j <= lineCount; j++) {
			trimmedLines[j] = lines[j];
		}
		return trimmedLines;
	}

	public void updateHighScoreTexts () {
		highScoreTexts = new String[7];
		for (int i = 0; i < 7; i++) {
			highScoreTexts[i] = "" + highScores[i];
		}
	}

	public boolean addHighScore (int score, String name) {
		// this method can do two different things:
		// with name == null it only checks whether the score makes it
		// into the list; otherwise the score is also stored under that name.
		int hsNum = 7 - 1;
		while (hsNum >= 0) {
			if (score > highScores[hsNum]) {
				if (name != null) {
					for (int i = 0; i < hsNum; i++) {
						highScores[i] = highScores[i + 1];
						highScoreNames[i] = highScoreNames[i + 1];
					}
					highScores[hsNum] = score;
					highScoreNames[hsNum] = name;
					saveHighScores();
					updateHighScoreTexts();
				}
				return true;
			}
			hsNum--;
		}
		// did not make it into list
		return false;
	}

	public void loadHighScores () {
		// load the stored high scores
		RecordStore set = null;
		final int[] fakeScores = { 110, 230, 320, 510, 590, 720, 950 };
		final String[] fakeNames = { "PETER GRIFFIN", "THE GRINCH", "PUFF DADDY", "BLAH", "FRANK SINATRA",
				"DERKA", "SCHWARZENEGGER",
				"KERMIT" };
		try {
			// Record 1 holds seven pairs of int score and UTF name. If the store is missing, the
			// defaults are used. Only the first seven default names are ever read.
			set = RecordStore.openRecordStore("highscore", false);
		} catch (RecordStoreNotFoundException e) {
			// no high scores stored yet, use the defaults
			highScores = fakeScores;
			highScoreNames = fakeNames;
		} catch (Exception e) {
		}
		try { // getRecord might throw an exception if the record doesn't
			// contain valid data
			if (set != null) {
				ByteArrayInputStream byteStream = new ByteArrayInputStream(set.getRecord(1));
				DataInputStream strReader = new DataInputStream(byteStream);
				highScores = new int[7];
				highScoreNames = new String[7];
				for (int i = 0; i < 7; i++) {
					highScores[i] = strReader.readInt();
					highScoreNames[i] = strReader.readUTF();
				}
			}
		} catch (Exception e) {
			// corrupted data: delete the store and use the defaults
			try {
				set.closeRecordStore();
				RecordStore.deleteRecordStore("highscore");
				highScores = fakeScores;
				highScoreNames = fakeNames;
			} catch (Exception f) {
			}
		}
		try {
			set.closeRecordStore();
		} catch (Exception e) { // Not much else we can do
		}
		updateHighScoreTexts();
	}

	public void saveHighScores () {
		// the 1st record is the hi-score
		try {
			RecordStore set = RecordStore.openRecordStore("highscore", true);
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream dataStream = new DataOutputStream(byteStream);
			for (int i = 0; i < 7; i++) {
				dataStream.writeInt(highScores[i]);
				dataStream.writeUTF(highScoreNames[i]);
			}
			// The first record added to an empty store gets ID 1, which is the only record read
			// back.
			if (set.getNumRecords() == 0) { // no records, creating new
				// one
				set.addRecord(byteStream.toByteArray(), 0, byteStream.size());
			} else { // just resave record 1
				set.setRecord(1, byteStream.toByteArray(), 0, byteStream.size());
			}
			set.closeRecordStore();
		} catch (Exception e) {
		}
	}

	public void resumeGame () {
		// Cleared before starting, so saveResumeData can write the store again.
		hasResumeGame = false;
		resumedGame = true;
		GameEngine.savedScore = savedScore;
		GameEngine.savedHealth = savedHealth;
		GameEngine.health = savedHealth;
		GameEngine.score = savedScore;
		GameEngine.bonusCount = savedProgress;
		GameEngine.startLevel(savedLevelCode);
	}

	public void saveResumeData () {
		// While a saved game is still offered, the stored one is kept unchanged. Record layout:
		// level code (+1 for a bonus round), score, bonusCount, then health or -1. The loader
		// reads these in the same order.
		if (!hasResumeGame) {
			try {
				RecordStore set = RecordStore.openRecordStore("resumeData", true);
				ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
				DataOutputStream dataStream = new DataOutputStream(byteStream);
				dataStream.writeInt(GameEngine.currentLevel + (GameEngine.bonusRound ? 1 : 0));
				dataStream.writeInt(GameEngine.savedScore);
				dataStream.writeInt(GameEngine.bonusCount);
				// -1 marks that there is no game to resume
				if (resumedGame) {
					// Health is written only for a game started or resumed here and not on level
					// 1; otherwise -1 and nothing can be resumed.
					if (GameEngine.currentLevel != 1) {
						dataStream.writeInt(GameEngine.savedHealth);
					} else {
						dataStream.writeInt(-1);
					}
				} else {
					dataStream.writeInt(-1);
				}
				if (set.getNumRecords() == 0) { // no records, creating new
					// one
					set.addRecord(byteStream.toByteArray(), 0, byteStream.size());
				} else { // just resave record 1
					set.setRecord(1, byteStream.toByteArray(), 0, byteStream.size());
				}
				set.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	public void loadResumeData () {
		try {
			RecordStore set = RecordStore.openRecordStore("resumeData", false);
			ByteArrayInputStream byteStream = new ByteArrayInputStream(set.getRecord(1));
			DataInputStream dataStream = new DataInputStream(byteStream);
			savedLevelCode = dataStream.readInt();
			savedScore = dataStream.readInt();
			savedProgress = dataStream.readInt();
			savedHealth = dataStream.readInt();
			// Any read failure leaves hasResumeGame unchanged.
			if (savedHealth >= 0) {
				hasResumeGame = true;
			} else {
				hasResumeGame = false;
			}
			set.closeRecordStore();
			dataStream.close();
		} catch (Exception ex) {
		}
	}

	public void startGame (int level) {
		GameEngine.health = 100;
		GameEngine.score = 0;
		GameEngine.bonusCount = 0;
		resumedGame = true;
		hasResumeGame = false;
		GameEngine.startLevel(level);

	}

	public void showHighScores () {
		screenState = 5;
		this.repaint();
	}

	public void showNameEntry () {
		text.text = "";
		screenState = 7;
	}

	public void showTitle () {
		screenState = 4;
		this.repaint();
	}

	// frees the intro images, loads the game images and shows the menu
	public void resetGame () {
		headerImage = null;
		introImage = null;
		titleImage = null;
		GameEngine.loadImages();
		showMenu();
	}

	public void showMenu () {
		// Item 1 (continue) is preselected when there is something to continue.
		menuSelection = (GameEngine.bonusStarted) || (hasResumeGame) ? 1 : 0;
		screenState = 2;
		lastFrameTime = System.currentTimeMillis();
	}

	// shows the intro image and switches to the scrolling intro text after 2 seconds
	public void showIntro () {
		screenState = 3;
		// step is fixed at 1, so after 2000 ms this only starts the intro text. The offset puts
		// the first line at the bottom edge: y = headerHeight + (screenHeight - headerHeight). The
		// task runs on the timer thread.
		pendingTask = new TimerTask() {
			private int step = 1;

			public void run () {
				switch (step) {
				case 1:
					lastFrameTime = System.currentTimeMillis();
					scrollOffset = -1000 * (screenHeight - headerImage.getHeight());
					scrollSpeed = 13;
					screenState = 12;
					midlet.sound.play(7);
					break;
				case 2:
					midlet.destroyApp(false);
					break;
				}
			}
		};
		timer.schedule(pendingTask, 2000L);
		this.repaint();
	}

	public void keyPressed (int keyCode) {
		final int key = mapKeyCode(keyCode);
		switch (screenState) {
		case 1:
			if (key == 9999) {
				// # opens the menu
				showMenu();
				GameEngine.loading = true;
			} else {
				// this is the input during the game
				world.pressThrust(key);
			}
			break;
		case 2:
			// cheat: 4, 3, 7, 8, two digits for the level, then *
			if (keyCode == cheatCodes[cheatStep] || cheatCodes[cheatStep] == 0) {
				if (keyCode >= '0' && keyCode <= '9') {
					if (cheatStep == 4) {
						cheatLevel = (keyCode - '0') * 10;
					}
					if (cheatStep == 5) {
						cheatLevel += keyCode - '0';
					}
				}
				cheatStep++;
			} else {
				if (keyCode == cheatCodes[0]) {
					cheatStep = 1;
				} else {
					cheatStep = 0;
				}
			}
			if (cheatStep > 6) {
				// 1-30 start a new game at that level, 41-50 start a bonus level
				if (cheatLevel >= 1 && cheatLevel <= GameEngine.finalLevel) {
					startGame(cheatLevel);
				} else if (cheatLevel >= 41 && cheatLevel <= 50) {
					GameEngine.startBonusLevel(cheatLevel - 40);
				}
				cheatLevel = 0;
				cheatStep = 0;
			}
			if (key == Canvas.UP) {
				menuSelection--;
				// Item 1 is skipped while disabled; selection wraps between 0 and 4.
				if (!GameEngine.bonusStarted && !hasResumeGame && menuSelection == 1) {
					menuSelection--;
				}
				if (menuSelection < 0) {
					menuSelection = 4;
				}
				this.repaint();
			}
			if (key == Canvas.DOWN) {
				menuSelection++;
				if (!GameEngine.bonusStarted && !hasResumeGame && menuSelection == 1) {
					menuSelection++;
				}
				if (menuSelection > 4) {
					menuSelection = 0;
				}
				this.repaint();
			}
			if (key == 9999) {
				switch (menuSelection) {
				case 0:
					if ((GameEngine.bonusStarted) || (hasResumeGame)) {
						screenState = 15;
						menuSelection = 0;
					} else {
						screenState = 14;
					}
					break;
				case 1:
					midlet.sound.stopMusic();
					if (GameEngine.bonusStarted) {
						screenState = 1;
						GameEngine.resetClock();
					} else if (hasResumeGame) {
						resumeGame();
					}
					break;
				case 2:
					showHighScores();
					break;
				case 3:
					midlet.sound.soundEnabled = !midlet.sound.soundEnabled;
					if (midlet.sound.soundEnabled) {
						midlet.sound.play(7);
					} else {
						midlet.sound.stopMusic();
					}
					break;
				case 4:
					// show the credits, then exit after 4 seconds
					screenState = 11;
					pendingTask = new TimerTask() {
						// step is 2, so after 4000 ms this task only exits the MIDlet; a key press
						// in state 11 exits at once.
						private int step = 2;

						public void run () {
							switch (step) {
							case 1:
								lastFrameTime = System.currentTimeMillis();
								scrollOffset = -1000 * (screenHeight - headerImage.getHeight());
								scrollSpeed = 13;
								screenState = 12;
								midlet.sound.play(7);
								break;
							case 2:
								midlet.destroyApp(false);
								break;
							}
						}
					};
					timer.schedule(pendingTask, 4000L);
					break;
				}
			}
			break;
		case 14:
			startGame(1);
			break;
		case 7:
			if (key == 9999) {
				addHighScore(GameEngine.score, text.getText());
				// returns player to highscore table after saving name
				screenState = 5;
			} else {
				text.pressKey(keyCode);
			}
			break;
		case 8:
			// enter a name if the score made it into the list, else return to the menu
			if (addHighScore(GameEngine.score, null)) {
				showNameEntry();
			} else {
				showMenu();
			}
			break;
		case 9:
			// continue after the bonus level screen
			GameEngine.startNextBonus();
			break;
		case 11:
			// cancel timer for autoadvance and go for midlet exit
			pendingTask.cancel();
			midlet.destroyApp(false);
			break;
		case 4:
			resetGame();
			break;
		case 12:
			// skip the rest of the intro text
			showTitle();
			break;
		case 13:
			GameEngine.gameOver();
			break;
		case 10:
			// load the current level
			midlet.sound.stopMusic();
			screenState = 6;
			statusText = "LEVEL " + GameEngine.currentLevel;
			// Forces the loading screen to be drawn before the blocking loadLevel call.
			this.repaint();
			this.serviceRepaints();
			GameEngine.loadLevel(GameEngine.currentLevel + "");
			break;
		case 15:
			// confirm starting a new game
			if (key == 9999) {
				if (menuSelection == 0) {
					screenState = 14;
				} else {
					menuSelection = 1;
					screenState = 2;
				}
			} else if (key == Canvas.UP) {
				menuSelection = 0;
			} else if (key == Canvas.DOWN) {
				menuSelection = 1;
			}
			break;
		case 5:
			// the high score table is shown. Return to main menu now
			showMenu();
			break;
		}
	}

	public void keyReleased (int keyCode) {
		if (screenState == 1) {
			world.releaseThrust(mapKeyCode(keyCode));
		}
	}

	public void drawScrollingBackground (Graphics g) {
		long currentTime = System.currentTimeMillis();
		elapsedMs = (int) (currentTime - lastFrameTime);
		lastFrameTime = currentTime;
		// Both layers move 50 scaled units per ms, that is 50 pixels per second. farLayer cycles
		// frames 0 to frameCount - 9.
		farLayer.worldX += elapsedMs * 50;
		nearLayer.worldX += elapsedMs * 50;
		farLayer.timer[1] += elapsedMs;
		if (farLayer.timer[1] >= farLayer.timer[0]) {
			farLayer.frame++;
			if (farLayer.frame > farLayer.sheet.frameCount - 9) {
				farLayer.frame = 0;
			}
			farLayer.timer[1] %= farLayer.timer[0];
		}
		nearLayer.update(elapsedMs);
		// Restart both layers left of the screen, at a random y below the HUD band with 20 pixels
		// spare. The next restart point is the screen width plus up to 500 more pixels.
		if (nearLayer.worldX > layerRestartX) {
			// restart both layers left of the screen at a random height
			farLayer.worldX = -30000;
			nearLayer.worldX = -80000;
			int randomValue = random.nextInt();
			int yoffs = (randomValue < 0 ? -1 * randomValue : randomValue) % (scaledHeight - hudHeight * 1000 - 20000);
			farLayer.worldY = yoffs;
			nearLayer.worldY = yoffs + 3000;
			layerRestartX = random.nextInt();
			layerRestartX = (layerRestartX < 0 ? -1 * layerRestartX : layerRestartX) % 500000 + scaledWidth;
		}
		farLayer.paint(g, 0, 0);
		nearLayer.paint(g, 0, 0);
	}

	public void drawGround (Graphics g) {
		g.setColor(51, 150, 219);

		int groundWidth = groundImage.getWidth();
		int groundHeight = groundImage.getHeight();
		g.fillRect(0, 0, screenWidth, screenHeight - groundHeight);
		// Resets the clip that the game, menu items or HUD may have narrowed.
		g.setClip(0, 0, screenWidth, screenHeight);
		for (int startX = 0; startX < screenWidth; startX += groundWidth) {
			g.drawImage(groundImage, startX, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
		}
	}

	public void drawMenuItem (Graphics g, int item, int y) {
		// menuFont is one strip; item i spans menuItemOffsets[i] to menuItemOffsets[i + 1]. Item 1 is
		// 104 - 60 = 44 pixels wide. The clip shows only that slice, centred. Index 12 is the
		// largest with an end entry.
		int offset = menuItemOffsets[item + 1];
		int width = offset - menuItemOffsets[item];
		g.setClip((screenWidth - width) / 2, y, width, menuFont.getHeight());
		g.drawImage(menuFont, (screenWidth - width) / 2 - menuItemOffsets[item], y, Graphics.LEFT | Graphics.TOP);
	}

	// maps key codes to game actions; # and FIRE both become 9999, the select key
	public int mapKeyCode (int keyCode) {
		int key = 0;
		switch (keyCode) {
		case Canvas.KEY_POUND:
			key = 9999;
			break;
		case Canvas.KEY_NUM1:
			key = Canvas.KEY_NUM1;
			break;
		case Canvas.KEY_NUM2:
			key = Canvas.UP;
			break;
		case Canvas.KEY_NUM3:
			key = Canvas.KEY_NUM3;
			break;
		case Canvas.KEY_NUM4:
			key = Canvas.LEFT;
			break;
		case Canvas.KEY_NUM6:
			key = Canvas.RIGHT;
			break;
		case Canvas.KEY_NUM8:
			key = Canvas.DOWN;
			break;
		default:
			key = getGameAction(keyCode);
			if (key == Canvas.FIRE) {
				key = 9999;
			}
			break;
		}
		return key;
	}
}
