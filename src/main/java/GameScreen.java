/*
 * Runs a tile-based game on a full-screen canvas. A thread started by showNotify calls updateGame,
 * repaints, then sleeps so each pass takes at least moveDelay ms. Key callbacks drive the title
 * screen, the menus, the points screen and player movement, and paint picks one screen from a
 * priority chain of flags. Each level's maps come from bar-separated text resources and are stored
 * as two byte layers per map, tiles and objects. From these, loadLevelObjects builds obstacles and
 * monsters and collectTargets packs teleporter destinations. Most of this state is static and
 * shared with Player, Monster, Obstacle, MainMenu and HelpScreen, and the constructor loads the
 * images, fonts and text that paint reads.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Extends FullCanvas so it can draw on the whole screen, and is its own Runnable so the same
 * object runs the game loop.
 */
public class GameScreen extends FullCanvas implements Runnable
{
	private Class ownClass = getClass();

	/**
	 * These are placeholder sizes; the constructor replaces them with getWidth and getHeight
	 * before anything is derived from them.
	 */
	public static int screenWidth = 96;
	public static int screenHeight = 65;
	/**
	 * The centre is found by halving with a shift, so 96 wide gives 48 and 65 high gives 32.
	 */
	public static int centerX = screenWidth >> 1;
	public static int centerY = screenHeight >> 1;

	private static final int MODE_NONE = 0;
	private static final int MODE_MENU = 1;
	private static final int MODE_GAME = 2;

	/**
	 * Colori!
	 */
	public static final int COLOR_WHITE = 0xffffff;
	public static final int COLOR_BLACK = 0x000000;
	public static final int COLOR_PURPLE = 0xcc00cc;
	public static final int COLOR_SLATE = 0x336699;
	public static final int COLOR_LIGHT_BLUE = 0x6699ff;
	public static final int COLOR_PALE_BLUE = 0xccccff;
	public static final int COLOR_DARK_GRAY = 0x666666;
	public static final int COLOR_ORANGE = 0xffaa00;
	public static final int COLOR_YELLOW = 0xffff00;
	public static final int COLOR_RED = 0xff0000;
	public static final int COLOR_GREEN = 0x00ff00;

	public static final int ACTION_NONE = 0;
	/** Generica prima azione*/
	public static final int ACTION_ONE = 1;
	/** Generica seconda azione*/
	public static final int ACTION_TWO = 2;
	public static final int ACTION_THREE = 3;

	/** Direzioni*/
	public static final int DIR_NONE = 0;
	/** Prima direzione del puntatore solitamente in alto*/
	public static final int DIR_FIRST = 1;
	/** Prima direzione opposta alla prima direzione del puntatore*/
	public static final int DIR_SECOND = 2;


	//Ultimo livello giocabile (1 senza licenza)
	public static int levelLimit = 96;
	//Numero di livelli diversi
	public static int levelCount = 8;
	public static Font bigFont;
	public static Font smallFont;
	private Thread gameThread;
	/**
	 * Set at the start of each loop pass. Key handlers also use it as their timestamp, so key
	 * timing only changes once per frame.
	 */
	private long frameTime;
	/**
	 * Holds 0 on the title screen, 2 on the points screen and 1 during play. paint, updateGame and
	 * both key callbacks branch on it.
	 */
	private int screenState = 0;
	public static Image offscreenImage;
	public static Graphics offscreenGraphics;

	/**
	 * Counts the levels cleared, starting at zero. The map set is (levelIndex % levelCount) + 1,
	 * so with 8 sets index 9 loads set 2, while the HUD shows levelIndex + 1.
	 */
	private int levelIndex = 0;
	public boolean levelEnding;
	public boolean showingStatus = false;
	public boolean showingDeath;
	public static final Random random = new Random();
	/**
	 * Holds one flag per direction in the order up, down, left, right. keyPressed sets a flag,
	 * keyReleased clears it, and updateHeldButtons repeats the move while it is set.
	 */
	public int[] buttonHeld = {0,0,0,0};
	public long lastMoveTime = 0;
	/**
	 * Set by armLevelEnd. updateGame ends the level-done screen once frameTime is more than 5000
	 * ms past it.
	 */
	public static long levelDoneTime = 0;
	public static long moveDelay = 40;


	public static Image patternImage, enemyBImage, enemyMImage, bonusImage, endLevelImage, keyImage, floorImage, wallImage;
	public static Image lockImage, swordImage, teleportImage, treasureImage, woodWallImage, chooseImage, coverImage, windowImage;

	public static int playerPixelX, playerPixelY;

	/**
	 * Each timed bonus has a start time and a duration. It ends when frameTime - buttonTimers[i] >
	 * buttonDurations[i]. Because onButtonPressed pushes the start later by potions * 500, bonus 0
	 * with 2 potions lasts 11000 ms.
	 */
	public static long[] buttonTimers = {0,0,0};
	public static long[] buttonDurations = { 1000*10, 0, 1000*15 };
	public static boolean[] buttonActive = { false, false, false };

	/**
	 * Indexed by the absolute key code, so a negative code and the positive code of the same size
	 * share one slot among the 128.
	 */
	public static boolean[] keyDown;
	/**
	 * Holds the Graphics from the most recent paint call. The title-screen key handler draws
	 * through it outside paint.
	 */
	public static Graphics currentGraphics;
	public static boolean showingCredits = false;

	public static LicenseCheck licenseGate;

	public static Image playerImage = null;
	public static Player player;

	/**
	 * Stops showError after its first call, so only the first Throwable caught by the loop reaches
	 * the alert.
	 */
	private boolean throwableShown = false;
	private Alert errorAlert = new Alert("THROWABLE","Error",null,AlertType.ERROR);
	private MainMenu menuScreen;


	public static int score;
	private String highScoreText = "00000";
	public static int highScore = 0;
	/**
	 * Holds frameTime % 4000. paint shows level and score while it is below 3000, and the high
	 * score from 3000 to 3999.
	 */
	private long blinkTime;
	private String scoreText = "0000";
	private boolean showingHelp;
	private boolean gameOver;
	/**
	 * Holds the pieces of the text resource. Indices 0 to 4 are HUD and end messages, 5 to 12
	 * replace the menu labels, and 13 to 15 are the points and level-done texts.
	 */
	private String[] textLines;

	public static GameConstants config;
	public static int licensed = 0;
	/**
	 * Both layers are indexed [map][row][column], with one byte per 16-pixel cell. Codes in the
	 * object layer can be overwritten by loadLevelObjects and clearObjectAt.
	 */
	public static byte[][][] tileMap = null;
	public static byte[][][] objectMap = null;
	public static int currentMap = 0;
	public static int mapCount = 0;
	/**
	 * One tile more than fits is kept so a partly scrolled view still covers the screen. With 96
	 * pixels, 96 >> 4 = 6, plus 1 gives 7 tiles, or 112 pixels.
	 */
	public static int viewTilesWide, viewTilesHigh;
	public static int mapWidth, mapHeight, cameraTileX, cameraTileY, scrollOffsetX, scrollOffsetY, lastCameraX, lastCameraY;
	/**
	 * Set when the camera moves to another tile or an object is cleared. paint rebuilds the
	 * off-screen map buffer only while it is set.
	 */
	public static boolean redrawNeeded = true;
	/**
	 * Holds the selected row on the points screen, 0 to 2, and wraps at both ends.
	 */
	public static int cursorChoice = 0;


	//Inventario
	public static int[] inventoryCounts = { 0, 0, 0 };
	/**
	 * Sets the number of points to share out. The points screen accepts FIRE only when
	 * inventoryTotal has reached this value.
	 */
	public static final int MAX_INVENTORY = 8;
	/**
	 * Kept equal to the sum of inventoryCounts by the LEFT and RIGHT handlers on the points
	 * screen.
	 */
	public static int inventoryTotal = 0;

	/**
	 * Both lists are rebuilt from the object layer each time loadLevelObjects runs. triggers holds
	 * Obstacle objects and enemies holds Monster objects.
	 */
	public static Vector triggers;
	public static Vector enemies;

	/**
	 * One step per facing, in the order up, right, down, left, which is the index passed to
	 * player.move. Monsters move one pixel per step and the player moves two.
	 */
	public static int[][] monsterSteps = { {0,-1}, {1,0}, {0,1}, {-1,0} };
	public static int[][] playerSteps = { {0,-2}, {2,0}, {0,2}, {-2,0} };
	/**
	 * Pixel offsets from the top-left corner of a 16-pixel cell, one pair per facing in the same
	 * order. The coordinate of -2, -1 or 16 lies just outside the cell on the facing side, for
	 * example {1,-2} above it when facing up.
	 */
	public static int[][] leftHandProbes = { {1,-2}, {16,0}, {14,16}, {-1,14} };
	public static int[][] rightHandProbes = { {14,-2}, {16,14}, {1,16}, {-1,0} };

	public static boolean showingStats;

	//Stat Info nell'overlay
	public static String statLineOne;
	public static String statLineTwo;
	public static String enemyInfoText;
	/**
	 * Holds -1 when no enemy is close. It is otherwise set to a list index by updateEnemyTargets,
	 * and paint then draws that enemy's info box.
	 */
	public static int focusedEnemyIndex = -1;
	/**
	 * Derived once in the constructor from the screen height, and read by drawHealthBar.
	 */
	public static int barTop, barHeight, barScale;


	//Target x Teleporter
	// 0-7 X,8-15 Y, 16-23 mapIndex , 24-31 Teleporter Type
	public static int[] packedTargets = { 0, 0, 0, 0, 0, 0, 0, 0 };
	//Occupati da teleporter
	public static int targetCount = 0;

	/**
	 * After armDoublePress, a press that comes within this many ms of the previous one is
	 * swallowed. Each swallowed press restarts the window, so key repeat cannot carry through into
	 * a new screen.
	 */
	public final static long DOUBLE_PRESS_MS = 500;

	public static boolean doublePressPending = false;
	public static long lastKeyTime;


	public Sound[] sounds = null;
	public boolean soundEnabled = true;
	public byte[] recordBuffer = null;
	public static int lastKeyCode;

	/**
	 * Sets up everything paint and the loop read, in dependency order: sizes, fonts, images,
	 * player, menu, saved high score, off-screen buffer, text, then level 1. An IOException from
	 * any image skips all later steps and is only printed.
	 */
	public GameScreen()
	{

		try
		{
			config = new GameConstants();

			// Read before anything else because the centre, the view size, the buffer and the
			// health bar are all derived from these values.
			screenWidth = getWidth();
			screenHeight = getHeight();

			//Coordinata del centro dello schermo
			centerX = screenWidth >> 1;
			centerY = screenHeight >> 1;

			viewTilesWide = (screenWidth >> 4) + 1;
			viewTilesHigh = (screenHeight >> 4) + 1;

			// Uso la larghezza dello schermo per determinare
			// il font usato
			if (screenWidth > 160)
				GameConstants.smallScreen = 0;
			else
				GameConstants.smallScreen = 1;

			playerPixelY = 0;
			playerPixelX = 0;

			// Allocated here because keyPressed and keyReleased write into it on every key.
			keyDown = new boolean[128];

			if(0 == 1)
			{
				//Controllo licenza ( true = licensed )
				licenseGate = new LicenseCheck(this, "024");

				if(licenseGate.isLicensed())
				{
					licensed = 1;
					levelLimit = 96;
				}
				else
				{
					licensed = 0;
					levelLimit = 1;
				}
			}
			else
			{
				licensed = 1;
				levelLimit = 96;
			}

			if(GameConstants.smallScreen == 0)
				bigFont = Font.getFont(0,Font.STYLE_BOLD,Font.SIZE_LARGE);
			else
				bigFont = Font.getFont(0,Font.STYLE_BOLD,Font.SIZE_SMALL);

			smallFont = Font.getFont(0,Font.STYLE_BOLD,Font.SIZE_SMALL);

			coverImage = Image.createImage("/cover.png");
			chooseImage = Image.createImage("/choose.png");
			patternImage = Image.createImage("/pattern.png");
			playerImage = Image.createImage("/player.png");
			enemyBImage = Image.createImage("/enemy_b.png");
			enemyMImage = Image.createImage("/enemy_m.png");
			bonusImage = Image.createImage("/bonus.png");
			endLevelImage = Image.createImage("/endlevel.png");
			keyImage = Image.createImage("/key.png");
			floorImage = Image.createImage("/floor.png");
			wallImage = Image.createImage("/wall.png");
			lockImage = Image.createImage("/lock.png");
			swordImage = Image.createImage("/sword.png");
			teleportImage = Image.createImage("/teleport.png");
			treasureImage = Image.createImage("/treasure.png");
			woodWallImage = Image.createImage("/woodwall.png");
			windowImage = Image.createImage("/window.png");

			initSounds();

			// The player must exist before MainMenu is built and before resetStats and startLevel
			// write its fields.
			player = new Player(this);


			menuScreen = new MainMenu(this);

			//Carica il record dal File di Salvataggio
			byte[] arr = loadRecord("CGhiscore");

			// The record holds the score as decimal text. Parsing and reformatting drops leading
			// zeros, so "00120" becomes 120 and then "120".
			if(arr!=null)
			{
				highScoreText = new String(arr);
				highScore = Integer.parseInt(highScoreText);
				highScoreText = Integer.toString(highScore);
			}

			//Crea l'immagine dello sfondo in memoria
			offscreenImage = Image.createImage(viewTilesWide << 4,viewTilesHigh << 4);
			// The buffer is viewTilesWide by viewTilesHigh tiles, so it is slightly larger than
			// the screen and can be shifted by negative scroll offsets.
			offscreenGraphics = offscreenImage.getGraphics();

			// readLines returns null when the resource cannot be read, so the menu labels are
			// replaced only when it succeeds.
			textLines = readLines("/castlegard_text_en.txt");

			if(textLines!=null)
				for(int c = 0; c < 8; c++)
					MainMenu.MENU_LABELS[c] = textLines[c + 5];

			// The bar leaves 20 pixels of the height free and is capped at 128. For a 65-pixel
			// screen this gives barHeight 45, barTop 65 - 45 - 4 = 16, and barScale 16384 / 45 =
			// 364.
			barHeight = screenHeight - 20;
			if( barHeight > 128 )
				barHeight = 128;
			barTop = (screenHeight - barHeight) - 4;
			barScale = (128 << 7) / barHeight;

			// Fills the buffer with the pattern so the title screen, which blits this buffer, has
			// a background.
			fillBackground(offscreenImage.getGraphics(),screenWidth,screenHeight);

			// With levelIndex 0 this loads map set 1, so a level is ready before the first frame.
			resetStats();
			startLevel((levelIndex % levelCount) + 1);
		}catch(IOException io)
		{
			System.err.println("Errore inizializzazione...");
		}

	}

	/**
	 * Builds three 80 ms tones at fixed frequencies with the gain at its highest setting.
	 * playSound indexes into these by position.
	 */
	public void initSounds()
	{
		sounds = new Sound[3];
		sounds[0] = new Sound(880, 80);
		sounds[1] = new Sound(1760, 80);
		sounds[2] = new Sound(1047, 80);

		for (int i = 0; i < 3; i++)
			sounds[i].setGain(255);

	}

	/**
	 * Silently does nothing when sound is off. It stops all three tones first, so one new tone
	 * replaces any that is still sounding.
	 */
	public void playSound(int index)
	{
		if (!soundEnabled || sounds[index] == null)
			return;

		for (int i = 0; i < 3; i++)
			sounds[i].stop();

		sounds[index].play(2);
	}


	/**
	 * Clears the camera, the overlays and the player's position and key flags before loadLevel.
	 * That order matters because loadLevelObjects then moves the player to the start marker.
	 */
	public void startLevel(int level)
	{
		cursorChoice = 0;

		cameraTileX = 0;
		cameraTileY = 0;

		focusedEnemyIndex = -1;

		showingStats = false;
		showingStatus = false;
		levelEnding = false;

		resetPlayerState(true);

		loadLevel(level);
	}


	/**
	 * Checks the screen flags in a fixed priority order: credits, help, menu, title, points
	 * screen, game over, death, level ending and level done. The first match draws its screen and
	 * returns. Only when none matches is the game frame drawn: map buffer, enemies, player, then
	 * the HUD.
	 */
	public void paint(Graphics g)
	{
		//Disegno su schermo reale
		currentGraphics = g;

		if(showingCredits)
		{
			licenseGate.draw();
			return;
		}

		if(showingHelp)
		{
			HelpScreen.paint(g);
			return;
		}

		if(menuScreen.isVisible())
		{
			menuScreen.render(g);
			return;
		}

		if (screenState == 0)
		{
			drawTitleScreen(g);
			return;
		}
		else if (screenState == 2)
		{
			drawPointsScreen(g,cursorChoice);
			return;
		}
		else if (gameOver)
		{
			// The colour is picked at random on every paint, so the message flickers.
			g.setColor(randomInt(255),randomInt(255),randomInt(255));
			g.setFont(bigFont);
			if(licensed == 1)
			{
				g.drawString(textLines[0],centerX, screenHeight - 4, Graphics.HCENTER | Graphics.BASELINE);
			}
			else
			{
				g.setFont(smallFont);
				g.drawString(textLines[2],centerX, screenHeight - 4, Graphics.HCENTER | Graphics.BASELINE);
			}

			return;
		}

		if (showingDeath)
		{
			g.setClip(0,0,screenWidth,screenHeight);
			g.setColor(COLOR_WHITE);
			g.setFont(bigFont);
			g.drawString(textLines[1],centerX,centerY, Graphics.HCENTER | Graphics.BASELINE);
			return;
		}

		// Draws nothing for this frame. updateGame's next pass sees the flag and starts the next
		// level.
		if (levelEnding)
			return;

		if (showingStatus)
		{
			drawLevelDoneScreen(g);
			return;
		}


		// drawMapTiles clears redrawNeeded, so the buffer is rebuilt once per camera change rather
		// than every frame.
		if (redrawNeeded)
			drawMapTiles(offscreenGraphics, currentMap, cameraTileX, cameraTileY);

		// The scroll offsets are zero or negative, so the larger buffer is shifted left and up to
		// show its lower or right edge near the map border.
		g.drawImage(offscreenImage, scrollOffsetX, scrollOffsetY, Graphics.LEFT | Graphics.TOP);

		drawEnemies(g,cameraTileX, cameraTileY);

		player.draw(g,cameraTileX, cameraTileY, frameTime);

		// The HUD is drawn over the whole screen, so the clip is widened to full size first.
		g.setClip(0,0,screenWidth,screenHeight);

		g.setFont(smallFont);

		// Each string is drawn in black one pixel down and left of the white copy, which gives it
		// a shadow.
		if( blinkTime < 3000 )
		{
			g.setColor(COLOR_BLACK);
			g.drawString(textLines[4] + " " + Integer.toString(levelIndex + 1) + "  " + Integer.toString(score),13,screenHeight - 1, Graphics.LEFT | Graphics.BASELINE);
			g.setColor(COLOR_WHITE);
			g.drawString(textLines[4] + " " + Integer.toString(levelIndex + 1) + "  " + Integer.toString(score),14,screenHeight - 2, Graphics.LEFT | Graphics.BASELINE);
		}
		else if( blinkTime < 4000 )
		{
			g.setColor(COLOR_BLACK);
			g.drawString(textLines[3] + " " + Integer.toString(highScore), 13, screenHeight - 1, Graphics.LEFT | Graphics.BASELINE);
			g.setColor(COLOR_WHITE);
			g.drawString(textLines[3] + " " + Integer.toString(highScore), 14, screenHeight - 2, Graphics.LEFT | Graphics.BASELINE);
		}

		if( focusedEnemyIndex != -1 )
			drawEnemyInfo(g);

		if( showingStats )
			drawStatsPanel(g);

		drawHealthBar(g);

		drawKeyIcons(g);

		drawBonusIcons(g);
	}

	/**
	 * The loop runs until gameThread is replaced or set to null, which hideNotify and the exit
	 * menu action both do. A Throwable during a pass goes to showError and the loop carries on.
	 */
	public void run()
	{
		Thread thisThread = Thread.currentThread();
		// Grab the current time
		long endTime = System.currentTimeMillis();
		// Keep running for as long as the thread is the same
		// as the one that was originally started
		while (thisThread == gameThread)
		{
			try
			{
				frameTime = System.currentTimeMillis();
				updateGame();
				repaint();
				serviceRepaints();
				// Each pass lasts at least moveDelay ms from the time grabbed at its end.
				long sleepTime = moveDelay - (System.currentTimeMillis() - endTime);
				if (sleepTime > 0)
					Thread.sleep(sleepTime);
				endTime = System.currentTimeMillis();
			}
			catch (Throwable t)
			{
				showError(t);
			}
		}
	}

	/**
	 * Changes game state only in play mode while no menu or help is open, and it shares its lock
	 * with keyPressed. Death and game over freeze everything except the blink timer. A level ends
	 * in two passes: while showingStatus is set it waits for 5000 ms or FIRE to set levelEnding,
	 * and the next pass then advances the level.
	 */
	public synchronized void updateGame()
	{
		if (screenState != 0 && screenState != 2 )
		{
			if ( !menuScreen.isVisible() && !showingHelp)
			{
				blinkTime = frameTime % 4000;

				if( showingDeath || gameOver)
					return;

				if (levelEnding)
				{
					// Healing is capped at 128, so 100 health becomes 150 and then 128.
					levelIndex++;
					player.health += 50;
					if( player.health > 128 )
						player.health = 128;
					// Runs once every two levels, when the new index is 2, 4, 6 and so on.
					if( (levelIndex % 2) == 0 )
						player.bumpCounters();
					startLevel((levelIndex % levelCount) + 1);
					return;
				}

				if ( showingStatus )
				{
					// With levelLimit 96, the status screen after the 96th level (index 95)
					// switches to game over and saves the high score. Later passes then return
					// early because gameOver is set.
					if ( levelIndex >= levelLimit - 1)
					{
						//Attiva la schermata di fine gioco
						gameOver = true;
						showingStatus = false;
						levelEnding = false;
						saveHighScore();
					}
					if ( frameTime - levelDoneTime > 5000 )
						levelEnding = true;

					return;
				}

				// Monsters move first, then chasing and the focused enemy are updated from the new
				// positions, and then held direction keys move the player.
				updateEnemies(currentMap,frameTime);

			    updateEnemyTargets();

				updateHeldButtons(frameTime);

				// Clears each timed bonus once its extended window has passed; drawBonusIcons
				// stops showing it at the same moment.
				for(int i = 0; i < 3; i++)
				{
					if(buttonActive[i] && frameTime - buttonTimers[i] > buttonDurations[i])
						buttonActive[i] = false;
				}
			}
			else
			{
				return;
			}
		}
		else
		{
			return;
		}
	}

	/**
	 * A tie also rewrites the record, with the same value.
	 */
	public void saveHighScore()
	{
		if(score >= highScore)
		{
			highScore = score;
			highScoreText = Integer.toString(highScore);
			saveRecord(highScoreText.getBytes(),"CGhiscore");
		}

	}

	// Shares its lock with updateGame, so a key's move, teleport or menu action never runs in the
	// middle of a game update.
	public synchronized void keyPressed(int keyCode)
	{

		// Updated before any early return, so the key table matches the hardware even while
		// presses are being swallowed.
		keyDown[Math.abs(keyCode)] = true;

		lastKeyCode = keyCode;

		// While the window is armed, a press that comes too soon only moves the window forward.
		// The first press after a gap of more than 500 ms clears it and is handled normally.
		if(doublePressPending)
		{
			if (frameTime - lastKeyTime <= DOUBLE_PRESS_MS)
			{
				lastKeyTime = frameTime;
				return;
			}
			else
				doublePressPending = false;
		}

		if(showingCredits)
			return;


		// Checked before every screen branch, so # toggles sound on any screen except credits.
		if(keyCode == KEY_POUND)
		{
			soundEnabled = !soundEnabled;
			return;
		}

		int gt = getGameAction(keyCode);

		// On game over only FIRE does anything. It clears the end flags, repaints the background
		// and returns to the title screen.
		if(gameOver)
		{
			if(gt == FIRE)
			{
				gameOver = false;
				showingStatus = false;
				showingDeath = false;
				fillBackground(offscreenImage.getGraphics(),screenWidth,screenHeight);
				screenState = 0;
				armDoublePress();

			}
			return;
		}


		// UP or LEFT goes back a page, stopping at 0. Forward keys go on a page, and after the
		// last page they close help and rewind it. During play the pause menu then opens again
		// over a redrawn map.
		if(showingHelp)
		{
			if(gt == UP||gt == LEFT||keyCode == KEY_NUM2||keyCode == KEY_NUM4)
			{
				if(HelpScreen.pageIndex > 0)HelpScreen.pageIndex--;
			}
			else if(gt == RIGHT||gt == DOWN||gt == FIRE||keyCode == KEY_NUM6||keyCode == KEY_NUM8)
			{
				playSound(0);
				HelpScreen.pageIndex++;
				if(HelpScreen.pageIndex == HelpScreen.pages.size())
				{
					HelpScreen.pageIndex = 0;
					showingHelp = false;

					if(screenState == 1)
					{
						redrawNeeded = true;
						repaint();
						serviceRepaints();
						menuScreen.open( MainMenu.TYPE_PAUSE );
					}

				}
			}

			return;
		}

		// While a menu is open, keys only move its selection or activate it. MainMenu.activate
		// leads back to onMenuAction.
		if(menuScreen.isVisible())
		{
			if(gt==DOWN||keyCode == KEY_NUM8)
			{
				playSound(0);
				menuScreen.selectNext();
			}
			else if(gt == UP||keyCode == KEY_NUM2)
			{
				playSound(0);
				menuScreen.selectPrevious();
			}
			else if(gt == FIRE||keyCode == KEY_NUM5)
			{
				playSound(0);
				menuScreen.activate();
			}

			return;
		}

		// FIRE skips the rest of the 5000 ms wait on the level-done screen.
		if(showingStatus)
		{
			if(gt == FIRE)
				levelEnding = true;
			return;
		}

		if(showingDeath)
		{
			if(gt==FIRE||keyCode == KEY_NUM5)
			{
				fillBackground(offscreenImage.getGraphics(),screenWidth,screenHeight);
				screenState = 0;
				showingDeath = false;
				showingStatus = false;
				levelEnding = false;
				armDoublePress();
			}
			return;
		}

		// FIRE paints the background straight through the last paint's Graphics, then opens the
		// main menu on top.
		if(screenState == 0)
		{
			if(gt == FIRE||keyCode == KEY_NUM5)
			{
				fillBackground(offscreenImage.getGraphics(),screenWidth,screenHeight);
				currentGraphics.drawImage(offscreenImage,0,0,20);
				menuScreen.open( MainMenu.TYPE_MAIN );
			}
			return;
		}


		// Each row holds 0 to 5 points and the total stays between 0 and MAX_INVENTORY. From
		// {4,3,1} with total 8, LEFT on row 2 gives {4,3,0} and total 7. A second LEFT there takes
		// the row to -1, which is put back to 0 and the total restored to 7.
		if(screenState == 2)
		{
			if(gt == UP||keyCode == KEY_NUM2)
			{
				cursorChoice--;
				if(cursorChoice < 0)
					cursorChoice = 2;

			}
			else if(gt == DOWN||keyCode == KEY_NUM8)
			{
				cursorChoice++;
				if(cursorChoice>2)
					cursorChoice = 0;
			}
			else if(gt == LEFT||keyCode == KEY_NUM4)
			{
				if(inventoryTotal>0)
				{
					inventoryTotal--;
					inventoryCounts[cursorChoice]--;
					if(inventoryCounts[cursorChoice] < 0)
					{
						inventoryCounts[cursorChoice] = 0;
						inventoryTotal++;
					}
				}
				return;
			}
			else if(gt==RIGHT||keyCode == KEY_NUM6)
			{
				if(inventoryTotal<MAX_INVENTORY)
				{
					inventoryTotal++;
					inventoryCounts[cursorChoice]++;
					if(inventoryCounts[cursorChoice] > 5)
					{
						inventoryCounts[cursorChoice] = 5;
						inventoryTotal--;
					}
				}
				return;
			}
			else if(gt == FIRE||keyCode == KEY_NUM5)
			{
				if(inventoryTotal < MAX_INVENTORY)
					return;
				player.coins = inventoryCounts[0];
				player.keys = inventoryCounts[1];
				player.potions = inventoryCounts[2];

				screenState = 1;
				redrawNeeded = true;
				armDoublePress();
			}

			return;
		}

		// Direction indices for player.move run up 0, right 1, down 2, left 3, while buttonHeld
		// runs up, down, left, right, so the two index orders differ.
		if(screenState == 1)
		{
			if(gt == UP||keyCode == KEY_NUM2)
			{
				buttonHeld[0] = 1;
				player.move(0, frameTime);
			}
			else if(gt == DOWN||keyCode == KEY_NUM8)
			{
				buttonHeld[1] = 1;
				player.move(2,frameTime);
			}
			else if(gt == LEFT||keyCode == KEY_NUM4)
			{
				buttonHeld[2] = 1;
				player.move(3,frameTime);
			}
			else if(gt == RIGHT||keyCode == KEY_NUM6)
			{
				buttonHeld[3] = 1;
				player.move(1,frameTime);
			}
			else if(gt == FIRE||keyCode == KEY_NUM5)
			{
				player.act(frameTime);
			}

			// Checked apart from the movement branch. * or the two soft-key codes open the pause
			// menu, and key 1 shows the stats panel until keyReleased hides it.
			if(keyCode == KEY_STAR||keyCode==-6||keyCode==-7)
				menuScreen.open( MainMenu.TYPE_PAUSE );
			else if(keyCode == KEY_NUM1)
			{
				updateStatLines();
				showingStats = true;
			}


		}

	}

	/**
	 * Called on every screen change made by a key, so presses that follow within 500 ms are
	 * ignored on the new screen.
	 */
	public void armDoublePress()
	{
		doublePressPending = true;
		lastKeyTime = frameTime;
	}

	/**
	 * Has an effect only in play. Releasing any direction clears its held flag and calls stand,
	 * even if another direction is still held.
	 */
	public void keyReleased(int keyCode)
	{
		keyDown[Math.abs(keyCode)] = false;

		if(showingCredits)
			return;

		int gt = getGameAction(keyCode);

		if(screenState == 1)
		{
			if(gt == UP||keyCode == KEY_NUM2)
			{
				buttonHeld[0] = 0;
				player.stand();
			}
			else if(gt == DOWN||keyCode == KEY_NUM8)
			{
				buttonHeld[1] = 0;
				player.stand();
			}
			else if(gt == LEFT||keyCode == KEY_NUM4)
			{
				buttonHeld[2] = 0;
				player.stand();
			}
			else if(gt == RIGHT||keyCode == KEY_NUM6)
			{
				buttonHeld[3] = 0;
				player.stand();
			}
			else if(keyCode == KEY_NUM1)
			{
				showingStats = false;
			}
		}

	}

	/**
	 * While a direction is held, repeats one move each time more than 40 ms have passed. Only the
	 * first held flag in the order up, down, left, right counts.
	 */
	public void updateHeldButtons(long currentTime)
	{
		//Ripete il movimento finche' il tasto resta premuto
		if ((screenState == 1))
		{
			if(buttonHeld[0] == 1)
			{
				if(currentTime - lastMoveTime>40)
				{
				  player.move(0, frameTime);
				  lastMoveTime = currentTime;
				}
			}
			else if(buttonHeld[1] == 1)
			{
				if(currentTime - lastMoveTime>40)
				{
			      player.move(2, frameTime);
		   		  lastMoveTime = currentTime;
		   		}
			}
			else if(buttonHeld[2] == 1)
			{
				if(currentTime - lastMoveTime>40)
				{
	          	  player.move(3, frameTime);
	          	  lastMoveTime = currentTime;
	          	}
			}
			else if(buttonHeld[3] == 1)
			{
				if(currentTime - lastMoveTime>40)
				{
	              player.move(1, frameTime);
	              lastMoveTime = currentTime;
	            }

			}
		}
	}

	/**
	 * Starts one loop thread when the canvas is shown. hideNotify clears the field, so the running
	 * loop exits after its current pass and the next show starts a new thread.
	 */
	public final void showNotify()
	{
		if (gameThread == null)
		{
			gameThread = new Thread(this);
			gameThread.start();
		}
	}

	public final void hideNotify()
	{
		gameThread = null;
	}

	/**
	 * Returns a value from 0 to mx - 1, and 0 when mx is 0.
	 */
	public static int randomInt(int mx)
	{
		if(mx==0)return 0;
		else
		{
			return Math.abs(random.nextInt()) % mx;
		}
	}

	/**
	 * Shows the error text in an alert that stays until dismissed. Later errors are dropped once
	 * one has been shown.
	 */
	private void showError(Throwable t)
	{
		if (throwableShown)
		{
			return;
		}
		throwableShown = true;
		errorAlert.setString(t.toString());
		errorAlert.setTimeout(Alert.FOREVER);
		Castlegard.showDisplayable(errorAlert);
	}

	/**
	 * Puts the player at the map origin facing up, standing, with all three key flags cleared.
	 * loadLevelObjects may then move it to a start marker.
	 */
	public void resetPlayerState(boolean fullReset)
	{
		player.posX = 0;
		player.posY = 0;
		player.facing = 0;
		player.stand();
		player.keyFound[0] = 0;
		player.keyFound[1] = 0;
		player.keyFound[2] = 0;
	}

	/**
	 * Main menu actions are 1 new game, 2 help, 3 exit and 4 credits. Pause menu actions are 1
	 * resume, 2 help and 3 back to the title, which first saves the high score.
	 */
	public void onMenuAction(int menuId, int action)
	{
		if(menuId == MainMenu.TYPE_MAIN)
		{
			switch(action)
			{
				// Nuova partita
				case 1:
					fillBackground(offscreenImage.getGraphics(),screenWidth,screenHeight);
					// A new game goes through the points screen: stats are reset to the default
					// split and level 1 is loaded behind it.
					screenState = 2;
					levelIndex = 0;
					score = 0;
					scoreText = "00000";
					menuScreen.hide();
					blinkTime = 0L;
					resetStats();
					startLevel((levelIndex % levelCount) + 1);
					armDoublePress();

				break;
				// Aiuto
				case 2:
					showingHelp = true;
					menuScreen.hide();
				break;
				// Uscita
				case 3:
					// Clearing the thread field ends the game loop before the final screen is
					// shown.
					gameThread = null;
					VSERV_BCI_CLASS_000 at = new VSERV_BCI_CLASS_000(Castlegard.instance);
					at.showAtEnd();
				return;
				// Crediti
				case 4:
					showingCredits = true;
					menuScreen.hide();
					licenseGate.open();
					licenseGate.draw();
				break;
			}
		}
		else
		{
			switch(action)
			{
				// Riprendi
				case 1:
					menuScreen.hide();
				break;
				// Aiuto
				case 2:
					showingHelp = true;
					menuScreen.hide();
				break;
				// Esci al titolo
				case 3:
					saveHighScore();
					screenState = 0;
					fillBackground(offscreenImage.getGraphics(),screenWidth,screenHeight);
					menuScreen.hide();
					armDoublePress();

				break;
			}
		}
	}

	/**
	 * Tiles the pattern image from the top-left corner in steps of its own size. The last row and
	 * column may run past the edges, and anchor 20 is Graphics.TOP | Graphics.LEFT.
	 */
	public static void fillBackground(Graphics g,int screenWidth,int screenHeight)
	{
		int pw = patternImage.getWidth();
		int ph = patternImage.getHeight();
		for(int y = 0; y < screenHeight; y+=ph)
			for(int x = 0; x < screenWidth; x+=pw)
				g.drawImage(patternImage,x,y,20);
	}

	/**
	 * Ids 0 and 2 start timed bonuses whose expiry is pushed back 500 ms per potion. Id 1 hits
	 * every live enemy at once.
	 */
	public void onButtonPressed(int id)
	{

		switch(id)
		{
			case 0:
				buttonTimers[id] = frameTime + (player.potions * 500);
				buttonActive[id] = true;
				break;
			case 1:
				damageEnemies();
				break;
			case 2:
				buttonTimers[id] = frameTime + (player.potions * 500);
				buttonActive[id] = true;
				break;
		}

	}

	/**
	 * A state of -1 marks a dead monster. It is skipped until 20000 ms after its death time, then
	 * respawned with the current level index.
	 */
	public void updateEnemies(int map,long now)
	{
		for(int i = 0; i < enemies.size(); i++)
		{
			Monster e = (Monster) enemies.elementAt(i);
			if(e.state != -1)
			{
				e.update(now);
				e.wander(map);
			}
			else
			{
				if( now - e.deathTime > 1000 * 20 )
					e.respawn(levelIndex);
			}
		}
	}

	/**
	 * Converts world pixels to screen pixels using the camera tile and scroll offset. For example,
	 * posX 160 with camera tile 5 and offset -15 gives 160 - 80 - 15 = 65. Monsters lying wholly
	 * outside the screen are skipped.
	 */
	public void drawEnemies(Graphics g,int cx,int cy)
	{
		for(int i = 0; i < enemies.size(); i++)
		{
			Monster enemy = (Monster) enemies.elementAt(i);
			if(enemy.state != -1)
			{
				int sx = (enemy.posX) - (cx << 4) + scrollOffsetX;
				int sy = (enemy.posY) - (cy << 4) + scrollOffsetY;

				if(sx >= -16 && sx <= GameScreen.screenWidth && sy >= -16 && sy <= GameScreen.screenHeight)
					enemy.draw(g, sx, sy);
			}
		}
	}

	/**
	 * The default split of 4 + 3 + 1 points equals MAX_INVENTORY, so FIRE on the points screen is
	 * accepted straight away.
	 */
	public void resetStats()
	{
		player.health = 128;
		player.coins = 4;
		player.keys = 3;
		player.potions = 1;

		inventoryCounts[0] = player.coins;
		inventoryCounts[1] = player.keys;
		inventoryCounts[2] = player.potions;

		inventoryTotal = MAX_INVENTORY;
	}


	/**
	 * Applies a 1000-point hit to every monster that is not dead.
	 */
	public void damageEnemies()
	{
		for(int i = 0; i < enemies.size(); i++)
		{
			Monster e = (Monster) enemies.elementAt(i);
			if(e.state != -1)
				e.takeHit(1000,frameTime);
		}
	}



	/**
	 * Keeps the value in a single record. Record ids start at 1, so the first save adds it and
	 * later saves overwrite record 1. Any exception returns false.
	 */
	public boolean saveRecord(byte[] buf,String recordName)
	{
		try
		{
			RecordStore recordStore = RecordStore.openRecordStore(recordName,true);
			int numRecords = recordStore.getNumRecords();
			if(numRecords != 0)
				recordStore.setRecord(1,buf,0,buf.length);
			else
				recordStore.addRecord(buf,0,buf.length);
			recordStore.closeRecordStore();
		}catch(Exception ex)
		{
			return false;
		}
		return true;
	}

	/**
	 * Opens without creating, so a missing store throws, the exception is swallowed and null is
	 * returned. An empty store also gives null.
	 */
	public byte[] loadRecord(String recordName)
	{
		byte[] retRecord = null;
		try
		{
			RecordStore recordStore = RecordStore.openRecordStore(recordName,false);
			if(recordStore.getNumRecords() != 0)retRecord = recordStore.getRecord(1);
			recordStore.closeRecordStore();
		}catch(Exception ex)
		{
		}
		return retRecord;
	}


	//Copia Dizionario A
	public byte decodeTileChar(char letter)
	{
		// Maps one map-file character to a tile code. drawMapTiles draws codes 1 to 11 from the
		// wall strip and 15 to 21 from the floor strip, and tileAt treats 1 to 11 as walls. Any
		// other character becomes 0, which is neither drawn nor blocking.
		switch(letter)
		{
			case '0':
				return 0;
			case '1':
				return 1;
			case 'h':
				return 2;
			case 'g':
				return 3;
			case '8':
				return 4;
			case '9':
				return 5;
			case 'a':
				return 6;
			case 'b':
				return 7;
			case 'c':
				return 8;
			case 'f':
				return 9;
			case 'e':
				return 10;
			case 'd':
				return 11;
			case '2':
				return 15;
			case 'i':
				return 16;
			case '4':
				return 17;
			case '7':
				return 18;
			case '3':
				return 19;
			case '6':
				return 20;
			case '5':
				return 21;


		}
		return 0;
	}

	//Copia Dizionario B
	public byte decodeObjectChar(char letter)
	{
		// Maps one object-layer character to an object code. Several characters share a code, and
		// any unlisted character becomes 0, an empty cell. loadLevelObjects, drawMapTiles, tileAt
		// and collectTargets each act on ranges of these codes.
		switch(letter)
		{
			case '0':
				return 0;
			case '1':
				return 75;
			case '2':
				return 76;
			case '3':
				return 75;
			case '4':
				return 77;
			case '5':
				return 77;
			case '6':
				return 34;
			case '7':
				return 33;
			case '8':
				return 32;
			case '9':
				return 27;
			case 'a':
				return 31;
			case 'b':
				return 26;
			case 'c':
				return 30;
			case 'd':
				return 29;
			case 'e':
				return 28;
			case 'f':
				return 25;
			case 'g':
				return 45;
			case 'i':
				return 46;
			case 'h':
				return 47;
			case 'j':
				return 50;
			case 'l':
				return 51;
			case 'k':
				return 52;
			case 'n':
				return 55;
			case 'o':
				return 57;
			case 'p':
				return 56;
			case 'm':
				return 70;
			case 'r':
				return 60;
			case 'q':
				return 61;
			case 'u':
				return 62;
			case 't':
				return 63;
			case 's':
				return 64;
			case 'v':
				return 40;
			case 'x':
				return 41;

		}
		return 0;
	}


	/**
	 * Produces one byte per character, using the tile table for layer 0 and the object table for
	 * any other layer.
	 */
	public byte[] decodeRows(String text, int layer)
	{
		byte[] result = new byte[text.length()];
		for(int i = 0; i < text.length(); i++)
		{
			char letter = text.charAt(i);
			if(layer == 0)
				result[i] = decodeTileChar(letter);
			else
				result[i] = decodeObjectChar(letter);
		}
		return result;
	}


	/**
	 * Drops the old layers and runs the garbage collector before allocating, so old and new maps
	 * are not held in memory together. Each map's rows are left empty until loadMapLayer fills
	 * them.
	 */
	public void allocateMaps(int count)
	{
		if(tileMap != null)
		{
			tileMap = null;
		}

		if(objectMap != null)
		{
			objectMap = null;
		}

		System.gc();

		mapCount = count;

		tileMap = new byte[count][0][0];//Dimensioni Mappa
		objectMap = new byte[count][0][0];
	}


	/**
	 * The name already starts with a slash, so "/mp_01a" reads "/cgm/mp_01a.cgm" and
	 * "/cgm/mp_01a_ob.cgm". The width comes from the first line, and every later row skips its
	 * first two characters before taking that many. mapWidth and mapHeight are overwritten on each
	 * call, so they end up holding the last map loaded.
	 */
	public void loadMapLayer(String mapName, int mapIndex)
	{
		String[] fileLines = readLines("/cgm" + mapName + ".cgm");
		String[] obLines = readLines("/cgm" + mapName + "_ob.cgm");

		int i;
		int len = fileLines[0].length();

		tileMap[mapIndex] = new byte[fileLines.length][len];
		objectMap[mapIndex] = new byte[obLines.length][len];


		mapWidth = len;
		mapHeight = fileLines.length;

		for(i = 0; i < fileLines.length; i++)
		{
			if(i == 0)
			{
				fileLines[i] = fileLines[i].substring(0,len);
				obLines[i] = obLines[i].substring(0,len);
			}
			else
			{
				fileLines[i] = fileLines[i].substring(2,len + 2);
				obLines[i] = obLines[i].substring(2,len + 2);

			}

			tileMap[mapIndex][i] = decodeRows(fileLines[i], 0);
			objectMap[mapIndex][i] = decodeRows(obLines[i], 1);
		}
	}


	/**
	 * Centres the view on a pixel position and clamps it to the map. With 7 tiles across, x 160
	 * gives tile 10 and camera tile 7. At the right edge the camera stops at mapWidth - 7 and the
	 * offset becomes -(112 - 96 - 1) = -15. Between the edges scrollOffsetX keeps its previous
	 * value.
	 */
	public static void updateCamera(int originX, int originY)
	{
		int mx = viewTilesWide >> 1;

		lastCameraX = cameraTileX;
		lastCameraY = cameraTileY;

		cameraTileX = (originX >> 4) - mx;

		if( cameraTileX <= 0 )
		{
			cameraTileX = 0;
			scrollOffsetX = 0;
		}
		else if( cameraTileX >= mapWidth - viewTilesWide )
		{

			cameraTileX = mapWidth - viewTilesWide;
			scrollOffsetX = -( (viewTilesWide << 4) - screenWidth - 1 );
		}

		//Sugli schermi bassi la vista verticale dipende dalla direzione del giocatore
		if(screenHeight <= 82)
		{

			// On a 65-pixel screen (5 tiles high), facing up shifts the buffer by -14 and puts two
			// tiles above the player's tile. Any other facing keeps offset 0 with one tile above.
			if(player.facing == 0)
			{
				scrollOffsetY = -( (viewTilesHigh << 4) - screenHeight - 1 );
				cameraTileY = (originY >> 4) - ( (viewTilesHigh - 1) >> 1 );
			}
			else
			{
				scrollOffsetY = 0;
				cameraTileY = (originY >> 4) - ( (viewTilesHigh - 2) >> 1 );
			}
		}
		else
			cameraTileY = (originY >> 4) - ( (viewTilesHigh - 1) >> 1 );

		if( cameraTileY <= 0 )
		{
			cameraTileY = 0;
			scrollOffsetY = 0;
		}
		else if( cameraTileY >= mapHeight - viewTilesHigh )
		{
			cameraTileY = mapHeight - viewTilesHigh;
			scrollOffsetY = -( (viewTilesHigh << 4) - screenHeight - 1);
		}

		// Requests a buffer rebuild only when the camera tile actually changes.
		if(lastCameraX != cameraTileX || lastCameraY != cameraTileY)
		{
			redrawNeeded = true;
		}
	}

	//Crea ostacoli e nemici leggendo la mappa degli oggetti
	public void loadLevelObjects(int mapI)
	{
		// Scans the object layer row by row, with x and y in pixels at 16 per cell. Code 41 is the
		// player start, 40 an obstacle, 50 to 52 doors, 70 a wall, and 75 to 77 the three monster
		// kinds.
		if(triggers != null)
			triggers = null;

		if(enemies != null)
			enemies = null;

		System.gc();

		triggers = new Vector();
		enemies = new Vector();

		int x = 0;
		int y = 0;

		// The player stays at 0,0 if the map has no start marker.
		player.posX = x;
		player.posY = y;

		for(int i = 0; i < objectMap[mapI].length; i++)
		{
			for(int e = 0; e < objectMap[mapI][i].length; e++)
			{
				byte object = objectMap[mapI][i][e];

				if(object == 41)
				{
					player.posX = (x);
					playerPixelX = (x);

					player.posY = (y);
					playerPixelY = (y);

					updateCamera(x,y);
				}
				else if(object == 40)
				{
					Obstacle obstacle = new Obstacle();

					obstacle.posX = (x);
					obstacle.posY = (y);
					obstacle.type = 0;
					obstacle.frame = 0;

					triggers.addElement(obstacle);
				}
				else if(object >= 50 && object <= 52)
				{
					Obstacle door = new Obstacle();
					door.posX = (x);
					door.posY = (y);
					door.type = 1;
					door.frame = object - 50;

					triggers.addElement(door);

					// A door or wall covers 2x2 cells. The other three cells get -100, -101 and
					// -102 so tileAt can follow them back to this anchor, and being negative they
					// are not matched again on a later scan.
					objectMap[mapI][i][e + 1] = -100;
					objectMap[mapI][i + 1][e] = -101;
					objectMap[mapI][i + 1][e + 1] = -102;
				}
				else if(object == 70)
				{

					Obstacle wall = new Obstacle();
					wall.posX = (x);
					wall.posY = (y);
					wall.type = 2;
					wall.frame = 0;

					triggers.addElement(wall);

					objectMap[mapI][i][e + 1] = -100;
					objectMap[mapI][i + 1][e] = -101;
					objectMap[mapI][i + 1][e + 1] = -102;
				}
				else if( object == 75 )
				{
					Monster en = new Monster();
					en.posX = (x);
					en.posY = (y);
					en.kind = 0;
					en.state = 0;
					en.frame = 0;

					// Monsters get 2 extra health per cleared level, so levelIndex 3 adds 6.
					en.health += (levelIndex << 1);

					enemies.addElement(en);
				}
				else if(object == 76)
				{
					Monster en = new Monster();
					en.posX = (x);
					en.posY = (y);
					en.kind = 1;
					en.state = 1;
					en.frame = 1;

					en.health += (levelIndex << 1);

					enemies.addElement(en);
				}
				else if(object == 77)
				{
					Monster en = new Monster();
					en.posX = (x);
					en.posY = (y);

					en.kind = 2;
					en.state = 2;

					en.frame = 0;
					en.facing = 0;

					enemies.addElement(en);

					en.health += (levelIndex << 1);
				}


				x += 16;
			}

			x = 0;
			y += 16;
		}

	}


	/**
	 * Draws the visible window of one map into the off-screen buffer at buffer coordinates, with
	 * no scroll offset. Each cell is clipped to 16x16 and its sprite strip is shifted left by
	 * (code - base) * 16 so one frame shows. Wall code 4, for example, draws wallImage at drawX -
	 * 48.
	 */
	public void drawMapTiles(Graphics g,int mapIndex, int startX, int startY)
	{
		int drawX = 0;
		int drawY = 0;

		int tile = 0;

		redrawNeeded = false;

		for(int i = startY; i < startY + viewTilesHigh; i++)
		{
			for(int e = startX; e < startX + viewTilesWide; e++)
			{

				tile = tileMap[mapIndex][i][e];

				g.setClip(drawX,drawY,16,16);

				if(tile >= 1 && tile <= 11)
				{
					g.drawImage(wallImage,drawX - ((tile - 1) << 4),drawY,20);
				}
				else if(tile >= 15 && tile <= 21)
				{
					g.drawImage(floorImage,drawX - ((tile - 15) << 4),drawY,20);
				}

				tile = objectMap[mapIndex][i][e];

				if(tile >= 25 && tile <= 34)
				{
					g.drawImage(bonusImage,drawX - ((tile - 25) << 4),drawY,20);
				}
				else if(tile >= 45 && tile <= 47)
				{
					g.drawImage(keyImage,drawX - ((tile - 45) << 4),drawY,20);
				}
				else if(tile >= 55 && tile <= 57)
				{
					g.drawImage(teleportImage,drawX - ((tile - 55) << 4),drawY,20);
				}
				else if(tile >= 60 && tile <= 64)
				{
					g.drawImage(treasureImage,drawX - ((tile - 60) << 4),drawY,20);

				}

				drawX += 16;
			}

			drawX = 0;
			drawY += 16;
		}

		// Obstacles are drawn over the tiles unless their type is -1, and only if they fall near
		// the window.
		for(int i = 0; i < triggers.size(); i++)
		{
			Obstacle o = (Obstacle) triggers.elementAt(i);
			if(o.type != -1)
			{
				int sx = o.posX - (startX << 4);
				int sy = o.posY - (startY << 4);

				if(sx >= -16 && sx <= GameScreen.screenWidth && sy >= -16 && sy <= GameScreen.screenHeight)
					o.draw(g, sx, sy);
			}
		}

	}


	/**
	 * Uses a 110x100 panel when the screen is wider than 101 pixels and 96x65 otherwise. Each
	 * row's bar is 50 pixels wide and fills 10 per point, so 5 points fill it.
	 */
	public void drawPointsScreen(Graphics g, int selectedIndex)
	{
		g.drawImage(offscreenImage,0,0,20);
		int menuWidth,menuHeight;
		if( screenWidth > 101 )
		{
			menuWidth = 110;
			menuHeight = 100;
		}
		else
		{
			//Lo schermo del telefono e' molto stretto
			menuWidth = 96;
			menuHeight = 65;
		}

		int menuX = centerX - ( menuWidth >> 1 );
		int menuY = centerY - ( menuHeight >> 1 );

		g.drawImage(chooseImage, menuX, menuY, 20);

		g.setColor(COLOR_LIGHT_BLUE);
		g.drawRect(menuX, menuY, 64, 64);

		g.setColor(COLOR_LIGHT_BLUE);
		g.drawRect(menuX, menuY, menuWidth-1, menuHeight-1);

		g.setColor(COLOR_SLATE);
		g.fillRect((menuX + menuWidth) - 50, menuY + 10, 50, 10);
		g.fillRect((menuX + menuWidth) - 50, menuY + 25, 50, 10);
		g.fillRect((menuX + menuWidth) - 50, menuY + 40, 50, 10);


		g.setColor(COLOR_BLACK);
		g.drawLine((menuX + menuWidth) - 48, menuY + 20, (menuX + menuWidth) - 1, menuY + 20);
		g.drawLine((menuX + menuWidth) - 48, menuY + 35, (menuX + menuWidth) - 1, menuY + 35);
		g.drawLine((menuX + menuWidth) - 48, menuY + 50, (menuX + menuWidth) - 1, menuY + 50);

		g.setColor(COLOR_WHITE);
		g.setFont(smallFont);
		g.drawString(textLines[13],centerX, (menuY + menuHeight) - 4, Graphics.HCENTER | Graphics.BASELINE);
		g.drawString("A", menuX + (menuWidth - 56), menuY + 17, Graphics.HCENTER | Graphics.BASELINE);

		g.drawString("P", menuX + (menuWidth - 56), menuY + 32, Graphics.HCENTER | Graphics.BASELINE);

		g.drawString("M", menuX + (menuWidth - 56), menuY + 47, Graphics.HCENTER | Graphics.BASELINE);


		int boxY = menuY + 10;
		for(int f = 0; f < 3; f++)
		{
			g.fillRect((menuX + menuWidth) - 50, boxY, inventoryCounts[f] * 10, 10);
			boxY += 15;
		}


		g.setColor(COLOR_BLACK);
		// The count text is drawn twice in black, offset by one pixel either way, then once in
		// white between them, which outlines it.
		g.drawString(textLines[14], menuX + (menuWidth >> 2) - 1, menuY + 36, Graphics.HCENTER | Graphics.BASELINE);
		g.drawString(Integer.toString(inventoryTotal) + "/" + Integer.toString(MAX_INVENTORY), menuX +  (menuWidth >> 2)-1, menuY + 38 + smallFont.getHeight(), Graphics.HCENTER | Graphics.BASELINE);
		g.drawString(textLines[14], menuX + (menuWidth >> 2) - 3, menuY + 34, Graphics.HCENTER | Graphics.BASELINE);
		g.drawString(Integer.toString(inventoryTotal) + "/" + Integer.toString(MAX_INVENTORY), menuX +  (menuWidth >> 2)-3, menuY + 36 + smallFont.getHeight(), Graphics.HCENTER | Graphics.BASELINE);

		g.setColor(COLOR_WHITE);
		g.drawString(textLines[14], menuX + (menuWidth >> 2) - 2, menuY + 35, Graphics.HCENTER | Graphics.BASELINE);
		g.drawString(Integer.toString(inventoryTotal) + "/" + Integer.toString(MAX_INVENTORY), menuX +  (menuWidth >> 2)-2, menuY + 37 + smallFont.getHeight(), Graphics.HCENTER | Graphics.BASELINE);

		g.setColor(COLOR_PALE_BLUE);

		//Cursore Potere
		switch(selectedIndex)
		{
			case 0:
				g.drawRect((menuX + menuWidth) - 52, menuY + 8,51,14);
			break;
			case 1:
				g.drawRect((menuX + menuWidth) - 52, menuY + 23,51,14);
			break;
			case 2:
				g.drawRect((menuX + menuWidth) - 52, menuY + 38,51,14);
			break;
		}

	}

	/**
	 * Returns -1 for a wall tile, -2 for any cell of a door, -3 for any cell of a wall object, and
	 * otherwise the object code, with 0 for an empty cell. A cell holding -100 reads its left
	 * neighbour, so the right half of door 51 resolves to 51 and returns -2.
	 */
	public static final byte tileAt(int mapIndex, int pixelX, int pixelY)
	{
		int tileX = (pixelX >> 4);
		int tileY = (pixelY >> 4);

		byte tile = tileMap[mapIndex][tileY][tileX];

		if((tile < 1 || tile > 11)) // Muri
			tile = objectMap[mapIndex][tileY][tileX];
		else
			return -1;

		switch(tile)
		{
			case -100://Celle coperte da un oggetto 2x2
				tile = objectMap[mapIndex][tileY][tileX - 1];
				break;
			case -101:
				tile = objectMap[mapIndex][tileY - 1][tileX];
				break;
			case -102:
				tile = objectMap[mapIndex][tileY - 1][tileX - 1];
				break;
		}

		if( tile >= 50 && tile <= 52 )
			return -2;
		if( tile == 70 )
			return -3;

		return tile;
	}

	/**
	 * Empties the cell containing the pixel and requests a buffer rebuild so it disappears from
	 * the view.
	 */
	public void clearObjectAt(int mapIndex, int pixelX, int pixelY)
	{
		objectMap[mapIndex][(pixelY >> 4)][(pixelX >> 4)] = 0;
		redrawNeeded = true;
	}




	/**
	 * Tiles the window image in 24-pixel steps inside the clipped rectangle, then outlines it. The
	 * clip is left narrowed for the caller.
	 */
	public void fillTiledRect(Graphics g, int px, int py, int rectWidth, int rectHeight)
	{
		g.setClip(px,py,rectWidth,rectHeight);

		int cy,cx;
		cy = 0;
		while(cy < rectHeight)
		{
			cx = 0;
			while(cx < rectWidth)
			{
				g.drawImage(windowImage, px + cx, py + cy, 20);
				cx += 24;
			}
			cy += 24;
		}

		g.setColor(COLOR_LIGHT_BLUE);
		g.drawRect(px, py, rectWidth - 1, rectHeight - 1);
	}

	/**
	 * Uses the same letters as the points screen rows, with health added as E.
	 */
	public static void updateStatLines()
	{
		statLineOne = "E:" + Integer.toString(player.health) + " " + "A:" + Integer.toString(player.coins);
		statLineTwo = "P:" + Integer.toString(player.keys) + " " + "M:" + Integer.toString(player.potions);
	}

	public static void updateEnemyInfo(Monster enemy)
	{
		enemyInfoText = "E:" + Integer.toString(enemy.health) + " " + "A:" + Integer.toString(enemy.damage) + " " + "M:" + Integer.toString(enemy.size);
	}

	/**
	 * The fill is health * 128 / barScale, which scales health into barHeight. With barScale 364,
	 * 64 health gives 8192 / 364 = 22 of 45 pixels, drawn upward from the bottom of the frame.
	 */
	public void drawHealthBar(Graphics g)
	{
		int fillHeight;
		if( player.health < 128 )
		{
			fillHeight = ( player.health << 7 ) / barScale;
			if( fillHeight > barHeight )
				fillHeight = barHeight;
		}
		else
			fillHeight = barHeight;

		g.setClip(0,0,screenWidth,screenHeight);
		g.setColor(COLOR_RED);
		g.fillRect(2, barTop + (barHeight - fillHeight), 5, fillHeight);
		g.setColor(COLOR_LIGHT_BLUE);
		g.drawRect(2, barTop, 5, barHeight);
	}

	/**
	 * Sizes a box to the text plus 2 pixels of padding on each side, centred at the top of the
	 * screen.
	 */
	public void drawEnemyInfo(Graphics g)
	{
		int textWidth = smallFont.stringWidth( enemyInfoText );
		int textHeight = smallFont.getHeight();
		int boxX = centerX - ( textWidth >> 1 );
		int boxW = textWidth + 4;
		int boxH = textHeight + 4;

		if( 1 == 0 )
			fillTiledRect(g, boxX - 2, 0, boxW, boxH);
		else
		{
			g.setClip(boxX - 2, 0, boxW, boxH);
			g.setColor(COLOR_SLATE);
			g.fillRect(boxX - 2, 0, boxW, boxH);
		}
		g.setColor(COLOR_WHITE);
		g.setFont(smallFont);
		g.drawString(enemyInfoText, centerX, 2, Graphics.HCENTER | Graphics.TOP);
	}

	/**
	 * Takes the wider of the two lines for the box width and stacks both lines in a box at the
	 * bottom of the screen.
	 */
	public void drawStatsPanel(Graphics g)
	{
		int widthA = smallFont.stringWidth( statLineOne );
		int widthB = smallFont.stringWidth( statLineTwo );

		if( widthB > widthA )
			widthA = widthB;

		int textHeight = smallFont.getHeight();
		int boxX = centerX - ( widthA >> 1 );
		int boxW = widthA + 4;
		int boxH = ( textHeight << 1 ) + 4;
		int boxY = ( screenHeight ) - boxH;

		if( 1 == 0 )
			fillTiledRect(g, boxX - 2, boxY, boxW, boxH);
		else
		{
			g.setClip(boxX - 2, boxY, boxW, boxH);
			g.setColor(COLOR_SLATE);
			g.fillRect(boxX - 2, boxY, boxW, boxH);
		}
		g.setColor(COLOR_WHITE);
		g.setFont(smallFont);
		g.drawString(statLineOne, centerX, boxY + 2, Graphics.HCENTER | Graphics.TOP);
		g.drawString(statLineTwo, centerX, boxY + textHeight + 4, Graphics.HCENTER | Graphics.TOP);
	}

	/**
	 * Fills the whole screen and writes the level-done text at the centre, with the level number
	 * one line above it.
	 */
	public void drawLevelDoneScreen(Graphics g)
	{
		g.setClip(0,0,screenWidth,screenHeight);
		g.setColor(COLOR_LIGHT_BLUE);
		g.fillRect(0,0,screenWidth, screenHeight);
		g.setColor(COLOR_SLATE);
		g.drawRect(0,0,screenWidth, screenHeight);

		int line = bigFont.getHeight() + 3;
		g.setFont(bigFont);

		g.setColor(COLOR_WHITE);
		g.drawString(textLines[15], centerX, centerY, Graphics.HCENTER | Graphics.BASELINE);
		g.drawString("- " + Integer.toString(levelIndex + 1) + " -", centerX, centerY - line, Graphics.HCENTER | Graphics.BASELINE);

	}

	/**
	 * Each active bonus gets a 16x16 icon along the top right. On a 96-pixel screen bonus 0 sits
	 * at x 80, bonus 1 at 64 and bonus 2 at 48, each showing frame i + 7 of the bonus strip.
	 */
	public void drawBonusIcons(Graphics g)
	{
		for(int i = 0; i < 3; i++)
		{
			if(buttonActive[i])
			{
				int posX = ((screenWidth - 18) - ((i << 4) - 2));
				int frame = (i + 7) << 4;
				g.setClip(posX, 0, 16, 16);
				g.setColor(COLOR_SLATE);
				g.fillRect(posX, 0, 16, 16);
				g.drawImage(bonusImage, posX - frame, 0, Graphics.LEFT | Graphics.TOP);

			}
		}
	}

	/**
	 * Only found keys take a slot, stacked 8 pixels apart from y 24, so a single found red key is
	 * drawn at 24.
	 */
	public void drawKeyIcons(Graphics g)
	{
		int keyY = 24;

		for(int i = 0; i < 3; i++)
		{
			if(player.keyFound[i] == 1)
			{
				switch(i)
				{
					case 0:
						g.setColor(0, 0, 255);
					break;
					case 1:
						g.setColor(COLOR_YELLOW);
					break;
					case 2:
						g.setColor(COLOR_RED);
					break;
				}

				g.fillRect(screenWidth - 8, keyY, 6, 6);
				g.setColor(COLOR_BLACK);
				g.drawRect(screenWidth - 8, keyY, 6, 6);
				keyY += 8;
			}
		}
	}


	/**
	 * Centres the choose image and places the cover just below it if it fits, otherwise aligns the
	 * cover with the bottom edge.
	 */
	public void drawTitleScreen(Graphics g)
	{
		g.drawImage(offscreenImage,0,0,20);

		int buttonHeight = chooseImage.getHeight();
		int coverHeight = coverImage.getHeight();
		int buttonX = (screenWidth - chooseImage.getWidth()) >> 1;
		int buttonY = (screenHeight - buttonHeight) >> 1;

		g.drawImage(chooseImage,buttonX,buttonY,20);

		if( buttonY + buttonHeight + coverHeight <= screenHeight )
			g.drawImage(coverImage,(screenWidth - coverImage.getWidth()) >> 1,buttonY + buttonHeight,20);
		else
			g.drawImage(coverImage,(screenWidth - coverImage.getWidth()) >> 1,screenHeight - coverHeight,20);
	}

	// Sceglie il nemico da mostrare e aggiorna l'inseguimento dei nemici vicini
	public int updateEnemyTargets()
	{
		// Distance is half the pixel Manhattan distance. For a gap of 40 by 10 it is 25, out of
		// range, so the monster stops chasing. For 10 by 6 it is 8, so the monster only turns
		// toward the player, and below 8 it chases. The focused enemy is the last one in list
		// order that is in range, not the nearest.
		int range = 14;
		int focused = -1;

		focusedEnemyIndex = -1;

		for(int i = 0; i < enemies.size(); i++)
		{
			Monster enemy = (Monster) enemies.elementAt(i);
			if(enemy.state != -1)
			{
				int eDx = player.posX - enemy.posX;
				int eDy = player.posY - enemy.posY;


				// Distanza di Manhattan dimezzata
				int distance = ( Math.abs(eDx) + Math.abs(eDy) ) >> 1;

				if(distance < range)
				{
					focused = i;

					if( distance < 8 )
						enemy.startChase();
					else
						enemy.faceToward(eDx, eDy);
				}
				else
				{
					enemy.stopChase();
				}
			}
		}

		if(focused != -1)
			updateEnemyInfo((Monster) enemies.elementAt(focused));

		focusedEnemyIndex = focused;

		return focused;
	}

	/**
	 * Checks the cells below, above, right and left of each teleporter code 55 to 57 in that
	 * order, and takes the first empty floor cell. If none is free it keeps the teleporter's own
	 * cell. Each coordinate field is 8 bits, so column 5, row 3 on map 1 with type 2 packs as 5 +
	 * 768 + 65536 + 33554432. Scanning stops after 8 entries.
	 */
	public void collectTargets(int mapCount)
	{
		targetCount = 0;

		for(int mm = 0; mm < mapCount; mm++)
		{
			for(int row = 0; row < objectMap[mm].length; row++)
			{
				for(int col = 0; col < objectMap[mm][row].length; col++)
				{
					byte byteSource = objectMap[mm][row][col];

					if(byteSource >= 55 && byteSource <= 57) // Teleporters 55-56-57
					{
						int tType = (byteSource - 55); // Target type 0-2

						//Cerca una cella vuota adiacente al teleporter
						int touchX = col;
						int touchY = row;

						if(objectMap[mm][touchY + 1][touchX] == 0 && tileMap[mm][touchY + 1][touchX] >= 15 && tileMap[mm][touchY + 1][touchX] <= 21)
							touchY++;
						else if(objectMap[mm][touchY - 1][touchX] == 0 && tileMap[mm][touchY - 1][touchX] >= 15 && tileMap[mm][touchY - 1][touchX] <= 21)
							touchY--;
						else if(objectMap[mm][touchY][touchX + 1] == 0 && tileMap[mm][touchY][touchX + 1] >= 15 && tileMap[mm][touchY][touchX + 1] <= 21)
							touchX++;
						else if(objectMap[mm][touchY][touchX - 1] == 0 && tileMap[mm][touchY][touchX - 1] >= 15 && tileMap[mm][touchY][touchX - 1] <= 21)
							touchX--;

						//Appende la coordinata nell'integer
						//0-7 X,8-15 Y, 16-23 mapIndex , 24-31 Teleporter Type

						packedTargets[targetCount] = touchX + (touchY << 8) + (mm << 16) + (tType << 24);
						targetCount++;

						if(targetCount >= 8)
							return;
					}
				}
			}
		}
	}

	/**
	 * Takes the first stored target of the same type that is on another map, or on this map with
	 * both its column and row different from tX and tY. It then switches to that map, rebuilds its
	 * objects and places the player on the target cell. If nothing matches, nothing changes.
	 */
	public void useTeleport(int tType, int mapIndex, int tX, int tY)
	{
		boolean teleportFound = false;

		for(int i = 0; i < targetCount; i++)
		{
			int locX = (packedTargets[i] & 0xFF);
			int locY = ((packedTargets[i] >> 8) & 0xFF);
			int mapID = ((packedTargets[i] >> 16) & 0xFF);
			int tp = (packedTargets[i] >> 24);

			if(tp == tType && mapIndex != mapID)
				teleportFound = true;
			else if(tp == tType && locX != tX && locY != tY)
				teleportFound = true;

			if(!teleportFound)
				continue;

			currentMap = mapID;

			loadLevelObjects(currentMap);

			int px = locX << 4;
			int py = locY << 4;

			player.posX = (px);
			playerPixelX = (px);

			player.posY = (py);
			playerPixelY = (py);

			updateCamera(px,py);

			redrawNeeded = true;

			break;
		}
	}

	/**
	 * Set numbers 1 to 8 load between one and four maps. Any other number keeps the previous
	 * layers. Teleport targets are then collected across every loaded map and play starts on map
	 * 0.
	 */
	public void loadLevel(int level)
	{
		switch(level)
		{
			case 1:
			{
				allocateMaps(1);
				loadMapLayer("/mp_01a", 0);

				break;
			}
			case 2:
				allocateMaps(1);
				loadMapLayer("/mp_02a", 0);
			break;

			case 3:
				allocateMaps(2);
				loadMapLayer("/mp_03a", 0);
				loadMapLayer("/mp_03b", 1);
			break;

			case 4:
				allocateMaps(1);
				loadMapLayer("/mp_04a", 0);
			break;

			case 5:
				allocateMaps(1);
				loadMapLayer("/mp_05a", 0);
			break;
			case 6:
				allocateMaps(1);
				loadMapLayer("/mp_06a", 0);
			break;
			case 7:
				allocateMaps(3);
				loadMapLayer("/mp_07a", 0);
				loadMapLayer("/mp_07b", 1);
				loadMapLayer("/mp_07c", 2);
			break;
			case 8:
				allocateMaps(4);
				loadMapLayer("/mp_08a", 0);
				loadMapLayer("/mp_08b", 1);
				loadMapLayer("/mp_08c", 2);
				loadMapLayer("/mp_08d", 3);
			break;
			default:
			break;
		}

		collectTargets(mapCount);

		currentMap = 0;

		loadLevelObjects(currentMap);
		redrawNeeded = true;

	}

	/**
	 * Starts the level-done screen. updateGame moves on 5000 ms after this frameTime, or sooner if
	 * FIRE is pressed.
	 */
	public void armLevelEnd()
	{
		levelDoneTime = frameTime;
		showingStatus = true;
	}

	/**
	 * Reads the resource one character at a time and splits it on '|'. Text after the last bar is
	 * not kept, and line breaks stay inside the pieces. The leading slash makes the path resolve
	 * from the resource root, and any exception gives null.
	 */
	public static final String[] readLines(String filename)
	{
		StringBuffer bufferedString = new StringBuffer();
		Vector vectorStringList = new Vector();

		InputStreamReader reader;

		try
		{
			reader = new InputStreamReader(Runtime.getRuntime().getClass().getResourceAsStream(filename));

			int read = 0;
			while( (read = reader.read()) != -1 )
			{
				if( read != '|')
					bufferedString.append( (char) read );
				else
				{
					vectorStringList.addElement( bufferedString.toString() );
					bufferedString.setLength(0);
				}
			}

			reader.close();

			int vs = vectorStringList.size();

			String[] stringList = new String[vs];

			for(int line = 0; line < vs; line++)
				stringList[line] = vectorStringList.elementAt(line).toString();

			return stringList;
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
