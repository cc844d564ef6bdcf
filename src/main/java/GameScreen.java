/*
 * Runs the whole game on one full-screen MIDP canvas. A dedicated thread builds one frame about
 * every 50 ms into an off-screen buffer, which paint copies to the display. Each frame either
 * advances the gameplay physics and draws the scrolling world (picScreen 0) or runs drawScreen's
 * state machine for the logo, loading, menus, help, level tally, death, ending and name-entry
 * screens. Key callbacks only set static flags, which the frame thread reads; fireTapped latches
 * fire so that one press triggers one action. Loading is spread over frames by the assetLoadStep
 * and levelLoadStep counters, and progress and high scores persist through GameSettings and
 * HighscoreTable.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

public final class GameScreen extends Canvas implements Runnable, CommandListener
{
  /**
   * Set by drawSoftKeyHints on the frame that draws the hints; handleSoftKeys reads it so the left
   * soft key acts as fire only while its label is on screen.
   */
  private static boolean leftSoftShown = false;
  /**
   * Read by handleSoftKeys so the right soft key returns to the main menu only on screens that
   * drew its label.
   */
  private static boolean rightSoftShown = false;
  /**
   * Index order matches the menuIndex cases in drawScreen: entry 0 resumes or loads the saved
   * game, 1 opens world select (screen 10), 2 toggles sound, 3 to 6 open screens 12, 11, 13 and
   * 18, and 7 leads to the exit state 8.
   */
  private static final String[] menuItems = new String[]{
    Texts.getText(1), Texts.getText(2), Texts.getText(10), Texts.getText(14), Texts.getText(13), Texts.getText(4), Texts.getText(20), Texts.getText(5)};
  /**
   * Indexed by menuIndex on the world-select screen and by tile group minus one on the level-tally
   * screen.
   */
  private static final String[] worldNames = new String[]{
    Texts.getText(6), Texts.getText(7), Texts.getText(8)};
  /**
   * Menu geometry is computed when a menu screen is first drawn and is reused every frame to clear
   * and redraw the selected entry's row.
   */
  private static int menuX = 0;
  private static int menuLeft = 0;
  private static int menuRight = 0;
  private static int menuTop = 0;
  private static int menuIndex = 0;
  /**
   * Height of the HUD strip; all world drawing is shifted down by it, and it also picks the HUD
   * image file name ("/br16.i").
   */
  private static int screenOffset;
  private static int bgY;
  private static int bgX;
  /**
   * Current screen state: 0 is gameplay, 7 is pause, 6 is the level loader and 9 is the asset
   * loader; the constructor starts at 14, the logo animation.
   */
  private static byte picScreen;
  /**
   * Screen that the loader (screen 6) switches to once startLevel has finished: 0 for gameplay or
   * 3 for the screen shown before a fresh game.
   */
  private static byte screenRoute;
  /**
   * Static parts of a screen are drawn only when picScreen differs from this; setting it to 0
   * forces a redraw on the next frame.
   */
  private static byte lastScreen;
  /**
   * Selects the first or second page of the help screens, and the arrow drawn under them.
   */
  private static boolean toggle;
  private static boolean extraPage;
  /**
   * Set when the player leaves the pause screen for the menu, so that menu entry 0 resumes the
   * running level instead of loading one.
   */
  private static boolean cont;
  /**
   * Next step of startLevel, from 1 to 6; startLevel sets it to 0 when the level is ready, and
   * screen 6 then resets it to 1.
   */
  private static int levelLoadStep;
  /**
   * Next step of loadAssets, from 0 to 5; screen 9 also uses it as the width of its progress bar.
   */
  private static int assetLoadStep;
  /**
   * Rectangle and counters of the intro animation on screen 14; logoHeight doubles as a flag in
   * that screen's second phase.
   */
  private static int logoX;
  private static int logoY;
  private static int logoWidth;
  private static int logoHeight;
  private static int logoPhase;
  private static int logoStep;
  private static int logoTimer;
  /**
   * Flipped on every name-entry frame so that the letter under the cursor blinks.
   */
  private static boolean cursorBlink;
  public static int screenWidth;
  public static int screenHeight;
  /**
   * Extra height beyond a 128-pixel field (160 - 128 = 32); halves and quarters of it push screen
   * layouts down to centre them.
   */
  public static int borderHeight;
  /**
   * Screen centre, used by canMoveX and canMoveY as the point past which the view scrolls instead
   * of the player sprite moving.
   */
  private static int centerX;
  private static int centerY;
  private static Midlet midlet;
  /**
   * One raindrop column every 8 pixels (128 / 8 = 16 drops); the X positions are fixed and only
   * the Y positions advance.
   */
  private static int rainCount;
  private static int[] rainX;
  private static int[] rainY;
  /**
   * Counts frames up to 200 and then jumps negative; a lightning flash shows while it is negative.
   */
  private static int lightningTimer;
  /**
   * One snowflake column every 16 pixels (128 / 16 = 8 flakes).
   */
  private static int snowCount;
  private static int[] snowX;
  private static int[] snowY;
  private static boolean rain;
  private static boolean snow;
  private static boolean lightning;
  private Random randomGen;
  /**
   * World pixel position of the view; a world coordinate is the sprite's screen coordinate plus
   * these offsets.
   */
  private static int scrollOffsetX;
  private static int scrollOffsetY;
  /**
   * Horizontal speed in pixels per frame, ramped by one each frame towards plus or minus
   * playerLayer.maxSpeed and back towards zero.
   */
  private static int accelerationX;
  /**
   * Pixels actually moved this frame: accelerationX plus the speed of any platform the player
   * rides.
   */
  private static int stepX;
  /**
   * Vertical speed, positive downwards: gravity adds 1 per airborne frame up to 4, a jump sets -11
   * and a bounce tile sets -16.
   */
  private static int accelerationY;
  /**
   * Largest scroll offsets, computed from the map size when a level loads, so the view never
   * scrolls past the map edge.
   */
  private static int maxOffsetX;
  private static int maxOffsetY;
  /**
   * Tile group of the current and the previous level; worldChanged compares them so background
   * images are reloaded only when the group changes.
   */
  public static byte bgWorld = 0;
  public static byte lastBgWorld = 0;
  public static byte level;
  /**
   * The HUD strip is redrawn only on frames where this is set; code that changes shots, lives,
   * energy, the key or the run state sets it.
   */
  private static boolean redrawNeeded;
  /**
   * Green component of the energy bar colour: 0 normally and 100 while running.
   */
  private static byte flashColor;
  /**
   * Zero in this class, so each halved use adds nothing; it is kept in the layout arithmetic of
   * the HUD and the pause strip.
   */
  private static int hudShift;
  /**
   * 0 mutes playSound; toggled from the menu and saved with the settings.
   */
  private static int soundState = 0;
  /**
   * The array index of each name is the sound id later passed to playSound, since the sounds are
   * loaded in this order.
   */
  private static final String[] soundNames = new String[]{
    "ph", "ht", "bg", "cn", "dr", "fb", "it", "ky", "sh", "dd", "lg"};
  /**
   * Edge detector for menu and page navigation: set when a direction press is consumed and cleared
   * only when no direction key is held, so holding a key moves one step.
   */
  private static boolean changeToggle;
  /**
   * Set on the first frame that fire is seen and cleared only on key release, so holding fire
   * triggers one action.
   */
  private static boolean fireLatched;
  private static boolean goDownPressed;
  private static boolean goUpPressed;
  private static boolean goLeftPressed;
  private static boolean goRightPressed;
  private static boolean firePressed;
  private static boolean throwPressed;
  private static boolean jumpLeftPressed;
  private static boolean jumpRightPressed;
  private static boolean runPressed;
  private static boolean rightReleased;
  private static boolean leftReleased;
  /**
   * Frames counted since a left or right release; updateDoubleTap turns an up press within 10
   * counts into a diagonal jump.
   */
  private static int doubleTapTimer;
  /**
   * Floating points popup: value, screen position and the remaining frames (8) before it
   * disappears.
   */
  private static int pickupValue;
  private static int pickupX;
  private static int pickupY;
  private static int pickupTimer;
  /**
   * Points collected in the current level from tiles and from enemies; the tally screen moves them
   * into score 5 points per frame.
   */
  private static int coinPoints;
  private static int enemyPoints;
  private static int score;
  /**
   * Name entry: the slot being edited (0 to 2, or 3 when done), the letter shown in that slot and
   * the three committed letters.
   */
  private static int nameCursor;
  private static int letterIndex;
  private static String playerName;
  /**
   * Set once the tally has moved all level points into the score; fire on the tally screen only
   * acts after that.
   */
  private static boolean tallyDone;
  /**
   * Images are loaded when first needed and set to null when no longer used, which frees them for
   * collection.
   */
  private static Image bgImage;
  private static Image lightningImage;
  private static Image scoreIconsImage;
  private static Image pointsImage;
  private static Image digitsImage;
  private static Image hudImage;
  private static Image titleImage;
  private static Image coverImage;
  private static Image trophyImage;
  private static Image heroImage;
  private static Image logoImage;
  private static Image splashImage;
  /**
   * run loops only while its own thread equals this field, so stopGameThread ends the loop by
   * clearing it; volatile makes the change visible to that thread.
   */
  private static volatile Thread gameThread = null;
  public static LayerManager layerManager;
  private static GameSettings settings;
  private static HighscoreTable scoreObject;

  // Player layer
  private static Player playerLayer;
  // Thrown projectile layer
  private static Projectile shieldLayer;
  // Hit marker sprite
  private static Sprite hitMarkerLayer;

  // Off-screen buffer drawn in paint
  private static Image canvasBuffer;
  private static final String labelLeft = Texts.getText(0);
  private static final String labelRight = Texts.getText(9);
  private static final String pauseLabelLeft = Texts.getText(35);
  private static final String pauseLabelRight = Texts.getText(36);

  /**
   * Fixes a 128x160 layout whatever the device size, creates the off-screen buffer and prepares
   * the logo screen as the first state.
   */
  public GameScreen(Midlet midlet)
  {
    setFullScreenMode(true);
    screenWidth = 128;
    screenHeight = 160;
    canvasBuffer = Image.createImage(screenWidth, screenHeight);
    GameScreen.midlet = midlet;
    borderHeight = screenHeight - 128;
    // height of the HUD strip above the play field
    screenOffset = 16;
    hudShift = 0;
    // A failed logo load is ignored here; the rest of the constructor does not use the image.
    try
    {
      logoImage = Image.createImage("/log.i");
    }
    catch(Exception e)
    {
    }

    // With hudShift 0 the background starts right under the 16-pixel HUD strip.
    bgY = screenOffset + (hudShift >> 1);
    picScreen = 14;
    levelLoadStep = 1;
    assetLoadStep = 0;
    logoX = 0;
    logoY = 0;
    logoPhase = 0;
    logoStep = 0;
    // The logo stays for 80 frames, about 4 seconds at 50 ms a frame.
    logoTimer = 80;
    logoWidth = screenWidth;
    logoHeight = screenHeight;
  }

  /**
   * Only copies the buffer that the game thread drew; anchor 20 is TOP | LEFT.
   */
  public final void paint(Graphics graphics)
  {
    graphics.drawImage(canvasBuffer, 0, 0, 20);
  }

  /**
   * serviceRepaints blocks until paint has run, so the finished frame is shown before the next
   * frame starts drawing into the same buffer.
   */
  private void flushGraphics() {
    this.repaint();
    this.serviceRepaints();
  }

  /**
   * Does one loading step per call and advances assetLoadStep; screen 9 calls it once a frame
   * until the counter reaches 5, so the progress bar moves between the steps.
   */
  private void loadAssets() throws Exception
  {
    switch(assetLoadStep)
    {
    case 0:
        // Centre and weather arrays depend only on the fixed screen size, so they are set up once
        // here.
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
        rainCount = screenWidth / 8;
        rainX = new int[rainCount];
        rainY = new int[rainCount];
        snowCount = screenWidth / 16;
        snowX = new int[snowCount];
        snowY = new int[snowCount];
        this.randomGen = new Random();
        ++assetLoadStep;
        return;
    case 1:
        // The intro screens are finished by the time this step runs, so their images are dropped.
        logoImage = null;
        splashImage = null;
        ++assetLoadStep;
        return;
    case 2:
        heroImage = Image.createImage("/hs.i");
        titleImage = Image.createImage("/tt.i");
        hudImage = Image.createImage("/br" + screenOffset + ".i");
        digitsImage = Image.createImage("/nb.i");
        scoreIconsImage = Image.createImage("/sc.i");
        pointsImage = Image.createImage("/pt.i");
        ++assetLoadStep;
        return;
    case 3:
        // Text rendering and the stored settings and high-score table are ready from here on;
        // soundState takes the saved value.
        TextRenderer.init();
        settings = new GameSettings("cfg_0");
        settings.initialize();
        scoreObject = new HighscoreTable("his_0");
        scoreObject.initialize();
        soundState = settings.sound;
        // Slots are allocated first and sound i is then loaded into slot i, matching the ids that
        // playSound is given.
        SoundManager.allocateSlots(soundNames.length);
        for(int soundIndex = 0; soundIndex < soundNames.length; ++soundIndex)
            SoundManager.loadSound(soundNames[soundIndex], (byte)2, 1, 0, false);
        ++assetLoadStep;
        return;
    case 4:
        // The hit marker starts hidden and is shown only on frames where a hit happens.
        hitMarkerLayer = new Sprite(Image.createImage("/ip.i"));
        hitMarkerLayer.setVisible(false);
        // Create projectile layer
        shieldLayer = new Projectile(Image.createImage("/sh.i"), 10, 10, 0);
        // Create player layer (with 24x24 frames)
        playerLayer = new Player(heroImage, 24, 24);
        ++assetLoadStep;
        break;
    default:
        break;
    }
  }

  /**
   * Removes the enemies from the last index down so the remaining indices stay valid while
   * removing, then drops the layer manager.
   */
  private void releaseLevel() {
      LevelMap.releaseImages();
      int i;
      for(i = EnemyManager.enemyCount - 1; i >= 0; --i) {
         EnemyManager.removeEnemy(i);
      }

      EnemyManager.releaseImages();
    if(layerManager != null) {
      for(i = 0; i < layerManager.getSize(); ++i) {
         layerManager.remove(layerManager.getLayerAt(i));
      }
    }

    layerManager = null;
    // bgWorld is already updated when startLevel calls this, so the background images survive
    // between levels of the same group.
    if(worldChanged()) {
      bgImage = null;
      lightningImage = null;
    }

  }

  /**
   * Builds a level over six calls, one per frame from screen 6: reset state and load saved
   * progress, weather and background, layer manager, enemy images, map, then scroll limits and the
   * tile layer. Setting levelLoadStep to 0 tells screen 6 that the level is ready.
   */
  private void startLevel() throws Exception {
    switch(levelLoadStep) {
    case 1:
      scrollOffsetX = 0;
      scrollOffsetY = 0;
      accelerationX = 0;
      stepX = 0;
      accelerationY = 0;
      pickupValue = 0;
      pickupX = 0;
      pickupY = 0;
      pickupTimer = 0;
      coinPoints = 0;
      enemyPoints = 0;
      letterIndex = 0;
      nameCursor = 0;
      playerName = "AAA";
      lightningTimer = 0;
      tallyDone = false;
      redrawNeeded = true;
      cont = false;
      fireLatched = false;
      changeToggle = false;
      // The player's lives, shots, energy, score and level come from the saved settings, which
      // every screen that leaves a level writes first.
      playerLayer.lives = settings.lives;
      playerLayer.shots = settings.shots;
      playerLayer.energy = settings.energy;
      score = settings.score;
      level = (byte)settings.level;
      // The old group is kept before the new one is read so that worldChanged can tell whether the
      // background must be replaced.
      lastBgWorld = bgWorld;
      bgWorld = LevelMap.getTileGroup(level);
      releaseLevel();
      ++levelLoadStep;
      return;
    case 2:
      // Rain only in tile group 2 and snow only in group 3, each on about half of the level starts
      // (an even random value).
      rain = bgWorld == 2 && Math.abs(randomGen.nextInt()) % 2 == 0;
      lightning = false;
      snow = bgWorld == 3 && Math.abs(randomGen.nextInt()) % 2 == 0;
      if(rain) {
         for(int i = 0; i < rainX.length; ++i) {
            // Drops sit in fixed 8-pixel columns (0, 8, ..., 120) with random heights, so the rain
            // starts spread over the screen.
            rainX[i] = i * 8;
            rainY[i] = Math.abs(randomGen.nextInt()) % screenHeight;
         }
      }

      if(snow) {
         for(int i = 0; i < snowX.length; ++i) {
            snowX[i] = i * 16;
            snowY[i] = Math.abs(randomGen.nextInt()) % screenHeight;
         }
      }

      playerLayer.reset();
      shieldLayer.setVisible(false);
      if(worldChanged()) {
         bgImage = Image.createImage("/bg" + bgWorld + ".i");
         // Subtraction binds tighter than the shift, so this centres the image: a 160-pixel-wide
         // background gives (128 - 160) >> 1 = -16.
         bgX = screenWidth - bgImage.getWidth() >> 1;
      }

      ++levelLoadStep;
      return;
    case 3:
      // In a LayerManager, index 0 is drawn on top, so the hit marker covers the player and the
      // player covers the projectile; the tile layer, appended at step 6, ends up behind them all.
      layerManager = new LayerManager();
      // hit marker
      layerManager.append(hitMarkerLayer);
      // player layer
      layerManager.append(playerLayer);
      // projectile layer
      layerManager.append(shieldLayer);
      ++levelLoadStep;
      return;
    case 4:
      EnemyManager.loadImages();
      ++levelLoadStep;
      return;
    case 5:
      LevelMap.initLevel();
      ++levelLoadStep;
      return;
    case 6:
      // The view may scroll until 6 tile columns of the map remain to the right and the last
      // visible rows reach the map's bottom edge.
      maxOffsetX = LevelMap.tilesToPixels(LevelMap.mapColumns) - LevelMap.tilesToPixels(6);
      maxOffsetY = LevelMap.tilesToPixels(LevelMap.mapRows) - LevelMap.tilesToPixels(LevelMap.visibleRows - 1);
      layerManager.append(LevelMap.tileLayer);
      levelLoadStep = 0;
      break;
    default:
      break;
    }
  }

  /**
   * Only true between the step that reads the new level group and the next level load.
   */
  public static final boolean worldChanged() {
    return lastBgWorld != bgWorld;
  }

  public final void commandAction(Command command, Displayable displayable) {
  }

  public final void startGameThread() {
    gameThread = new Thread(this);
    gameThread.start();
  }

  /**
   * The running loop checks the field once per frame, so it stops after the current frame ends.
   */
  public final void stopGameThread() {
    gameThread = null;
  }

  /**
   * Hiding the canvas during play switches to the pause screen, so the game does not keep running
   * unseen; other screens are left as they are.
   */
  public final void hideNotify() {
    if(picScreen == 0) {
      picScreen = 7;
    }

  }

  /**
   * The frame loop: gameplay frames update physics and then draw the world, every other state goes
   * through drawScreen, and each frame is padded to at least 50 ms.
   */
  public final void run() {
    Graphics graphics = canvasBuffer.getGraphics();
    Thread currentThread = Thread.currentThread();

    try {
      while(currentThread == gameThread) {
        long frameStart = System.currentTimeMillis();

        if(picScreen == 0) {
            updatePlayer();
            this.drawWorld(graphics);
        }
        else
          this.drawScreen(graphics);

        this.flushGraphics();
        long elapsed = System.currentTimeMillis() - frameStart;
        // Pads the frame to 50 ms: a frame that took 20 ms waits 30 ms, and a frame that took 50
        // ms or more only yields.
        if(elapsed < 50L) {
          synchronized(this) {
            this.wait(50L - elapsed);
          }
        } else {
          Thread.yield();
        }
      }
    } catch(Exception ex) {
    }
  }

  /**
   * Stopping the channel before starting it makes a repeated sound restart from the beginning.
   */
  private static void playSound(byte sound) {
    if(soundState == 0) {
      return;
    }
    SoundManager.stopChannel(sound);
    SoundManager.startChannel(sound);
  }

  /**
   * Draws the soft key labels at the bottom corners and records which were drawn for
   * handleSoftKeys.
   */
  private void drawSoftKeyHints(Graphics g, boolean left, boolean right) {
    g.setColor(15216384);
    leftSoftShown = left;
    rightSoftShown = right;

    if(left) {
      TextRenderer.drawText(g, labelLeft, 1, screenHeight - TextRenderer.keyHeight("MAX") - 1);
    }

    if(right) {
      String rightLabel = labelRight;
      // On the title screen the right soft key shows the left label, since either key there acts
      // on the same screen.
      if(picScreen == 1) {
        rightLabel = labelLeft;
      }

      TextRenderer.drawText(g, rightLabel, TextRenderer.rightX(rightLabel), screenHeight - TextRenderer.keyHeight("MAX") - 1);
    }

  }

  /**
   * Two stages: the first switch draws a screen's static content once, when picScreen has changed
   * since the last frame, and the second runs every frame to read input, draw changing content and
   * switch states. Screen 7 skips the clear so the pause strip sits over the last gameplay frame.
   */
  private void drawScreen(Graphics graphics) throws Exception {
    if(lastScreen != picScreen) {
      if(picScreen != 7) {
        graphics.setColor(4858112);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(15216384);
      }

      switch(picScreen) {
      case 1:
        if(coverImage == null) {
          coverImage = Image.createImage("/cv.i");
        }

        // Cover art is anchored to the bottom centre and the title to the top centre.
        graphics.drawImage(coverImage, screenWidth - coverImage.getWidth() >> 1, screenHeight - coverImage.getHeight(), 20);
        graphics.drawImage(titleImage, screenWidth - titleImage.getWidth() >> 1, 0, 20);
        this.drawSoftKeyHints(graphics, false, true);
        break;
      case 2:
      case 10:
      {
        graphics.drawImage(titleImage, screenWidth - titleImage.getWidth() >> 1, 0, 20);
        // The width of the widest entry of the active list sizes the menu so the selection arrows
        // do not move between entries.
        int col = 0;
        if(picScreen == 2) {
          for(int item = 0; item < menuItems.length; ++item) {
            int width = TextRenderer.textWidth(menuItems[item]);
            if(width > col) {
              col = width;
            }
          }
        }

        if(picScreen == 10) {
          for(int item = 0; item < worldNames.length; ++item) {
            int width = TextRenderer.textWidth(worldNames[item]);
            if(width > col) {
              col = width;
            }
          }
        }

        menuX = screenWidth - col >> 1;
        // On a 160-pixel screen the entry is centred in the space between the title and one text
        // line from the bottom; smaller screens put it one line below the title.
        if(screenHeight >= 127) {
          menuTop = titleImage.getHeight() + (screenHeight - titleImage.getHeight() - TextRenderer.keyHeight("MAX") >> 1);
        } else {
          menuTop = titleImage.getHeight() + TextRenderer.keyHeight("MAX");
        }

        graphics.setColor(15216384);
        int arrowHeight = TextRenderer.keyHeight("MAX") - 1;
        menuLeft = menuX - 10;
        menuRight = menuX + col + 8;
        int top = menuTop;
        int half = arrowHeight >> 1;

        // selection arrows on both sides of the menu entry
        for(int x = 0; x <= half; ++x) {
          int bottom = arrowHeight - x;
          graphics.drawLine(menuLeft - x, top + x, menuLeft - x, top + bottom);
          graphics.drawLine(menuRight + x, top + x, menuRight + x, top + bottom);
        }

        if(picScreen == 2) {
          this.drawSoftKeyHints(graphics, true, false);
        }

        if(picScreen == 10) {
          this.drawSoftKeyHints(graphics, true, true);
        }
        break;
      }
      case 3:
      {
        String story = Texts.getText(24);
        // The measured height of the wrapped story text centres it vertically, with the same side
        // margin used for measuring and drawing.
        int textHeight = TextRenderer.measureText(story, TextRenderer.keyWidth("SMALL"), 0);
        TextRenderer.drawText(graphics, story, TextRenderer.keyWidth("SMALL"), screenHeight - textHeight >> 1);
        this.drawSoftKeyHints(graphics, true, false);
        break;
      }
      case 11:
      {
        // Hero frames are 24x24 cells in a grid: frame n sits at column n % segmentsPerRow and row
        // n / segmentsPerRow. Drawing the whole sheet shifted under a 24x24 clip shows one frame;
        // with 8 cells per row, frame 14 is column 6, row 1.
        int segmentsPerRow = heroImage.getWidth() / 24;
        int[] firstFrames = {6, 0, 14, 8};
        int[] secondFrames = {10, 12, 3};

        if(!toggle) {
          for(int row = 0; row < firstFrames.length; ++row) {
            graphics.clipRect(2, 6 + row * 24, 24, 24);
            graphics.drawImage(heroImage, 2 - firstFrames[row] % segmentsPerRow * 24, 6 + row * 24 - firstFrames[row] / segmentsPerRow * 24, 20);
            graphics.setClip(0, 0, screenWidth, screenHeight);
          }

          // The digits shown are the keys that keyPressed maps to these actions: 1, 2 and 3 jump,
          // 4 and 6 move, 8 crouches and 5 fires.
          TextRenderer.drawText(graphics, Texts.getText(15) + " - 1, 2, 3", 32, 16);
          TextRenderer.drawText(graphics, Texts.getText(16) + " - 4, 6", 32, 40);
          TextRenderer.drawText(graphics, Texts.getText(17) + " - 8", 32, 64);
          TextRenderer.drawText(graphics, Texts.getText(18) + " - 5", 32, 88);
        } else {
          for(int row = 0; row < secondFrames.length; ++row) {
            graphics.clipRect(2, 6 + row * 24, 24, 24);
            graphics.drawImage(heroImage, 2 - secondFrames[row] % segmentsPerRow * 24, 6 + row * 24 - secondFrames[row] / segmentsPerRow * 24, 20);
            graphics.setClip(0, 0, screenWidth, screenHeight);
          }

          // Second page: 7 throws the projectile and 9 starts a run.
          TextRenderer.drawText(graphics, Texts.getText(19) + " - 5", 32, 16);
          TextRenderer.drawText(graphics, Texts.getText(21) + " - 7", 32, 40);
          TextRenderer.drawText(graphics, Texts.getText(22) + " - 9", 32, 64);
        }

        // A 5-pixel arrow under the last row, clamped to stay on screen: pointing down on the
        // first page and up on the second.
        int arrowX = screenWidth - 5 >> 1;
        int rows;
        if(toggle) {
          rows = secondFrames.length;
        } else {
          rows = firstFrames.length;
        }

        int arrowY = 24 + rows * 24;
        if(arrowY > screenHeight) {
          arrowY = screenHeight - 3;
        }

        if(!toggle) {
          graphics.drawLine(arrowX, arrowY, arrowX + 5, arrowY);
          graphics.drawLine(arrowX + 1, arrowY + 1, arrowX + 4, arrowY + 1);
          graphics.drawLine(arrowX + 2, arrowY + 2, arrowX + 3, arrowY + 2);
        } else {
          graphics.drawLine(arrowX + 2, arrowY, arrowX + 3, arrowY);
          graphics.drawLine(arrowX + 1, arrowY + 1, arrowX + 4, arrowY + 1);
          graphics.drawLine(arrowX, arrowY + 2, arrowX + 5, arrowY + 2);
        }
        this.drawSoftKeyHints(graphics, false, true);
        break;
      }
      case 12:
      {
        int lineHeight = TextRenderer.keyHeight("MAX");
        if(!toggle) {
          String firstLine = "- " + Texts.getText(28);
          String secondLine = "- " + Texts.getText(29);
          String thirdLine = "- " + Texts.getText(32);
          // Each measureText call continues from the height returned by the previous one plus a
          // line gap, which gives the height of the whole block used to centre it; the chained
          // drawText calls step down the same way.
          int textHeight = TextRenderer.measureText(thirdLine, 0, TextRenderer.measureText(secondLine, 0, TextRenderer.measureText(firstLine, 0, 0) + lineHeight) + lineHeight);
          int bottom = TextRenderer.drawText(graphics, thirdLine, 0,
              TextRenderer.drawText(graphics, secondLine, 0, TextRenderer.drawText(graphics, firstLine, 0, screenHeight - textHeight >> 1) + lineHeight) + lineHeight);
          int x = screenWidth - 5 >> 1;
          int arrowY = bottom + (TextRenderer.keyHeight("SMALL") + 3);
          if(arrowY > screenHeight) {
            arrowY = screenHeight - 3;
          }

          graphics.drawLine(x, arrowY, x + 5, arrowY);
          graphics.drawLine(x + 1, arrowY + 1, x + 4, arrowY + 1);
          graphics.drawLine(x + 2, arrowY + 2, x + 3, arrowY + 2);
        } else {
          String firstLine = "- " + Texts.getText(30);
          String secondLine = firstLine + " 1000 " + Texts.getText(31);
          String thirdLine = "- " + Texts.getText(33);
          int textHeight = TextRenderer.measureText(thirdLine, 0, TextRenderer.measureText(secondLine, 0, 0) + lineHeight);
          int bottom = TextRenderer.drawText(graphics, thirdLine, 0, TextRenderer.drawText(graphics, secondLine, 0, screenHeight - textHeight >> 1) + lineHeight);
          int x = screenWidth - 5 >> 1;
          int arrowY = bottom + (TextRenderer.keyHeight("SMALL") + 3);
          if(arrowY > screenHeight) {
            arrowY = screenHeight - 3;
          }

          graphics.drawLine(x + 2, arrowY, x + 3, arrowY);
          graphics.drawLine(x + 1, arrowY + 1, x + 4, arrowY + 1);
          graphics.drawLine(x, arrowY + 2, x + 5, arrowY + 2);
        }
        this.drawSoftKeyHints(graphics, false, true);
        break;
      }
      case 13:
      {
        // High-score rows are centred vertically, with the top clamped at 0 if the table is taller
        // than the screen; the rank, name and score are left-, centre- and right-aligned.
        int entries = scoreObject.names.length;
        TextRenderer.setLargeFont(true);
        int lineHeight = TextRenderer.keyHeight("MAX") + 1;
        int top = screenHeight - entries * lineHeight >> 1;
        if(top < 0) {
          top = 0;
        }

        for(int n = 0; n < entries; ++n) {
          TextRenderer.drawText(graphics, (n + 1) + ". ", 2, top + lineHeight * n);
          TextRenderer.drawText(graphics, scoreObject.names[n], TextRenderer.centerX(scoreObject.names[n]), top + lineHeight * n);
          TextRenderer.drawText(graphics, String.valueOf(scoreObject.scores[n]), TextRenderer.rightX(String.valueOf(scoreObject.scores[n])), top + lineHeight * n);
        }

        TextRenderer.setLargeFont(false);
        this.drawSoftKeyHints(graphics, false, true);
        break;
      }
      case 18:
      {
        // The gap between the about lines is one text line plus 3 pixels.
        int x = TextRenderer.keyHeight("MAX") + 3;
        int y = 2;
        y = TextRenderer.drawText(graphics, "Ninjack 1.00", 2, y);
        y = TextRenderer.drawText(graphics, "Examplesoft \u00a9 2005", 2, y + x);
        TextRenderer.drawText(graphics, "wwww.examplesoft.example", 2, y + x);
        this.drawSoftKeyHints(graphics, false, true);
        break;
      }
      default:
        break;
      }
    }

    // Recorded so the static stage is skipped until the state changes or a handler clears
    // lastScreen.
    lastScreen = picScreen;
    // Releasing every direction key re-arms navigation for the next press.
    if(!goLeftPressed && !goRightPressed && !goDownPressed && !goUpPressed) {
      changeToggle = false;
    }

    switch(picScreen) {
    case 1:
      // Fire on the title opens the menu; with no saved progress (level 1) the cursor starts on
      // entry 1, because entry 0 would be skipped anyway.
      if(this.fireTapped()) {
        picScreen = 2;
        if(settings.level == 1) {
          menuIndex = 1;
        } else {
          menuIndex = 0;
        }

        coverImage = null;
        return;
      }
      break;
    case 2:
    case 10:
    {
        // The entry row is cleared every frame before the current text is drawn over it.
        graphics.setColor(4858112);
        graphics.fillRect(menuLeft + 1, menuTop, menuRight - menuLeft - 1, TextRenderer.keyHeight("MAX") + 1);
        graphics.setColor(15216384);
        String text = "";
        int step = 0;
        String lockedText = "";

      if(goLeftPressed && !changeToggle) {
        step = -1;
        changeToggle = true;
      } else if(goRightPressed && !changeToggle) {
        step = 1;
        changeToggle = true;
      }

      if(picScreen == 2) {
        // Java's % keeps the sign, so stepping left from entry 0 gives -1, which the checks below
        // wrap to the last entry.
        menuIndex = (menuIndex + step) % menuItems.length;
      }

      if(picScreen == 10) {
        menuIndex = (menuIndex + step) % worldNames.length;
      }

      if(picScreen == 2) {
        if(menuIndex < 0) {
          menuIndex = menuItems.length - 1;
        } else if(menuIndex == 0) {
          // Entry 0 reads as the resume label after a pause; without a pause and with no progress
          // it is skipped in the direction of travel. From entry 7, right gives (7 + 1) % 8 = 0
          // and then 1; from entry 1, left gives 0 and then 7.
          if(cont) {
            text = pauseLabelLeft;
          }
          // the first entry is skipped when there is no saved progress
          else if(settings.level == 1) {
            if(step < 0) {
              menuIndex = menuItems.length - 1;
            }
            else {
              ++menuIndex;
            }
          }
        }

        // The sound entry shows its name followed by the on or off word chosen by soundState.
        if(menuIndex == 2) {
          String state = Texts.getText(12);
          if(soundState == 1)
            state = Texts.getText(11);
          text = menuItems[menuIndex] + " " + state;
        }

        if(text.compareTo("") == 0) {
          text = menuItems[menuIndex];
        }
      }

      if(picScreen == 10) {
        if(menuIndex < 0) {
          menuIndex = worldNames.length - 1;
        }

        lockedText = Texts.getText(41).toUpperCase();
        // entries beyond the unlocked worlds show the locked text
        switch(settings.worldsUnlocked) {
        case 0:
          if(menuIndex == 1 || menuIndex == 2) {
            text = lockedText;
          }
          break;
        case 1:
          if(menuIndex == 2) {
            text = lockedText;
          }
          break;
        default:
          break;
        }

        if(text.compareTo("") == 0) {
          text = worldNames[menuIndex];
        }
      }

      TextRenderer.drawText(graphics, text, TextRenderer.centerX(text), menuTop + 1);
      if(this.fireTapped()) {
        switch(picScreen) {
        case 2:
          switch(menuIndex) {
          // Resuming skips loading and forces a HUD redraw; otherwise the saved level is loaded
          // and play starts right after.
          case 0:
            if(cont) {
              picScreen = 0;
              redrawNeeded = true;
              break;
            }

            picScreen = 6;
            screenRoute = 0;
            break;
          case 1:
            picScreen = 10;
            menuIndex = 0;
            break;
          case 2:
            if(soundState == 1) {
              soundState = 0;
            } else {
              soundState = 1;
            }

            // Saving keeps every other stored value and replaces only the sound flag.
            settings.updateSettings(settings.level, settings.lives, settings.shots, settings.energy, settings.score, settings.worldsUnlocked, soundState);
            break;
          case 3:
            picScreen = 12;
            toggle = false;
            break;
          case 4:
            picScreen = 11;
            toggle = false;
            break;
          case 5:
            picScreen = 13;
            break;
          case 6:
            picScreen = 18;
            toggle = false;
            break;
          case 7:
            picScreen = 8;
            break;
          default:
            break;
          }
          break;
        case 10:
          switch(menuIndex) {
          case 0:
            // The first world resets all progress to the defaults, keeps the unlock count, and
            // routes through screen 3 before play starts.
            settings.updateSettings(GameSettings.DEFAULT_LEVEL, GameSettings.DEFAULT_LIVES, GameSettings.DEFAULT_SHOTS, GameSettings.DEFAULT_ENERGY, GameSettings.DEFAULT_SCORE, settings.worldsUnlocked, soundState);
            picScreen = 6;
            screenRoute = 3;
            break;
          case 1:
            // Later worlds start at fixed levels (7 and 13) with default lives, shots, energy and
            // score, only when their entry is not showing the locked text.
            if(text.compareTo(lockedText) != 0) {
              settings.updateSettings(7, GameSettings.DEFAULT_LIVES, GameSettings.DEFAULT_SHOTS, GameSettings.DEFAULT_ENERGY, GameSettings.DEFAULT_SCORE, settings.worldsUnlocked, soundState);
              picScreen = 6;
              screenRoute = 0;
            }
            break;
          case 2:
            if(text.compareTo(lockedText) != 0) {
              settings.updateSettings(13, GameSettings.DEFAULT_LIVES, GameSettings.DEFAULT_SHOTS, GameSettings.DEFAULT_ENERGY, GameSettings.DEFAULT_SCORE, settings.worldsUnlocked, soundState);
              picScreen = 6;
              screenRoute = 0;
            }
            break;
          default:
            break;
          }
          break;
        default:
          break;
        }
        return;
      }
      break;
    }
    case 3:
    case 11:
    case 12:
      // Down turns to page 2 and, pressed again on page 2, sets extraPage; up first clears
      // extraPage and stays on page 2, then returns to page 1. Clearing lastScreen redraws the
      // static page.
      if(goDownPressed && !changeToggle) {
        if(toggle) {
          extraPage = true;
        }
        toggle = true;
        lastScreen = 0;
        changeToggle = true;
      } else if(goUpPressed && !changeToggle) {
        if(extraPage) {
          toggle = true;
          extraPage = false;
        } else {
          toggle = false;
        }

        lastScreen = 0;
        changeToggle = true;
      }

      if(this.fireTapped()) {
        // Screen 3 is reached only through the loader for a new game, so its fire starts play; the
        // help screens return to the menu.
        if(picScreen == 3) {
          picScreen = 0;
        } else {
          picScreen = 2;
        }

        toggle = false;
        return;
      }
      break;
    case 4:
    {
      // Index of the current level's world in worldNames, derived from its tile group (group 1 is
      // index 0).
      int world = LevelMap.getTileGroup(level) - 1;
      if(this.fireTapped() && tallyDone) {
        // Below level 18 the progress for the next level is saved and play loads it. The stored
        // unlock count only grows: it becomes the larger of the finished world's index and the
        // saved value.
        if(level < 18) {
          if(world < settings.worldsUnlocked) {
            world = settings.worldsUnlocked;
          }

          settings.updateSettings(level + 1, playerLayer.lives, playerLayer.shots, playerLayer.energy, score, world, soundState);
          picScreen = 6;
          screenRoute = 0;
          return;
        }

        // Finishing level 18 leads to the ending screen and then to name entry.
        picScreen = 16;
        return;
      }

      graphics.setColor(4858112);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      graphics.setColor(15216384);
      TextRenderer.drawText(graphics, worldNames[world], TextRenderer.centerX(worldNames[world]), 8);
      String t = Texts.getText(23) + " " + level;
      TextRenderer.drawText(graphics, t, TextRenderer.centerX(t), 20);
      TextRenderer.setLargeFont(false);
      // move the level points into the score, 5 per frame
      if(coinPoints > 0) {
        coinPoints -= 5;
        score += 5;
      } else if(enemyPoints > 0) {
        enemyPoints -= 5;
        score += 5;
      } else {
        tallyDone = true;
      }

      // extra life on every full thousand
      if(score > 0 && scoreRemainder() == 0 && !tallyDone && playerLayer.lives < 9) {
        ++playerLayer.lives;
        playSound((byte)7);
      }

      TextRenderer.setLargeFont(true);
      // Tally rows start at 32 + (32 >> 2) = 40 pixels on a 160-pixel screen.
      int top = 32 + (borderHeight >> 2);
      graphics.drawImage(scoreIconsImage, 38, top + 8, 20);
      TextRenderer.drawText(graphics, "X " + coinPoints, 62, top + 10);
      TextRenderer.drawText(graphics, "X " + enemyPoints, 62, top + 25);
      TextRenderer.drawText(graphics, Texts.getText(39).toUpperCase() + " " + score, 28, top + 45);
      TextRenderer.drawText(graphics, "X " + playerLayer.lives, 62, top + 66);
      TextRenderer.setLargeFont(false);
      if(tallyDone) {
        this.drawSoftKeyHints(graphics, true, false);
        return;
      }
      break;
    }
    case 5:
    {
      // Once the player's death wait ends, progress is saved with energy refilled: below zero
      // lives the remaining level points are added and name entry follows, otherwise the level
      // reloads from its start.
      if(playerLayer.tickWait()) {
        settings.updateSettings(level, playerLayer.lives, playerLayer.shots, GameSettings.DEFAULT_ENERGY, score, settings.worldsUnlocked, soundState);
        if(playerLayer.lives < 0) {
          score += coinPoints + enemyPoints;
          picScreen = 15;
          return;
        }

        picScreen = 6;
        screenRoute = 0;
        return;
      }

      // The world is redrawn without updatePlayer, so the scene stays frozen under a message band
      // twice the text height.
      hitMarkerLayer.setVisible(false);
      redrawNeeded = true;
      this.drawWorld(graphics);
      String message = Texts.getText(34);
      int lineHeight = TextRenderer.keyHeight("MIN");
      graphics.setColor(4858112);
      graphics.fillRect(0, (screenHeight - lineHeight >> 1) - (lineHeight >> 1), screenWidth, lineHeight << 1);
      graphics.setColor(15216384);
      TextRenderer.drawText(graphics, message, TextRenderer.centerX(message), screenHeight - lineHeight >> 1);
      // justDied is cleared after its sound plays, so the sound plays once per death.
      if(playerLayer.justDied) {
        playSound((byte)9);
        playerLayer.justDied = false;
        return;
      }
      break;
    }
    case 6:
    {
      // Step 2 runs right after step 1 has released the previous level; here the loader runs the
      // collector and holds the frame for 2.5 seconds.
      if(levelLoadStep == 2) {
        System.gc();
        Thread.sleep(2500L);
      }

      graphics.setColor(4858112);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      graphics.setColor(255, 0, 0);
      int x;
      // Step 0 means finished and is drawn as 6: the bar grows 13 pixels per step (78 at the end)
      // and the label shows step * 17 - 2 percent, from 15 up to 100.
      if((x = levelLoadStep) == 0) {
        x = 6;
      }

      graphics.fillRect(10, 64 + (borderHeight >> 1), x * 13, 7);
      TextRenderer.drawText(graphics, (x * 17 - 2) + "%", 12 + x * 13, 64 + (borderHeight >> 1));
      // When loading has finished the counter is re-armed for the next load and the chosen route
      // is entered.
      if(levelLoadStep == 0) {
        levelLoadStep = 1;
        picScreen = screenRoute;
        return;
      }
      // Each frame on this screen runs one startLevel step, so the bar advances once a frame.
      this.startLevel();
      return;
    }
    // The pause screen only redraws its bottom strip with the resume and quit labels; the frozen
    // gameplay frame stays in the buffer.
    case 7:
    {
      graphics.setColor(4858112);
      int y = screenHeight - TextRenderer.keyHeight("MAX") - (hudShift >> 1);
      graphics.fillRect(0, y, screenWidth, screenHeight);
      graphics.setColor(15216384);
      String leftText = pauseLabelLeft;
      String rightText = pauseLabelRight;
      TextRenderer.drawText(graphics, leftText, 1, y);
      TextRenderer.drawText(graphics, rightText, TextRenderer.rightX(rightText), y);
      return;
    }
    case 8:
      this.stopGameThread();
      midlet.destroyApp(false);
      break;
    // Asset loading on a white screen: the bar gains 18 pixels for each finished step, up to 90
    // pixels inside the 95-pixel frame. It flushes before each step so the bar shows while the
    // next step runs.
    case 9:
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      graphics.setColor(0);
      graphics.drawRect(15, 58 + (borderHeight >> 1), 95, 16);
      graphics.fillRect(18, 60 + (borderHeight >> 1), assetLoadStep * 18, 13);
      this.flushGraphics();

      if (assetLoadStep < 5) {
        this.loadAssets();
        return;
      }

      picScreen = 1;
      return;
    case 13:
    case 18:
      if(goDownPressed && !changeToggle) {
        toggle = true;
        lastScreen = 0;
        changeToggle = true;
      } else if(goUpPressed && !changeToggle) {
        toggle = false;
        lastScreen = 0;
        changeToggle = true;
      }

      if(this.fireTapped()) {
        picScreen = 2;
        return;
      }
      break;
    case 14:
    {
      int logoLeft = screenWidth - logoImage.getWidth() >> 1;
      int logoTop = screenHeight - logoImage.getHeight() >> 1;
      // The first fire skips the animation straight to the logo with its timer still running; fire
      // in the logo phase zeroes the timer and goes to asset loading.
      if(this.fireTapped()) {
        if(logoPhase == 1) {
          logoTimer = 0;
        }

        if(logoTimer > 0) {
          logoPhase = 1;
          logoHeight = 0;
          return;
        }

        picScreen = 9;
        return;
      }

      // In the logo phase, logoHeight is a flag: a nonzero value (left over from the animation)
      // draws one dark fill and clears it, and after that the logo is shown until logoTimer runs
      // out from 80.
      if(logoPhase == 1) {
        if(logoHeight == 0) {
          graphics.setColor(255, 255, 255);
          graphics.fillRect(0, 0, screenWidth, screenHeight);
          graphics.drawImage(logoImage, logoLeft, logoTop, 20);
          if(logoTimer-- == 0) {
            picScreen = 9;
            return;
          }
          break;
        }

        logoHeight = 0;
        graphics.setColor(35, 31, 32);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        return;
      }

      // shrinking rectangle animation before the logo appears
      graphics.setColor(255, 255, 255);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      graphics.setColor(238, 32, 39);
      logoX += 2;
      logoY += 2;
      logoWidth -= 4;
      logoHeight -= 4;

      if(logoX > 83) {
        logoX = 83;
      }

      if(logoY > logoTop) {
        logoY = logoTop;
      }

      if(logoWidth < 7) {
        logoWidth = 7;
      }

      if(logoHeight < 5) {
        logoHeight = 5;
      }

      graphics.fillRect(logoX, logoY, logoWidth, logoHeight);
      // After the rectangle settles, one pause frame passes and then three frames draw two growing
      // white lines; after the third the logo phase begins.
      if(logoX == 83) {
        if(logoStep == 0) {
          logoStep = 1;
          return;
        }

        if(logoStep < 4) {
          graphics.setColor(255, 255, 255);
          graphics.drawLine(83, logoTop, 83, logoTop + logoStep);
          graphics.drawLine(89, logoTop + 2, 89, logoTop + 2 + logoStep);
          if(logoStep++ == 3) {
            logoPhase = 1;
            return;
          }
        }
      }
      break;
    }
    case 15:
    {
      graphics.setColor(4858112);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      graphics.setColor(15216384);
      char[] characters = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q',
          'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'};

      boolean newHighscore = false;
      int newPlaceInTable = 0;

      // find the first table entry beaten by the player's score
      while(!newHighscore && newPlaceInTable < scoreObject.scores.length) {
        //if player score is greater than current score
        if(score > scoreObject.scores[newPlaceInTable])
          newHighscore = true;
        else {
          //next score in table
          ++newPlaceInTable;
        }
      }

      TextRenderer.setLargeFont(true);

      String title = Texts.getText(40).toUpperCase();

      //draw title text
      TextRenderer.drawText(graphics, title, TextRenderer.centerX(title), 9 + (borderHeight >> 1));

      String scoreText = Texts.getText(39).toUpperCase() + " " + score;

      //draw player score
      TextRenderer.drawText(graphics, scoreText, TextRenderer.centerX(scoreText), 34 + (borderHeight >> 1));

      //switch off large font
      TextRenderer.setLargeFont(false);

     if(newHighscore) {
         TextRenderer.drawText(graphics, Texts.getText(25), TextRenderer.centerX(Texts.getText(25)), 78 + (borderHeight >> 1));
         // Up or right moves to the next letter and down or left to the previous one, with
         // wrap-around between A and Z; there is no edge detection here, so a held key moves one
         // letter per frame.
         if(!goUpPressed && !goRightPressed) {
           if((goDownPressed || goLeftPressed) && --letterIndex < 0)
             letterIndex = characters.length - 1;
         } else if(++letterIndex >= characters.length) {
           letterIndex = 0;
         }

         int x = TextRenderer.centerX(playerName);
         int y = 102 + (borderHeight >> 1);

         // the letter under the cursor blinks
         switch(nameCursor) {
         case 0:
           if(cursorBlink) {
             TextRenderer.drawText(graphics, characters[letterIndex] + "", x, y);
           }

           TextRenderer.drawText(graphics, playerName.charAt(1) + "", x + 10, y);
           TextRenderer.drawText(graphics, playerName.charAt(2) + "", x + 20, y);
           break;
         case 1:
           TextRenderer.drawText(graphics, playerName.charAt(0) + "", x, y);
           if(cursorBlink) {
             TextRenderer.drawText(graphics, characters[letterIndex] + "", x + 10, y);
           }

           TextRenderer.drawText(graphics, playerName.charAt(2) + "", x + 20, y);
           break;
         case 2:
           TextRenderer.drawText(graphics, playerName.charAt(0) + "", x, y);
           TextRenderer.drawText(graphics, playerName.charAt(1) + "", x + 10, y);
           if(cursorBlink) {
             TextRenderer.drawText(graphics, characters[letterIndex] + "", x + 20, y);
           }
           break;
         case 3:
           TextRenderer.drawText(graphics, playerName.charAt(0) + "", x, y);
           TextRenderer.drawText(graphics, playerName.charAt(1) + "", x + 10, y);
           TextRenderer.drawText(graphics, playerName.charAt(2) + "", x + 20, y);
           break;
         default:
           break;
         }

         cursorBlink = !cursorBlink;
     } else {
        TextRenderer.drawText(graphics, Texts.getText(26), TextRenderer.centerX(Texts.getText(26)), 78 + (borderHeight >> 1));
        nameCursor = 3;
     }

     // Each fire below slot 3 commits the shown letter and restarts the next slot at A; fire at
     // slot 3 stores the name if the score made the table, resets saved progress (keeping unlocks
     // and sound) and shows the table.
     if(this.fireTapped()) {
       if(nameCursor > 2) {
         if(newHighscore)
           scoreObject.insertScore(playerName, score, newPlaceInTable);
         settings.updateSettings(GameSettings.DEFAULT_LEVEL, GameSettings.DEFAULT_LIVES, GameSettings.DEFAULT_SHOTS, GameSettings.DEFAULT_ENERGY, GameSettings.DEFAULT_SCORE, settings.worldsUnlocked, soundState);
         picScreen = 13;
       } else {
         switch(nameCursor) {
         case 0:
            playerName = String.valueOf(characters[letterIndex]) + String.valueOf(playerName.charAt(1)) + String.valueOf(playerName.charAt(2));
            break;
         case 1:
            playerName = String.valueOf(playerName.charAt(0)) + String.valueOf(characters[letterIndex]) + String.valueOf(playerName.charAt(2));
            break;
         case 2:
            playerName = String.valueOf(playerName.charAt(0)) + String.valueOf(playerName.charAt(1)) + String.valueOf(characters[letterIndex]);
            break;
         default:
            break;
         }

         letterIndex = 0;
       }

       ++nameCursor;
       return;
     }
     break;
    }
    // Ending screen: the title, a two-line message, a trophy image and a closing line; fire frees
    // the trophy and continues to name entry.
    case 16:
    {
      graphics.setColor(4858112);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      graphics.setColor(15216384);
      String title = Texts.getText(27);
      int lineHeight = TextRenderer.keyHeight("SMALL");
      int textY = TextRenderer.drawText(graphics, title, TextRenderer.centerX(title), lineHeight);
      TextRenderer.setLargeFont(false);
      String leader = Texts.getText(37) + "!";
      int split;

      // split the message at the first space after its middle
      for(split = leader.length() >> 1; !leader.substring(0, split).endsWith(" "); ++split) {
      }

      if(trophyImage == null) {
        trophyImage = Image.createImage("/ttf.i");
      }

      textY = TextRenderer.drawText(graphics, leader.substring(0, split), TextRenderer.centerX(leader.substring(0, split)), textY + lineHeight);
      textY = TextRenderer.drawText(graphics, leader.substring(split, leader.length()), TextRenderer.centerX(leader.substring(split, leader.length())), textY);
      graphics.drawImage(trophyImage, screenWidth - trophyImage.getWidth() >> 1, textY, 20);
      TextRenderer.drawText(graphics, Texts.getText(38), TextRenderer.centerX(Texts.getText(38)), screenHeight - lineHeight);
      this.drawSoftKeyHints(graphics, true, false);
      if(this.fireTapped()) {
        trophyImage = null;
        picScreen = 15;
        return;
      }
      break;
    }
    // Splash screen: shows the image centred on white until logoTimer runs out, or fire is
    // pressed, and then moves to the logo screen; on timeout the timer is reset to 80.
    case 17:
    {
      int splashLeft = screenWidth - splashImage.getWidth() >> 1;
      int splashTop = screenHeight - splashImage.getHeight() >> 1;
      if(this.fireTapped()) {
        picScreen = 14;
        return;
      }

      graphics.setColor(255, 255, 255);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      graphics.drawImage(splashImage, splashLeft, splashTop, 20);
      if(logoTimer-- == 0) {
        logoTimer = 80;
        picScreen = 14;
        return;
      }
      break;
    }
    default:
      break;
    }
  }

  /**
   * Repeated subtraction gives the score modulo 1000 for non-negative scores: 2350 gives 350 and
   * 3000 gives 0; a negative score comes back unchanged.
   */
  private int scoreRemainder() {
    int rest;
    for(rest = score; rest >= 1000; rest -= 1000) {
    }
    return rest;
  }

  /**
   * Key codes -6 and -7 are handled as the left and right soft keys and stop processing; other
   * keys go through getGameAction.
   */
  public final void keyPressed(int keyCode) {
    boolean softKey = false;
    switch(keyCode) {
    case -7:
      this.handleSoftKeys(false, true);
      softKey = true;
      break;
    case -6:
      this.handleSoftKeys(true, false);
      softKey = true;
      break;
    default:
      break;
    }

    if(softKey) {
      return;
    }

    // Keys with no game action or with GAME_A to GAME_D are read by their digit; keys mapped to a
    // direction or to FIRE set the same flags through the cases below.
    switch(getGameAction(keyCode))
    {
    case 0:
    case GAME_A:
    case GAME_B:
    case GAME_C:
    case GAME_D:
      switch(keyCode)
      {
      case KEY_NUM1:
          jumpLeftPressed = true;
          return;
      case KEY_NUM2:
          goUpPressed = true;
          // An up press also checks whether a recent left or right release should turn it into a
          // diagonal jump.
          updateDoubleTap();
          return;
      case KEY_NUM3:
          jumpRightPressed = true;
          return;
      case KEY_NUM4:
          goLeftPressed = true;
          return;
      case KEY_NUM5:
          firePressed = true;
          return;
      case KEY_NUM6:
          goRightPressed = true;
          return;
      case KEY_NUM7:
          throwPressed = true;
          return;
      case KEY_NUM8:
          goDownPressed = true;
          return;
      case KEY_NUM9:
          // Running raises the player's top speed to 5 and redraws the HUD, whose energy bar
          // changes colour; updatePlayer sets it back to 3 once the player is airborne.
          runPressed = true;
          redrawNeeded = true;
          playerLayer.maxSpeed = 5;
          return;
      default:
          return;
      }
    case UP:
        goUpPressed = true;
        updateDoubleTap();
        return;
    case LEFT:
        goLeftPressed = true;
        return;
    case RIGHT:
        goRightPressed = true;
        return;
    case DOWN:
        goDownPressed = true;
        return;
    case FIRE:
        firePressed = true;
        return;
    default:
        break;
    }
  }

  /**
   * Clears the flags set by keyPressed; releasing fire or a soft key also clears fireLatched,
   * which re-arms fireTapped.
   */
  public final void keyReleased(int keyCode)
  {
    // The soft keys stand in for fire on menus, so releasing them ends that press as well.
    switch(keyCode) {
    case -7:
    case -6:
      firePressed = false;
      fireLatched = false;
      break;
    default:
      break;
    }

    switch(getGameAction(keyCode))
    {
    case 0:
    case GAME_A:
    case GAME_B:
    case GAME_C:
    case GAME_D:
      switch(keyCode)
      {
      case KEY_NUM1:
        jumpLeftPressed = false;
        return;
      case KEY_NUM2:
        goUpPressed = false;
        return;
      case KEY_NUM3:
        jumpRightPressed = false;
        return;
      case KEY_NUM4:
        goLeftPressed = false;
        return;
      case KEY_NUM5:
        firePressed = false;
        fireLatched = false;
        return;
      case KEY_NUM6:
        goRightPressed = false;
        return;
      case KEY_NUM7:
        throwPressed = false;
        return;
      case KEY_NUM8:
        goDownPressed = false;
        return;
      default:
        return;
      }
    case UP:
      goUpPressed = false;
      return;
    // Only the LEFT and RIGHT game actions set the released flags that updateDoubleTap uses.
    case LEFT:
      goLeftPressed = false;
      leftReleased = true;
      return;
    case RIGHT:
      goRightPressed = false;
      rightReleased = true;
      return;
    case DOWN:
      goDownPressed = false;
      return;
    case FIRE:
      firePressed = false;
      fireLatched = false;
      return;
    default:
      break;
    }
  }

  /**
   * Left: resume from pause, pause during play, or act as fire on screens that show its label.
   * Right: leave the pause for the menu with resume enabled, pause during play, or go back to the
   * menu on screens that show its label.
   */
  private void handleSoftKeys(boolean left, boolean right) {
      if(!left && !right) {
        return;
      }

      // Cleared first so a soft key never leaves fire held, except when the left key turns it on
      // below.
      firePressed = false;
      if(left) {
        if(picScreen == 7) {
          redrawNeeded = true;
          picScreen = 0;
          return;
        }

        if(picScreen == 0) {
            picScreen = 7;
            return;
        }

        // the left soft key acts as fire while its hint is shown
        firePressed = leftSoftShown;
        return;
      }

      if(right) {
        if(picScreen == 7) {
          picScreen = 2;
          cont = true;
          menuIndex = 0;
          return;
        }

        if(picScreen == 0) {
          picScreen = 7;
          return;
        }

        // From world select the menu opens on entry 1, the entry that led there.
        if(rightSoftShown) {
          if(picScreen == 10) {
            menuIndex = 1;
          }

          picScreen = 2;
        }
      }
  }

  /**
   * True only on the first frame of a fire press, with a click sound; the latch holds until the
   * key is released.
   */
  private boolean fireTapped()
  {
    if(!fireLatched && firePressed) {
      fireLatched = true;
      playSound((byte)0);
      return true;
    }

    return false;
  }

  // turns a quick left or right release followed by up into a diagonal jump
  private static void updateDoubleTap()
  {
    if(rightReleased || leftReleased) {
      ++doubleTapTimer;
    }

    if(doubleTapTimer == 0) {
      return;
    }

    if(goUpPressed) {
      if(doubleTapTimer < 10) {
        if(rightReleased) {
          jumpRightPressed = true;
          return;
        }
        if(leftReleased) {
          jumpLeftPressed = true;
          return;
        }
      }
    } else {
      jumpRightPressed = false;
      jumpLeftPressed = false;
      leftReleased = false;
      rightReleased = false;
      doubleTapTimer = 0;
    }
  }

  /**
   * One gameplay tick in a fixed order: ground and ceiling checks set the vertical speed, input
   * sets the horizontal speed, vertical and then horizontal movement go either to the sprite or to
   * the scroll offsets, and then the projectile, tile layer position, spawned sprites and enemies
   * are updated.
   */
  private static void updatePlayer()
  {
    // set if player is on ground
    playerLayer.onGround = isOnGround(playerLayer.getY() + accelerationY);
    hitMarkerLayer.setVisible(false);

    if(playerLayer.onGround) {
      // snap to the top of the tile below
      accelerationY += -getTileOffset(playerLayer.getY() + accelerationY + 24);
    } else {
      // slow acceleration downwards
      ++accelerationY;
      // caps max fall at 4
      if(accelerationY > 4) {
        accelerationY = 4;
      }
    }

    // if rising and hitting ceiling
    if(accelerationY < 0 && hitsCeiling(playerLayer.getY() + accelerationY)) {
      // Rising into a ceiling sets the speed to the distance back to the top of the current tile
      // row, so the head stops at the boundary.
      accelerationY = -getTileOffset(playerLayer.getY());
    }

    // if player is allowed to control character
    if(playerLayer.controllable) {
      updateDoubleTap();
      // An attack starts only on the first frame of a fire press and keeps the horizontal speed
      // unchanged that frame; on other frames left or right ramps the speed towards plus or minus
      // maxSpeed and no direction slows it by 1 towards 0.
      if(!fireLatched && firePressed) {
        fireLatched = true;
        playerLayer.attacking = playerLayer.canAttack();
      }
      else {
        playerLayer.attacking = false;
        if(!jumpLeftPressed && !goLeftPressed) {
          if(!jumpRightPressed && !goRightPressed) {
            // no direction held: slow down
            if(accelerationX > 0) {
              --accelerationX;
            } else if(accelerationX < 0) {
              ++accelerationX;
            }
          } else if(accelerationX < playerLayer.maxSpeed) {
            ++accelerationX;
          }
        } else if(accelerationX > -playerLayer.maxSpeed) {
          --accelerationX;
        }
      }

      // A run lasts until the first airborne frame, then the top speed falls back to 3.
      if(runPressed && !playerLayer.onGround) {
        playerLayer.maxSpeed = 3;
        runPressed = false;
        redrawNeeded = true;
      }

      // Down crouches; with no jump or up key held, throw launches the projectile from the ground
      // when it is hidden and shots remain, or becomes an attack in the air.
      if(goDownPressed) {
        playerLayer.crouching = true;
      } else if(!jumpLeftPressed && !jumpRightPressed && !goUpPressed) {
        if(throwPressed) {
          if(!shieldLayer.isVisible() && playerLayer.shots != 0) {
            if(playerLayer.onGround) {
              playerLayer.throwing = true;
              shieldLayer.launch(playerLayer.facing, playerLayer.getX(), playerLayer.getY() + 7, scrollOffsetX, scrollOffsetY);
            } else {
              playerLayer.attacking = true;
            }
          }
        } else {
          playerLayer.throwing = false;
          playerLayer.crouching = false;
          playerLayer.wantsJump = false;
        }
      } else {
        // Any jump key or up only records the wish; the jump itself is applied on a ground frame.
        playerLayer.wantsJump = true;
      }
    }
    else if(accelerationX > 0) {
      --accelerationX;
    } else if(accelerationX < 0) {
      ++accelerationX;
    }

    // if there is vertical motion
    if(accelerationY != 0)
    {
      // Vertical movement scrolls the map while the player is past the screen centre and scroll
      // room remains; otherwise the sprite moves.
      if(canMoveY()) {
        // scroll
        scrollOffsetY += accelerationY;
      } else {
        // move player layer vertically
        playerLayer.move(0, accelerationY);
      }

    }

    if(playerLayer.onGround) {
      // On the ground the player's movement logic may adjust the speed. The tile probe sits at the
      // leading edge, 20 pixels in when moving right and 4 when moving left, and touchTile also
      // applies pickups, hazards and doors there.
      accelerationX = playerLayer.updateMovement(accelerationX, accelerationY);
      stepX = accelerationX + playerLayer.platformSpeed;
      int tileCheckX = playerLayer.getX() + stepX + scrollOffsetX;
      int tileCheckY = playerLayer.getY() + accelerationY + scrollOffsetY;
      if(stepX > 0) {
        tileCheckX += 20;
      } else if(stepX < 0) {
        tileCheckX += 4;
      }

      if(!touchTile(tileCheckX, tileCheckY)) {
        if(canMoveX()) {
          // scroll
          scrollOffsetX += stepX;
        } else {
          playerLayer.move(stepX, 0);
        }
      } else {
        accelerationX = 0;
      }

      if(playerLayer.wantsJump) {
        // A jump sets the speed to -11; gravity adds 1 for each airborne frame, so the rise lasts
        // about 11 frames.
        accelerationY = -11;
      }
    }
    else {
      // In the air, tile effects are checked at the sprite's centre, and horizontal movement is
      // blocked when solid tiles sit at the leading edge at either head or foot height.
      touchTile(playerLayer.getX() + accelerationX + 12 + scrollOffsetX, playerLayer.getY() + accelerationY + 12 + scrollOffsetY);
      accelerationX = playerLayer.updateAction(accelerationX, accelerationY);
      stepX = accelerationX + playerLayer.platformSpeed;
      int tileCheckX = playerLayer.getX() + stepX + scrollOffsetX;
      int tileCheckY = playerLayer.getY() + accelerationY + scrollOffsetY;
      if(stepX > 0)
        tileCheckX += 20;
      else if(stepX < 0)
        tileCheckX += 4;
      if(!isSolidAt(tileCheckX, tileCheckY) && !isSolidAt(tileCheckX, tileCheckY + 24)) {
        if(canMoveX())
          scrollOffsetX += stepX;
        else
          playerLayer.move(stepX, 0);
      }
      else
        accelerationX = 0;
    }
    // A visible projectile follows the scroll and is hidden on a solid tile; a launched but still
    // hidden one costs a shot when its frame event matches the player's current animation frame.
    if(shieldLayer.isVisible())
    {
      shieldLayer.moveTo(scrollOffsetX, scrollOffsetY);
      shieldLayer.animateOrHide(isSolidAt(shieldLayer.worldX, shieldLayer.worldY));
    }
    else
    if(shieldLayer.launched && shieldLayer.onFrameEvent(playerLayer.getFrame()))
    {
      --playerLayer.shots;
      redrawNeeded = true;
      playSound((byte)8);
    }
    // The tile layer is positioned only after every move of this tick, so the map and the sprites
    // draw with the same offsets.
    LevelMap.scrollTo(scrollOffsetX, scrollOffsetY);
    updateSprites();
    updateEnemies();
  }

  // scroll horizontally instead of moving the player once it passes the screen centre
  private static boolean canMoveX()
  {
    if(stepX > 0)
      return playerLayer.getCenterX() >= centerX - stepX && scrollOffsetX < maxOffsetX - stepX;
    if(stepX < 0)
      return playerLayer.getCenterX() <= centerX - stepX && scrollOffsetX > -stepX;
    else
      return false;
  }

  /**
   * The same rule vertically: scroll down only while scrollOffsetY stays under maxOffsetY, and
   * scroll up only while the offset stays above 0.
   */
  private static boolean canMoveY()
  {
    if(accelerationY > 0)
      return scrollOffsetY < maxOffsetY - accelerationY && playerLayer.getCenterY() >= centerY - accelerationY;
    if(accelerationY < 0)
      return scrollOffsetY > -accelerationY && playerLayer.getCenterY() <= centerY - accelerationY;
    else
      return false;
  }

  /**
   * Riding a platform counts as ground; otherwise two foot points, 4 and 20 pixels across the
   * 24-pixel sprite, are tested, and bumpTile may start a bounce there.
   */
  private static boolean isOnGround(int y)
  {
    if(playerLayer.platformSpeed != 0)
      return true;
    int x = playerLayer.getX() + scrollOffsetX;
    int footY = y + 24 + scrollOffsetY;
    return bumpTile(x + 4, footY) || bumpTile(x + 20, footY);
  }

  /**
   * Tests one pixel above the head at the same two points as the foot test.
   */
  private static boolean hitsCeiling(int y)
  {
    return isSolidAt(playerLayer.getX() + scrollOffsetX + 4, y - 1 + scrollOffsetY) || isSolidAt(playerLayer.getX() + scrollOffsetX + 20, y - 1 + scrollOffsetY);
  }

  /**
   * Position within a 24-pixel tile row, in world coordinates; a negative sum gives a negative
   * result.
   */
  private static int getTileOffset(int y)
  {
    return (y + scrollOffsetY) % 24;
  }

  /**
   * Tile values of 28 and above are solid; the coordinates are world pixels.
   */
  private static boolean isSolidAt(int x, int y)
  {
    return LevelMap.tileMap[LevelMap.pixelsToTiles(y)][LevelMap.pixelsToTiles(x)] >= 28;
  }

  // handles the effect of the tile the player moves into; returns true when it blocks
  private static boolean touchTile(int x, int y)
  {
    byte tile;

    if((tile = LevelMap.tileMap[LevelMap.pixelsToTiles(y)][LevelMap.pixelsToTiles(x)]) == 0)
      return false;

    if(tile >= 28)
        return true;

    if(tile >= 18)
      return false;

    if(tile == 1)
      return false;

    int tileCol = LevelMap.pixelsToTiles(x);
    // Screen-relative position, used to place the points popup and to find the cell in the tile
    // layer.
    int tileX = x - scrollOffsetX;
    int tileRow = LevelMap.pixelsToTiles(y);
    int tileY = y - scrollOffsetY;
    byte newTile = tile;
    boolean blocked = false;
    boolean updateCell = true;
    switch(tile) {
        case 2:
          // Three more shots, capped at 9 because the HUD shows one digit.
          playerLayer.shots += 3;
          if(playerLayer.shots > 9)
            playerLayer.shots = 9;
          redrawNeeded = true;
          newTile = 0;
          playSound((byte) 6);
          break;
        case 3:
          // Both hurt the player; one type pushes the player down by 3 and the others throw the
          // player up at -8.
          handleHitResult(playerLayer.hurt(playerLayer.facing));
          accelerationY += 3;
          updateCell = false;
          break;
        case 4:
        case 14:
        case 15:
        case 16:
          handleHitResult(playerLayer.hurt(playerLayer.facing));
          accelerationY = -8;
          updateCell = false;
          break;
        case 5:
          addPickup(10, true, tileX, tileY);
          newTile = 0;
          playSound((byte) 3);
          break;
        case 7:
          addPickup(50, true, tileX, tileY);
          newTile = 0;
          playSound((byte) 3);
          break;
        case 8:
          playerLayer.hasKey = true;
          redrawNeeded = true;
          newTile = 0;
          playSound((byte) 7);
          break;
        case 9:
        case 17:
          playerLayer.hasKey = false;
          // change screen to state 4 (level complete)
          picScreen = 4;
          updateCell = false;
          break;
        case 10:
          playerLayer.energy = GameSettings.DEFAULT_ENERGY;
          redrawNeeded = true;
          newTile = 0;
          playSound((byte) 6);
          break;
        case 11:
          // opens only with the key
          if (playerLayer.hasKey)
          {
            newTile = 0;
            playSound((byte) 4);
            break;
          }
          blocked = true;
          break;
        case 12:
          // Water: jumping swims up at -4, and airborne the player sinks at 2 when crouching and
          // floats up at -1 otherwise.
          playerLayer.inWater = true;
          if(playerLayer.wantsJump) {
            accelerationY = -4;
          }
          else
          if(!playerLayer.onGround) {
            if(playerLayer.crouching)
              accelerationY = 2;
            else
              accelerationY = -1;
          }
          blocked = false;
          updateCell = false;
          break;
        default:
          break;
    }

    // The visible tile layer and the collision map are updated together so that a collected item
    // disappears and no longer triggers.
    if(updateCell) {
      LevelMap.tileLayer.setCell(LevelMap.pixelsToTiles(tileX - LevelMap.tileLayer.getX()), LevelMap.pixelsToTiles(tileY - LevelMap.tileLayer.getY()), newTile);
      LevelMap.tileMap[tileRow][tileCol] = newTile;
    }
    return blocked;
  }

  /**
   * Unlike touchTile, no tile below 28 supports the player here, and only tile 1 acts: falling
   * with the feet more than 16 pixels into its row starts a bounce at -16. The cell is written
   * back with its current value.
   */
  private static boolean bumpTile(int x, int y)
  {
    byte tile;
    if((tile = LevelMap.tileMap[LevelMap.pixelsToTiles(y)][LevelMap.pixelsToTiles(x)]) == 0)
      return false;
    if(tile >= 28)
      return true;
    if(tile >= 18)
      return false;
    int tileCol = LevelMap.pixelsToTiles(x);
    int tileX = x - scrollOffsetX;
    int tileRow = LevelMap.pixelsToTiles(y);
    int tileY = y - scrollOffsetY;
    byte newTile = tile;
    switch(tile)
    {
    case 1:
      // bounce when landing on this tile
      if(accelerationY > 0 && getTileOffset(playerLayer.getY() + accelerationY) > 16)
      {
        accelerationY = -16;
        playSound((byte)2);
      }
      break;
    default:
      break;
    }
    LevelMap.tileLayer.setCell(LevelMap.pixelsToTiles(tileX - LevelMap.tileLayer.getX()), LevelMap.pixelsToTiles(tileY - LevelMap.tileLayer.getY()), newTile);
    LevelMap.tileMap[tileRow][tileCol] = newTile;
    return false;
  }

  /**
   * A result of -1 means death: screen 5 with one life taken. A result of 1 means a hit that was
   * survived: sound, hit marker and HUD redraw. Other values do nothing.
   */
  private static void handleHitResult(int result){
      switch(result) {
        case -1:
          picScreen = 5;
          --playerLayer.lives;
          playerLayer.justDied = true;
          return;
        case 1:
          playSound((byte)1);
          hitMarkerLayer.setPosition(playerLayer.getX(), playerLayer.getY());
          hitMarkerLayer.setVisible(true);
          redrawNeeded = true;
          break;
        default:
          break;
      }

  }

  // shows the floating points and adds them to the level totals
  private static void addPickup(int amount, boolean fromTile, int tileX, int tileY)
  {
    pickupValue = amount;
    pickupX = tileX;
    pickupY = tileY;
    pickupTimer = 8;
    if(fromTile) {
      coinPoints += amount;
      return;
    }
    enemyPoints += amount;
  }

  /**
   * Platform speed is reset every frame and set by the first on-screen spawned sprite, from the
   * highest index down, whose checkHit reports a nonzero speed. Each patrol probes the tile just
   * ahead of its moving edge at mid-height.
   */
  private static void updateSprites()
  {
    playerLayer.platformSpeed = 0;

    for(int i = LevelMap.spawnCount - 1; i >= 0; --i)
    {
      Enemy2 enemy2 = LevelMap.spawnedSprites[i];
      enemy2.moveTo(scrollOffsetX, scrollOffsetY);
      if(!enemy2.onScreen)
        continue;
      int aheadX;
      if(enemy2.speed > 0)
        aheadX = enemy2.width + enemy2.speed;
      else
        aheadX = enemy2.speed;
      enemy2.patrol(isSolidAt(enemy2.worldX + aheadX, enemy2.worldY + enemy2.halfHeight));
      if(playerLayer.platformSpeed == 0)
        playerLayer.platformSpeed = enemy2.checkHit(playerLayer.getCenterX(), playerLayer.getY(), accelerationY);
      enemy2.updateVisibility();
    }

  }

  /**
   * Walks the enemies from the last index down. Removal waits until after the loop so indices stay
   * valid; removeIndex keeps the last dead enemy found, which is the one with the lowest index.
   */
  private static void updateEnemies()
  {
    int removeIndex = -1;
    for(int index = EnemyManager.enemyCount - 1; index >= 0; --index)
    {
      Enemy enemy = EnemyManager.enemies[index];
      enemy.moveTo(scrollOffsetX, scrollOffsetY);
      if(enemy.onScreen)
      {
        // Only enemies in the player's row turn to face the player and then strike or get ready to
        // attack, and only they can take the player's melee hit (1 damage).
        if(enemy.isInRow(playerLayer.getY(), playerLayer.getHeight()))
        {
          enemy.faceTarget(playerLayer.getCenterX(), scrollOffsetX);
          if(enemy.isInStrikeRange(playerLayer.onGround))
          {
            handleHitResult(playerLayer.hurt(enemy.targetRight));
          } else
          {
            enemy.tryAggro();
          }
          if(playerLayer.canHit(enemy.distance) && enemy.takeHit(playerLayer.facing, 1))
          {
            if(!enemy.animating)
              playSound((byte)0);
            enemy.animating = true;
            hitMarkerLayer.setPosition(enemy.getX(), enemy.getY());
            hitMarkerLayer.setVisible(true);
          }
        }
        // The thrown projectile does 3 damage and disappears on any contact with an enemy.
        if(shieldLayer.collidesWithSprite(enemy))
        {
          if(enemy.takeHit(playerLayer.facing, 3))
          {
            enemy.animating = true;
            playSound((byte)0);
            hitMarkerLayer.setPosition(enemy.getX(), enemy.getY());
            hitMarkerLayer.setVisible(true);
          }
          shieldLayer.setVisible(false);
        }
        // A hit enemy moves with probes just above and just below its foot line at the point ahead
        // of it, so it stops at walls and at gaps in the floor.
        if(enemy.animating)
        {
          int baseX = enemy.worldX;
          int aheadX;
          if(enemy.facingRight)
            aheadX = baseX - enemy.stepsLeft;
          else
            aheadX = baseX + (enemy.width + enemy.stepsLeft);
          int footY = enemy.worldY + enemy.height;
          boolean noFloor = !isSolidAt(aheadX, footY + 1);
          enemy.walk(isSolidAt(aheadX, footY - 1), noFloor);
        } else
        if(enemy.health <= 0)
        {
          removeIndex = index;
          addPickup(enemy.points, false, enemy.getCenterX(), enemy.getCenterY());
        } else
        if(enemy.isReady())
        {
          int aheadX = enemy.worldX;
          if(enemy.facingRight)
            aheadX += enemy.width;
          int footY = enemy.worldY + enemy.height;
          boolean noFloor = !isSolidAt(aheadX, footY + 1);
          enemy.bounce(isSolidAt(aheadX, footY - 1), noFloor, aheadX);
        }
        enemy.animate();
        enemy.updateVisibility();
      }
      // Enemy projectiles are updated even when their owner is off screen; the probe is at the
      // front edge for their direction, and hitting the player hurts the player and hides them.
      if(enemy.hasVisibleProjectile())
      {
        if(enemy.fired)
          playSound((byte)5);
        enemy.projectile.moveTo(scrollOffsetX, scrollOffsetY);
        if(enemy.projectile.speed > 0)
        {
          enemy.projectile.animateOrHide(isSolidAt(enemy.projectile.worldX + enemy.projectile.width, enemy.projectile.worldY));
        } else
        {
          enemy.projectile.animateOrHide(isSolidAt(enemy.projectile.worldX, enemy.projectile.worldY));
        }
        if(enemy.projectile.collidesWithPlayer(playerLayer))
        {
          handleHitResult(playerLayer.hurt(enemy.targetRight));
          enemy.projectile.hideIfMoving();
        }
      }
    }

    if(removeIndex >= 0)
      EnemyManager.removeEnemy(removeIndex);
  }

  /**
   * Draws into the buffer below the HUD strip: background, weather, then every layer shifted down
   * by screenOffset. The HUD strip is redrawn only when redrawNeeded is set and otherwise stays
   * from an earlier frame; the points popup comes last.
   */
  private void drawWorld(Graphics graphics)
  {
    graphics.drawImage(bgImage, bgX, bgY, 20);
    if(rain) {
      if(lightning) {
        boolean showFlash = false;
        // After 200 frames the timer jumps to -12 with a thunder sound; a flash shows for each
        // negative value except -8, so it flickers once before the timer reaches 0.
        if(lightningTimer < 0 && lightningTimer != -8) {
          showFlash = true;
        }
        if(lightningTimer++ > 200) {
          lightningTimer = -12;
          playSound((byte)10);
          showFlash = true;
        }
        if(showFlash) {
          graphics.drawImage(lightningImage, screenWidth - lightningImage.getWidth() >> 1, bgY, 20);
        }
      } else {
        graphics.setColor(204, 204, 204);
        int fallSpeed = 4;
        // While the player rises, drops fall faster by the rising speed: a jump at -11 gives 15
        // pixels a frame instead of 4.
        if(playerLayer.isJumping() && accelerationY < 0) {
          fallSpeed = 4 - accelerationY;
        }
        for(int i = 0; i < rainCount; ++i) {
          rainY[i] += fallSpeed;
          if(rainY[i] > screenHeight) {
            rainY[i] = 0;
          }
          int dropX = rainX[i];
          int dropY = rainY[i] + screenOffset;
          graphics.drawLine(dropX, dropY, dropX, dropY + 6);
        }
      }
    } else if(snow) {
      graphics.setColor(255, 255, 255);
      int fallSpeed = 1;
      if(playerLayer.isJumping() && accelerationY < 0) {
        fallSpeed = 1 - accelerationY;
      }
      for(int i = 0; i < snowCount; ++i) {
        snowY[i] += fallSpeed;
        if(snowY[i] > screenHeight) {
          snowY[i] = 0;
        }
        graphics.fillRect(snowX[i], snowY[i] + screenOffset + 1, 2, 2);
      }
    }
    // Drawn after the weather, so rain and snow appear behind the sprites and tiles.
    layerManager.paint(graphics, 0, screenOffset); //paint layers
    if(redrawNeeded) {
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipHeight = graphics.getClipHeight();
      int clipWidth = graphics.getClipWidth();
      if(hudShift != 0) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, hudShift >> 1);
        graphics.fillRect(0, screenOffset + (LevelMap.visibleRows - 1) * 24 + (hudShift >> 1), screenWidth, hudShift >> 1);
      }
      graphics.drawImage(hudImage, 0, hudShift >> 1, 20);
      flashColor = 0;
      if(runPressed) {
        flashColor = 100;
      }
      graphics.setColor(255, flashColor, 0);
      // The energy value is the bar width in pixels.
      graphics.fillRect(21, 4 + (hudShift >> 1), playerLayer.energy, 7);
      // digits are cut out of a strip, 8 pixels per digit
      graphics.clipRect(82, 5 + (hudShift >> 1), 8, 8);
      graphics.drawImage(digitsImage, 82 - (playerLayer.shots << 3), 5 + (hudShift >> 1), 20);
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
      graphics.clipRect(103, 5 + (hudShift >> 1), 8, 8);
      int livesShown;
      // After the last life, lives go below zero, and the HUD shows 0.
      if((livesShown = playerLayer.lives) < 0) {
        livesShown = 0;
      }
      graphics.drawImage(digitsImage, 103 - (livesShown << 3), 5 + (hudShift >> 1), 20);
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
      // Without the key, the key icon area of the HUD image is covered.
      if(!playerLayer.hasKey) {
        graphics.setColor(8930321);
        graphics.fillRect(115, 0 + (hudShift >> 1), 14, 14);
      }
      redrawNeeded = false;
    }
    // Picks the popup frame in the 15-pixel-wide points strip: 50 uses the frame at 30 and 10 the
    // one at 15. After 8 frames the value is cleared and the popup stops.
    if(pickupValue != 0) {
      int frameOffset = 0;
      if(pickupValue == 50) {
        frameOffset = 30;
      } else if(pickupValue == 10) {
        frameOffset = 15;
      }
      pickupY -= 2;
      --pickupTimer;
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipHeight = graphics.getClipHeight();
      int clipWidth = graphics.getClipWidth();
      graphics.clipRect(pickupX, pickupY, 15, 11);
      graphics.drawImage(pointsImage, pickupX - frameOffset, pickupY, 20);
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
      if(pickupTimer == 0) {
        pickupValue = 0;
      }
    }
  }
}
