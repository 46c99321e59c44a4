/*
 * Runs every menu-side screen of the puzzle game from static state. updateFrame handles input for
 * the current screenId on each tick, render draws that screen, and the open* helpers and
 * startScreen switch screens while resetting the shared cursor, scroll and soft-key state. A popup
 * (transitionState, textPack, scrollIndex) can sit over any screen; updatePopup animates it and
 * drawPopup draws it. The class also owns the daily calendar, the award grid with its particle
 * burst, the ring map mode, and the save layout that loadSave reads and saveGame writes. init must
 * run before any screen opens, because it sizes gridCells, snowflakes and statsTable.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen {
   /**
    * Set once drawSplash or drawLoading has painted its one-off background. startScreen clears it
    * so the next splash or loading screen paints again, and stepStartupLoading loads nothing until
    * it is set.
    */
   private static boolean bgDrawn;
   /**
    * Whether render has already repainted the off-screen buffer's background for the current
    * screen; startScreen clears it.
    */
   private static boolean canvasReady;
   /**
    * Wrap width last passed to layoutText; drawTextPage reuses it when drawing textPack so the
    * page wraps the same way it was measured.
    */
   private static int wrapWidth;
   /**
    * Counts fonts loaded by the startup queue; each entry of 83 loads font 1 + loadStep, so the
    * three such entries load fonts 1, 2 and 3.
    */
   private static int loadStep;
   /**
    * Three categories of ten columns each, allocated in init. Column 0 counts games played and
    * column 4 games completed. Column 1 is a sum that the stats screen divides by column 4 and
    * shows as a percentage. Columns 2, 3, 8 and 9 are shown as times in seconds. saveGame stores
    * each value in three bytes, so values above 2^24 - 1 do not survive a save.
    */
   static int[][] statsTable = new int[3][];
   /**
    * Row 0 holds the language names and row 1 the matching select label. Column indexes match
    * Engine.languageCodes and the language number given to Engine.loadLanguage.
    */
   static String[][] langNames = new String[][]{{"ENGLISH", "FRAN\u00c7AIS", "DEUTSCH", "ITALIANO", "ESPA\u00d1OL"}, {"SELECT", "S\u00c9LECT.", "AUSW.", "SELEZ.", "ELEGIR"}};
   /**
    * Starts at 26 in init; handleLanguagePick adds the chosen language index, so each language
    * uses the sprite that follows.
    */
   static int logoSprite;
   /**
    * While set, popup and menu scroll arrows are hidden, openMap drops the left soft key, and
    * updateFrame skips handleScrollInput.
    */
   static boolean paused = false;
   /**
    * The four spacing values below are shrunk by layoutMenu on screens less than 140 pixels tall.
    */
   public static int marginX = 4;
   public static int marginY = 4;
   public static int itemGap = 3;
   public static int itemPadding = 4;
   /**
    * True while a digit key stays down, so that one press on the about screen counts once in the
    * sequence.
    */
   private static boolean cheatKeyHeld;
   private static int cheatProgress = 0;
   /**
    * Icon frame from eventTable for today. It is 0 when the game was already played today and -1
    * when there is no event; drawFooter shows the icon only when this is not -1.
    */
   private static int todayEvent;
   // Groups of four: day, month, year (-1 for every year), event icon frame.
   private static int[] eventTable = {1, 0, -1, 1, 14, 1, -1, 3, 15, 1, 2010, 4, 21, 1, 2011, 4, 2, 1, -1, 5, 16, 1, 2010, 18,
         8, 2, 2011, 18, 1, 2, -1, 20, 4, 3, 2010, 6, 24, 3, 2011, 6, 23, 3, -1, 16, 21, 5, -1, 9, 4, 6, -1, 12, 20,
         6, -1, 19, 21, 8, -1, 8, 12, 9, 2009, 2, 11, 9, 2010, 2, 10, 9, 2011, 2, 31, 9, -1, 7, 30, 9, -1, 13, 26,
         10, 2009, 2, 25, 10, 2010, 2, 24, 10, 2011, 2, 11, 10, -1, 15, 5, 10, -1, 17, 30, 10, -1, 21, 31, 11, -1, 1,
         21, 11, -1, 10, 24, 11, -1, 11, 1, 11, -1, 14, 17, 11, -1, 22, 25, 11, -1, 23};
   /**
    * Twelve colours in three groups of four, indexed by map difficulty 0 to 3. The first group
    * fills the plain map background, difficulty + 4 is the fallback bottom bar, and difficulty + 8
    * draws the map lines.
    */
   private static final int[] themeColors = {0xb5d95f, 0x8adb3a, 0xc0ac49, 0xd4ebee, 0xd0ea7e, 0xffd34f, 0xe8a566, 0x93e7fd,
         0x787b71, 0x73796b, 0x658a84, 0x373c3c};
   /**
    * Sprite index for the map picture, set by openMap to 11 + difficulty.
    */
   private static int backgroundSprite;
   /**
    * Sprite index for the map node tiles, set by openMap to 16 + difficulty.
    */
   private static int tileSprite;
   /**
    * 4 + seasonIndex, so the bottom-bar art changes with the season. The startup queue loads the
    * same shifted id.
    */
   private static int leftIconIndex;
   /**
    * 21 + seasonIndex, the seasonal art drawn in the bottom-right corner when a menu is shown.
    */
   private static int rightIconIndex;
   /**
    * Twelve particles of six ints each, allocated in init and laid out as described above
    * advanceSnow.
    */
   private static int[][] snowflakes = new int[12][];
   /**
    * Spawn point of new particles, in 10-bit fixed point. drawAwards sets it to the newly earned
    * award's cell.
    */
   static int spawnX;
   static int spawnY;
   /**
    * Particles still allowed to spawn. refillSnowflake decrements it, and handleAwards keeps it at
    * 100 while a new award is shown.
    */
   static int spawnCount;
   /**
    * Frames to wait before the next spawn; refillSnowflake sets it to 4 and advanceSnow counts it
    * down.
    */
   static int spawnCooldown;
   /**
    * X position of the scrolling award description. It is reset to the screen width on each cursor
    * move so the text enters from the right.
    */
   private static int scrollPos;
   /**
    * Bit n (n = 0 to 2) marks level n as already introduced: handleModeSelect routes into tutorial
    * mode 6 while the bit is clear. Bit 4 marks the map intro as shown. The code sequence sets all
    * five low bits (31). The value is stored in save byte 3.
    */
   static byte unlockFlags;
   /**
    * Bit award - 1 is set for each earned award (awards 1 to 16). It is saved in bytes 11 and 12.
    */
   static int awardFlags;
   /**
    * 0 while the player browses the awards; otherwise the award screen is presenting a newly
    * earned award.
    */
   static int menuMode;
   /**
    * Screen and menu item that returnTo goes back to once the award screen is dismissed.
    */
   static int returnScreen;
   static int returnItem;
   /**
    * Bit award - 1 for each award earned but not yet shown. returnTo shows them one at a time,
    * lowest first.
    */
   static int pendingAwards;
   /**
    * Zero-based day of the month, filled in by computeDate.
    */
   static int dayNow;
   /**
    * Zero-based month, 0 to 11.
    */
   static int monthNow;
   static int yearNow;
   /**
    * Weekday column of the first day of the current month, not of today; see computeDate.
    */
   static int weekdayNow;
   /**
    * Count of consecutive days played, updated by loadSave.
    */
   static int streak;
   /**
    * 0, 1 or 2 from the month; picks the seasonal bar art.
    */
   static int seasonIndex;
   /**
    * Zero-based day under the calendar cursor. It falls below 0 or past the month's end when the
    * cursor sits on a blank cell or on the points box.
    */
   static int selectedDay;
   static int viewMonth;
   static int viewYear;
   /**
    * Column of the first day of the viewed month. nextMonth and previousMonth keep it in 0 to 6.
    */
   static int firstWeekdayOffset;
   /**
    * Index of the calendar's last row. On the calendar screen that row holds the points box from
    * column 3 on.
    */
   static int weeksInMonth;
   /**
    * Date of the daily puzzle last started; lastYearOffset is counted from the base year that the
    * save format uses.
    */
   static int lastDay;
   static int lastMonth;
   static int lastYearOffset;
   /**
    * One entry per day of the viewed month: the low 12 bits are the puzzle seed and the bits above
    * are the level.
    */
   static int[] dayPuzzles = new int[31];
   /**
    * Entries 0 to 30 are the current month and 31 to 61 the previous one. Each holds a score or
    * one of the two marker values described above recordDailyScore.
    */
   static int[] dayStates = new int[62];
   /**
    * Sum of the scored days in the half of dayStates last totalled by recalcTotals.
    */
   static int pointTotal = 0;
   static int cursorCol;
   static int cursorRow;
   /**
    * gridTop, gridHeight, gridLeft and cellWidth record the layout of the grid that was last drawn
    * by drawAwards or drawCalendarMonth.
    */
   static int gridTop;
   static int gridHeight;
   static int gridLeft;
   static int cellWidth;
   /**
    * Day and month last stored as played; when they match today, computeDate sets todayEvent to 0
    * instead of looking up an event.
    */
   static int lastPlayedDay;
   static int lastPlayedMonth;
   /**
    * 0 until drawStats has measured the results block, then the y at which the block starts.
    */
   static int statsY;
   /**
    * 0 to 2 selects one statistics category; 3 combines all three.
    */
   private static int categoryIndex = 0;
   static final int[] daysPerMonth = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
   /**
    * Vertical offset of the about text. A positive value centres short text, a negative one
    * scrolls long text up.
    */
   private static int scrollOffset;
   /**
    * 0 means no popup, 1 a popup is shown or sliding in, and 2 a popup is sliding out.
    */
   public static int transitionState;
   /**
    * Text id of the current popup, which finishPrompt switches on; showHint sets -1.
    */
   private static int lastPromptId;
   /**
    * Frame of sprite 38 drawn at the top of the popup.
    */
   private static int promptStyle;
   /**
    * Marks a yes/no prompt. Reaching the end and pressing select calls finishPrompt(true), and
    * back calls finishPrompt(false).
    */
   private static boolean autoAdvance;
   /**
    * 90 percent of the screen width; the popup box and the menu slide offsets are measured against
    * it.
    */
   static int contentWidth;
   /**
    * Popup slide offset in 10-bit fixed point: 0 is fully shown and contentWidth << 10 is fully
    * off to the left.
    */
   static int scrollAnim;
   static int popupLeftKey;
   static int popupRightKey;
   /**
    * Popup text scroll in pixels, and the target that updatePopup eases it toward.
    */
   static int scrollIndex;
   static int scrollGoal;
   private static int promptWidth;
   private static int langCursor;
   private static boolean[] langEnabled;
   private static int langEnabledCount;
   public static boolean englishVariant = false;
   /**
    * Set together with SudokuGame.running = false when the player leaves for the buy link.
    */
   static String exitUrl;
   private static int contentHeight;
   private static int headerHeight;
   private static int listHeight;
   private static int visibleRows;
   private static int scrollBarX;
   private static int edgeInset;
   private static int pageSize;
   static int bottomBarHeight;
   static int pageWidth;
   /**
    * Time at which startScreen last ran; the splash, about, loading and map screens time their
    * waits from it.
    */
   static long lastTickMs;
   /**
    * Time at which the about text reached its end; 0 until then.
    */
   static long holdStartMs;
   private static int aboutScroll;
   /**
    * Bit n is set when mode n has a saved puzzle.
    */
   static int savedPuzzles;
   static boolean musicOn;
   static boolean sfxOn;
   static boolean vibrateOn;
   static int extraFlag;
   /**
    * Settings copied when the options menu opens, so leaving it saves only if something changed.
    */
   static boolean savedMusic;
   static boolean savedSfx;
   static boolean savedVibrate;
   public static int pendingChoice = -1;
   /**
    * Next entry of the active loading queue; both progress bars also read it.
    */
   public static short queueIndex;
   /**
    * Frames during which a pressed arrow is shown highlighted. updateFrame counts them down and
    * render clears them.
    */
   private static int arrowUpTimer;
   private static int arrowDownTimer;
   private static int arrowLeftTimer;
   private static int arrowRightTimer;
   /**
    * For each ring of the map, one byte per node holding its level 0 to 2. A value of 3 or more
    * closes the node: addMoveCell and the spinning marker skip it.
    */
   private static byte[][] gridCells;
   /**
    * Map nodes as x, y pairs: ring 0 is the centre, ring 1 has four nodes, rings 2 and 3 have
    * eight. The x values are offsets from the screen's centre column. The y values are shifted so
    * that the centre node lands at half height. openMap rescales them once for small or large
    * screens.
    */
   static int[][] mapCoords = {{-1, 162}, {24, 136, 24, 189, -24, 189, -24, 136},
         {-1, 88, 48, 111, 66, 162, 48, 214, -1, 235, -48, 214, -66, 162, -48, 111},
         {47, 60, 100, 111, 100, 214, 47, 265, -48, 265, -100, 211, -100, 111, -48, 60}};
   static boolean coordsScaled = false;
   /**
    * Indexed by resource id; null means not loaded or freed.
    */
   public static ResourceLoader[] sprites = new ResourceLoader[87];
   /**
    * Resources that stepLoading loads before a game starts.
    */
   private static final short[] gameQueue = {3, 20};
   /**
    * Entries of 83 load the next font. Entries 4 and 21 are shifted by seasonIndex; every other
    * entry is a sprite id.
    */
   private static final short[] startupQueue = {25, 10, 34, 35, 4, 21, 8, 83, 83, 83, 32, 39, 37, 38, 36, 33, 1, 40, 80, 81, 82};
   /**
    * Queue that stepLoading walks; startGameLoading points it at gameQueue.
    */
   static short[] queue;
   public static BitmapFont[] fonts = new BitmapFont[4];
   /**
    * Line height of font 0; most layout values are derived from it.
    */
   public static int lineHeight;
   /**
    * Current screen; it selects the handler in updateFrame and the drawing in render.
    */
   static int screenId;
   static int cursorIndex;
   static int scrollTop;
   /**
    * Slide of the highlighted menu row in 10-bit fixed point. It is reset to 0 when the cursor
    * moves and eases a quarter of the way to scrollEndPx each drawn frame.
    */
   static int scrollPixel;
   /**
    * Set by startScreen to screenWidth << 5, so its whole-pixel part is a thirty-second of the
    * width.
    */
   static int scrollEndPx;
   /**
    * Text ids of the current menu rows; null when the screen shows no menu.
    */
   static int[] menuItems;
   private static int menuTop;
   private static int menuBodyY;
   private static int softKeyBarHeight;
   static int titleBottom;
   private static int headerBarHeight;
   public static int lineCount;
   /**
    * First text line shown on a paged text screen; it moves by whole pages.
    */
   public static int topLine;
   /**
    * Pixel scroll that updateTextScroll eases toward topLine times the line height.
    */
   public static int scrollFrac;
   static int selectionAnim;
   private static boolean showingOutro;
   /**
    * Set by requestOverlay while the outro is showing; it stops updateFrame from running any
    * screen handler.
    */
   static boolean frozen = false;
   /**
    * While set, updateFrame only waits for select in handleOverlay, and render draws the overlay
    * text instead of the screen.
    */
   public static boolean overlayOpen = false;
   /**
    * Height of highlight sprite 9, used as the menu row height.
    */
   private static int rowHeight;
   /**
    * Current map ring and node.
    */
   static int gridRegion;
   static int gridCell;
   /**
    * Map difficulty 0 to 3, and the highest difficulty reached so far.
    */
   static byte difficulty;
   static byte maxDifficulty;
   private static int prevRegion;
   private static int prevCell;
   /**
    * The spinning marker moves stepSpeed / 1024 nodes per frame; stepAccum is its position in
    * 10-bit fixed point.
    */
   private static int stepSpeed;
   private static int stepAccum;
   private static int frameCounter;
   /**
    * Number of valid entries in moveTargets. At most six moves exist (from a ring-2 node),
    * matching the array size.
    */
   private static int moveCount;
   public static int[][] moveTargets = new int[6][2];
   /**
    * Map phase: 0 marker spinning, 1 slowing down, 2 waiting for a move key, 3 short delay before
    * a puzzle, 4 journey over, 5 start loading, 6 no journey started.
    */
   static int gameStage;
   /**
    * Minutes on the current journey, saved in two bytes; finishing in under 360 earns award 9.
    */
   static int journeyMinutes;
   static boolean gameFinished;
   /**
    * Help topic row to return to after reading a topic.
    */
   private static int pendingChoiceRow;
   static boolean inPuzzle = false;
   /**
    * Set for help topic 6; backing out then resumes the game directly.
    */
   private static boolean resumeAfterHelp;
   /**
    * Baseline y of the soft-key labels, computed by layoutMenu.
    */
   public static int softKeyY;
   static int leftSoftKeyText;
   static int rightSoftKeyText;
   /**
    * Text id of the screen title, or -1 for none.
    */
   public static int titleId;
   public static boolean needsRedraw = true;
   public static boolean needsBgRedraw = true;
   public static boolean needsScrollRedraw = true;
   public static boolean showScrollBar = true;
   /**
    * Stats rows that fit between the title and the bottom bar, recomputed while drawing.
    */
   private static int fittingRows;
   /**
    * -1 after startScreen. handleMenuScroll computes the scroll-bar metrics once sprite 81 is
    * present.
    */
   private static int ticksStart;
   private static int barWidth;
   /**
    * Text encoded by layoutText for the font it was laid out with; the popup and text pages draw
    * from it.
    */
   protected static byte[] textPack;

   /**
    * Sets up layout and per-run arrays. sprites[9] must already be loaded, since layoutMenu reads
    * its height. gridCells gets one byte per coordinate pair, so the rings have 1, 4, 8 and 8
    * nodes.
    */
   public static void init() {
      layoutMenu(true);
      pendingAwards = 0;
      for (int i = 0; i < 12; i++) {
         snowflakes[i] = new int[6];
      }
      computeDate();
      logoSprite = 26;
      transitionState = 0;
      pageWidth = Engine.screenWidth - 4;
      int count = mapCoords.length;
      gridCells = new byte[count][];
      for (int i = 0; i < count; i++) {
         gridCells[i] = new byte[mapCoords[i].length >> 1];
      }
      for (int i = 0; i < statsTable.length; i++) {
         statsTable[i] = new int[10];
      }
   }

   /**
    * Derives the menu layout. The initial pass uses fallbacks, because most sprites are not loaded
    * yet. stepStartupLoading calls it again with false once they are, and that pass also measures
    * the header. A resource status of -2 is treated as absent throughout this class.
    */
   private static void layoutMenu(boolean initial) {
      leftIconIndex = 4 + seasonIndex;
      rightIconIndex = 21 + seasonIndex;
      if (Engine.screenHeight < 140) {
         itemGap = 1;
         marginX = 2;
         marginY = 0;
         itemPadding = 2;
      }
      if (sprites[leftIconIndex] != null) {
         bottomBarHeight = sprites[leftIconIndex].height();
      } else {
         bottomBarHeight = lineHeight + 2;
      }
      edgeInset = Engine.screenWidth >> 4;
      // On the initial call contentHeight and headerHeight keep whatever values they already hold.
      if (!initial) {
         contentHeight = Engine.screenHeight - sprites[39].height();
         if (Engine.resourceStatus(logoSprite) != -2) {
            headerHeight = sprites[logoSprite].frameHeight(0) + itemPadding;
            if (Engine.resourceStatus(25) != -2) {
               headerHeight += sprites[25].frameHeight(0);
            }
         } else {
            headerHeight = 0;
         }
         contentHeight -= headerHeight;
      }
      visibleRows = 0;
      scrollBarX = Engine.screenWidth - (edgeInset >> 1);
      contentWidth = Engine.screenWidth * 90 / 100;
      rowHeight = sprites[9].height();
      // Counts the rows of rowHeight, 4 pixels apart, that fit, up to four. Example: contentHeight
      // 200 and rowHeight 30 leave 170, 136, 102 and 68 after each row, so visibleRows becomes 4.
      for (int space = contentHeight; space > 1 && visibleRows < 4; space -= 4) {
         if ((space -= rowHeight) > 1) {
            visibleRows++;
         }
      }
      titleBottom = marginY + lineHeight;
      // Centres the visibleRows block (rows plus 3-pixel... gaps of 4) below the header. Example:
      // contentHeight 200, four rows of 30 make a 132-pixel block, so menuTop = 34 + headerHeight.
      menuTop = (contentHeight - (visibleRows * (rowHeight + 4) - 4) >> 1) + headerHeight;
      menuBodyY = titleBottom + itemGap * 3;
      if (Engine.resourceStatus(leftIconIndex) != -2 && !initial) {
         softKeyBarHeight = sprites[leftIconIndex].height();
      } else {
         softKeyBarHeight = bottomBarHeight;
      }
      listHeight = Engine.screenHeight - titleBottom - itemGap - softKeyBarHeight;
      pageWidth = Engine.screenWidth - edgeInset - 4;
      // Lines of lineHeight per text page; handleScrollInput moves topLine by this many.
      pageSize = listHeight / lineHeight;
      // Centres a text line inside the soft-key bar, then moves it down by itemGap.
      softKeyY = Engine.screenHeight - softKeyBarHeight + (softKeyBarHeight - lineHeight >> 1) + itemGap;
      if (Engine.resourceStatus(32) != -2 && !initial) {
         headerBarHeight = sprites[32].height();
      } else {
         headerBarHeight = lineHeight + 4;
      }
   }

   /**
    * Paints the splash once per screen; bgDrawn stops it being repainted. sprites[0] is dropped
    * right after drawing, so setOutroShowing reloads it. On the outro, notice lines are added, and
    * with extras in the full version so are the link title and exit labels in the bottom corners.
    */
   private static void drawSplash(Graphics g) {
      if (!bgDrawn) {
         g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
         g.setColor(0xffffff);
         g.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
         sprites[0].draw(g, SudokuGame.halfWidth, SudokuGame.halfHeight, Graphics.HCENTER | Graphics.VCENTER);
         sprites[0] = null;
         Engine.flush();
         if (showingOutro) {
            fonts[3].drawString(g, "(c) 2009 examplestudio", SudokuGame.halfWidth, marginY, Graphics.HCENTER);
            fonts[3].drawString(g, "www.examplestudio.example", SudokuGame.halfWidth, Engine.screenHeight - (lineHeight << 1), Graphics.HCENTER | Graphics.BOTTOM);
            if (SudokuGame.hasExtras && SudokuGame.fullVersion) {
               fonts[3].drawString(g, SudokuGame.linkTitle.toLowerCase(), 1, Engine.screenHeight - 1, Graphics.BOTTOM);
               fonts[3].drawString(g, Engine.text(21).toLowerCase(), Engine.screenWidth - 1, Engine.screenHeight - 1, Graphics.RIGHT | Graphics.BOTTOM);
            }
         }
         bgDrawn = true;
      }
   }

   /**
    * Switches to the splash screen. For the outro it first frees sprites 1 to 81 and the audio,
    * leaving memory for the final picture. Otherwise sprite 9 is reloaded for the menus that
    * follow. Sprite 0 is loaded in both cases, because drawSplash draws it.
    */
   public static void setOutroShowing(boolean show) {
      showingOutro = show;
      startScreen(100, -1, -1, -1);
      if (show) {
         for (int i = 1; i < 82; i++) {
            sprites[i] = null;
         }
         SudokuGame.releaseAudio();
         Engine.flush();
      } else {
         SudokuGame.frameCounter = 0;
         ensureSprite(9);
      }
      ensureSprite(0);
   }

   /**
    * Opens the main menu with the cursor on selectedItem, or on row 0 when that item is absent.
    * The list is built in a fixed order: the size computed first must equal the number of items
    * appended below (7 in the lite version, 10 in the full one, plus the bonus and link rows).
    */
   static void openGameMenu(int selectedItem) {
      int n = 0;
      SudokuGame.phase = 2;
      inPuzzle = false;
      // The link label is looked up once; later calls keep the first text.
      if (SudokuGame.linkTitle == null) {
         SudokuGame.linkTitle = Engine.text(SudokuGame.fullVersion ? 17 : 35);
      }
      startScreen(1, 26, -1, 19);
      int size;
      if (SudokuGame.fullVersion) {
         size = 10;
      } else {
         size = 7;
      }
      if (SudokuGame.bonusUnlocked && SudokuGame.fullVersion) {
         size++;
      }
      if (SudokuGame.hasLink) {
         size++;
      }
      menuItems = new int[size];
      menuItems[n++] = 183;
      if (SudokuGame.fullVersion) {
         menuItems[n++] = 44;
         menuItems[n++] = 45;
         if (SudokuGame.bonusUnlocked) {
            menuItems[n++] = 46;
         }
      }
      menuItems[n++] = 113;
      menuItems[n++] = 210;
      if (SudokuGame.fullVersion) {
         menuItems[n++] = 47;
      }
      menuItems[n++] = 9;
      menuItems[n++] = 3;
      menuItems[n++] = 4;
      if (SudokuGame.hasLink) {
         menuItems[n++] = 17;
      }
      menuItems[n] = 21;
      cursorIndex = findMenuIndex(selectedItem);
      // Tries to centre the cursor row. A start that would run past the end of a list that fills
      // the view is reset to 0.
      scrollTop = cursorIndex - (visibleRows >> 1);
      if (scrollTop + visibleRows > size && size >= visibleRows) {
         scrollTop = 0;
      }
      SudokuGame.screenState = 1;
   }

   /**
    * The cursor starts on the second option.
    */
   private static void openExitConfirm() {
      startScreen(5, 26, 25, 24);
      menuItems = new int[]{12, 13};
      cursorIndex = 1;
   }

   /**
    * A single row whose text changes as left and right cycle the category; 3 shows text 174, the
    * others 51 + category.
    */
   private static void openCategoryMenu() {
      startScreen(12, -1, 25, 47);
      menuItems = new int[]{categoryIndex == 3 ? 174 : 51 + categoryIndex};
   }

   /**
    * statsY = 0 makes the first drawStats call measure the block before anything is drawn.
    */
   static void openResultsScreen() {
      SudokuGame.playMusic(0);
      topLine = 0;
      inPuzzle = false;
      statsY = 0;
      startScreen(6, 30, -1, SudokuGame.level + 51);
   }

   // The first call only measures the block so that it can be centred.
   private static void drawStats(Graphics g) {
      int x = SudokuGame.mode == 3 ? 12 : SudokuGame.halfWidth;
      int y = statsY;
      // A second call finds statsY set and draws.
      boolean measured = statsY != 0;
      int anchor = SudokuGame.mode == 3 ? 0 : Graphics.HCENTER;
      int lineH = fonts[3].getHeight();
      if (measured) {
         drawText(g, Engine.text(244), SudokuGame.halfWidth, y, Graphics.HCENTER, 0);
      }
      // Each stat takes two lines of font 3. In mode 3 labels are left-aligned at x = 12 and
      // values right-aligned at the mirrored x.
      y += lineH << 1;
      if (measured) {
         drawText(g, Engine.text(169) + ": " + SudokuGame.elapsedMinutes + ":" + (SudokuGame.elapsedSeconds < 10 ? "0" : "") + SudokuGame.elapsedSeconds, x, y, anchor, 3);
      }
      if (SudokuGame.mode == 3 && measured) {
         drawText(g, String.valueOf(SudokuGame.timePoints), Engine.screenWidth - x, y, Graphics.RIGHT, 3);
      }
      y += lineH << 1;
      if (measured) {
         drawText(g, Engine.text(168) + ": " + SudokuGame.percent + "%", x, y, anchor, 3);
      }
      if (SudokuGame.mode == 3) {
         if (measured) {
            drawText(g, String.valueOf(SudokuGame.percentPoints), Engine.screenWidth - x, y, Graphics.RIGHT, 3);
         }
         y += lineH << 1;
         if (SudokuGame.dailyBonus) {
            if (measured) {
               drawText(g, Engine.text(245), x, y, 0, 3);
               drawText(g, String.valueOf(1000), Engine.screenWidth - x, y, Graphics.RIGHT, 3);
            }
            y += lineH << 1;
         }
         if (measured) {
            drawText(g, Engine.text(180), x, y, 0, 3);
            drawText(g, String.valueOf(SudokuGame.dayScore), Engine.screenWidth - x, y, Graphics.RIGHT, 3);
         }
      }
      if (!measured) {
         // Centres the measured block. Example: screen 320 high, y ends at 150 and lineH is 15, so
         // statsY = (320 - 165) / 2 = 77.
         statsY = Engine.screenHeight - (y + lineH) >> 1;
      }
   }

   /**
    * Help topic list; the selected row is restored when returning from a topic.
    */
   private static void openHelpTopics(int selected) {
      startScreen(15, 26, 25, 3);
      menuItems = new int[]{51, 52, 53, 144, 143};
      cursorIndex = selected;
   }

   /**
    * Yes/no prompt; finishPrompt answers yes by leaving for the buy link.
    */
   private static void openLinkPrompt() {
      openPrompt(18);
   }

   /**
    * Lays out the help page for a topic. Topics 0 to 2 put a title line above the body. Topic 3 is
    * built from several texts, with optional bonus and link parts. Topics 5 and 6 share their
    * text, but 6 makes back resume the game. Any other topic lays out an empty page.
    */
   static void openHelpText(int topic) {
      startScreen(2, -1, 25, 3);
      topLine = 0;
      resumeAfterHelp = false;
      String text = "";
      switch (topic) {
         case 0:
            text = Engine.text(51).toUpperCase() + "\n" + Engine.text(136);
            break;
         case 1:
            text = Engine.text(52).toUpperCase() + "\n" + Engine.text(137);
            break;
         case 2:
            text = Engine.text(53).toUpperCase() + "\n" + Engine.text(138);
            break;
         case 3: {
            String body = Engine.text(141);
            if (SudokuGame.bonusUnlocked) {
               body = body + Engine.text(177);
            }
            body = body + Engine.text(65);
            body = body + Engine.text(178);
            if (SudokuGame.hasLink) {
               body = body + "\n\n- " + SudokuGame.linkTitle + " -" + Engine.text(SudokuGame.fullVersion ? 145 : 249);
            }
            text = body + Engine.text(179);
            break;
         }
         case 4:
            text = Engine.text(139) + "\n\n" + Engine.text(140);
            break;
         case 5:
            text = Engine.text(143) + "\n\n" + Engine.text(140);
            break;
         case 6:
            resumeAfterHelp = true;
            text = Engine.text(143) + "\n\n" + Engine.text(140);
            break;
         default:
            break;
      }
      layoutText(text, pageWidth, 0);
   }

   /**
    * Purchase text, laid out in font 2.
    */
   private static void openBuyScreen() {
      startScreen(11, 37, 21, 35);
      topLine = 0;
      layoutText(Engine.text(39) + Engine.text(36), pageWidth, 2);
   }

   /**
    * Screen 103 is a blank menu screen under prompt 38. finishPrompt turns the answer into music
    * on or off, then opens the main menu.
    */
   private static void openSoundPrompt() {
      startScreen(103, -1, -1, -1);
      openPrompt(38);
   }

   /**
    * Yes/no prompt with keys 12 and 13. autoAdvance is set after showTextId, because showText
    * clears it.
    */
   private static void openPrompt(int textId) {
      showTextId(textId, 12, 13, 2);
      autoAdvance = true;
   }

   /**
    * Records the text id, which finishPrompt switches on.
    */
   private static void showTextId(int textId, int leftKey, int rightKey, int style) {
      lastPromptId = textId;
      showText(Engine.text(textId), leftKey, rightKey, style);
   }

   /**
    * Starts a popup. The opening sound plays only when no popup is already up. Text wraps to the
    * box width minus one side tile. A text longer than six lines starts with only key 30;
    * updatePopup brings back the yes/no keys once the last page is reached.
    */
   private static void showText(String text, int leftKey, int rightKey, int style) {
      if (transitionState == 0) {
         Engine.playSound(18);
      }
      promptWidth = contentWidth - sprites[10].frameWidth(1);
      layoutText(text, promptWidth, 0);
      transitionState = 1;
      topLine = 0;
      scrollIndex = 0;
      scrollGoal = 0;
      autoAdvance = false;
      promptStyle = style;
      if (lineCount > 6) {
         popupLeftKey = 30;
         popupRightKey = -1;
      } else {
         popupLeftKey = leftKey;
         popupRightKey = rightKey;
      }
      needsRedraw = true;
   }

   /**
    * Draws the popup box from tiles of sprite 10: frames 0/1 are the top, 2/3 the middle and 4/5
    * the bottom, with the odd frame in the last column. The box is lineHeight times (lines + 1)
    * high, rounded up to whole tiles. Everything is shifted left by the slide offset while the
    * popup moves.
    */
   public static void drawPopup(Graphics g) {
      int startX = 0;
      int tile = sprites[10].frameWidth(0);
      int columns = contentWidth / tile;
      int lines = lineCount <= 6 ? lineCount : 6;
      int boxHeight = lineHeight * (lines + 1);
      int rows = boxHeight / tile;
      if (boxHeight % tile != 0) {
         rows++;
      }
      // When contentWidth is not a whole number of tiles, an extra column starts off-screen to the
      // left. Example: contentWidth 216 with 16-pixel tiles gives 13 columns and a remainder of 8,
      // so startX = -8 and 14 columns are drawn.
      if (contentWidth % tile != 0) {
         startX = -(tile - contentWidth % tile);
         columns++;
      }
      int top = Engine.screenHeight - boxHeight >> 1;
      int slide = scrollAnim >> 10;
      int x = startX - slide;
      for (; columns > 0; columns--) {
         int last = columns == 1 ? 1 : 0;
         int y = top;
         sprites[10].drawFrame(g, x, top, last, 0);
         for (int i = 0; i < rows - 2; i++) {
            y += tile;
            sprites[10].drawFrame(g, x, y, 2 + last, 0);
         }
         sprites[10].drawFrame(g, x, y + tile, 4 + last, 0);
         x += tile;
      }
      // Scroll arrows appear only for texts longer than six lines: up once scrolled, down until
      // the last pixel row is reached.
      int maxScroll = (lineCount - 6) * lineHeight;
      if (maxScroll > 0) {
         int arrowWidth = sprites[8].partWidth(0);
         if (scrollIndex > 0 && !paused) {
            sprites[8].drawFrame(g, contentWidth - arrowWidth - slide, top + boxHeight - tile - 1, 0, 0);
         }
         if (scrollIndex < maxScroll - 1) {
            sprites[8].drawFrame(g, contentWidth - arrowWidth - slide, top + boxHeight - tile + 1, 2, 0);
         }
      }
      applyClip(g);
      if (Engine.resourceStatus(38) != -2) {
         sprites[38].drawFrame(g, (contentWidth >> 1) - slide, top, promptStyle, 0);
      }
      // Centres the visible lines inside the tiled box, then draws a six-line window of textPack
      // starting at scrollIndex.
      int textY = top + (tile * rows - lines * lineHeight >> 1);
      fonts[0].drawPaged(g, textPack, (contentWidth - (sprites[10].frameWidth(1) - 6) >> 1) - slide, textY, selectionAnim, 6 * lineHeight, scrollIndex, Graphics.HCENTER);
   }

   /**
    * Each row's text id shows the current state (10/11 music, 148/149 vibration). The settings are
    * copied so handleOptions can save only on change.
    */
   private static void openOptionsMenu() {
      startScreen(3, 26, 25, 9);
      menuItems = new int[3];
      menuItems[0] = musicOn ? 10 : 11;
      menuItems[1] = vibrateOn ? 148 : 149;
      menuItems[2] = 160;
      savedMusic = musicOn;
      savedSfx = sfxOn;
      savedVibrate = vibrateOn;
   }

   /**
    * One logic tick. The language picker, then the overlay, take over the whole tick. Otherwise,
    * unless frozen, the popup is updated before the screen handler. Menu scrolling runs only with
    * no popup in state 1, and not on the lite mode-select screen. frameCounter advances every
    * tick.
    */
   public static void updateFrame() {
      if (screenId == 102) {
         handleLanguagePick();
      } else if (overlayOpen && screenId != 100) {
         handleOverlay();
      } else if (!frozen) {
         if (arrowUpTimer > 0) {
            arrowUpTimer--;
         }
         if (arrowDownTimer > 0) {
            arrowDownTimer--;
         }
         if (arrowLeftTimer > 0) {
            arrowLeftTimer--;
         }
         if (arrowRightTimer > 0) {
            arrowRightTimer--;
         }
         updatePopup();
         switch (screenId) {
            case 1:
               handleMainMenu();
               break;
            case 2:
               handleHelpText();
               break;
            case 3:
               handleOptions();
               break;
            case 4:
               handleAbout();
               break;
            case 5:
               handleExitConfirm();
               break;
            case 6:
               if (isSelectPressed()) {
                  returnTo(-1, -1);
               }
               break;
            case 9:
               stepLoading();
               break;
            case 10:
               handlePauseMenu();
               break;
            case 11:
               handleBuyScreen();
               break;
            case 12:
               handleStatsCategory();
               break;
            case 13:
               handleResumeChoice();
               break;
            case 15:
               handleHelpTopics();
               break;
            case 16:
               handleModeSelect();
               break;
            case 17:
               updateMapGame();
               break;
            case 18:
               handleCalendar();
               break;
            case 19:
               handleBonusMenu();
               break;
            case 20:
               handleTutorialLevel();
               break;
            case 21:
               handlePuzzleType();
               break;
            case 22:
               handleAwards();
               break;
            case 23:
               handleMapDifficulty();
               break;
            case 100:
               handleSplash();
               break;
            case 101:
               stepStartupLoading();
               break;
            default:
               break;
         }
         if (menuItems != null && transitionState != 1 && (SudokuGame.fullVersion || screenId != 16)) {
            handleMenuScroll();
         }
      }
      frameCounter++;
      if (showScrollBar && !paused && !overlayOpen) {
         handleScrollInput();
      }
   }

   /**
    * Rows are difficulties 0 to maxDifficulty, so the cursor index is the difficulty itself.
    */
   private static void handleMapDifficulty() {
      if (wasBackPressed(true)) {
         openGameMenu(45);
         return;
      }
      if (isSelectPressed()) {
         difficulty = (byte) cursorIndex;
         openMap(true);
      }
   }

   /**
    * Browses a 4 by 4 award grid with wrap-around in both directions. Each move restarts the
    * description marquee. Example: cursor 2 and UP gives -2, which wraps to 14. RIGHT from 7 gives
    * 8, which is a multiple of four, so it wraps to 4. While a new award is shown, select leaves
    * and particles keep spawning.
    */
   private static void handleAwards() {
      boolean leave;
      if (menuMode == 0) {
         leave = wasBackPressed(true);
      } else {
         leave = isSelectPressed();
      }
      if (leave) {
         returnTo(returnScreen, returnItem);
         return;
      }
      if (menuMode == 0) {
         if (SudokuGame.pressedKey(Canvas.UP)) {
            cursorIndex -= 4;
            if (cursorIndex < 0) {
               cursorIndex += 16;
            }
            scrollPos = Engine.screenWidth;
            return;
         }
         if (SudokuGame.pressedKey(Canvas.DOWN)) {
            cursorIndex += 4;
            if (cursorIndex >= 16) {
               cursorIndex -= 16;
            }
            scrollPos = Engine.screenWidth;
            return;
         }
         if (SudokuGame.pressedKey(Canvas.LEFT)) {
            if (cursorIndex % 4 == 0) {
               cursorIndex += 3;
            } else {
               cursorIndex--;
            }
            scrollPos = Engine.screenWidth;
            return;
         }
         if (SudokuGame.pressedKey(Canvas.RIGHT)) {
            cursorIndex++;
            if (cursorIndex % 4 == 0) {
               cursorIndex -= 4;
            }
            scrollPos = Engine.screenWidth;
         }
      } else {
         spawnCount = 100;
         advanceSnow();
      }
   }

   // Particle fields: x, y, dx, dy (10-bit fixed point), frame (-1 when free), spin.
   static void advanceSnow() {
      // Half a particle frame's width; particles may drift this far past an edge before they are
      // freed.
      int half = sprites[37].partWidth(0) >> 1;
      for (int i = 0; i < 12; i++) {
         int[] flake = snowflakes[i];
         if (flake[4] >= 0) {
            flake[0] += flake[2];
            flake[1] += flake[3];
            // Gravity: about a third of a pixel per frame is added to the downward speed.
            flake[3] += 341;
            // The frame rotates by the horizontal speed and wraps in 0 to 8191, which is eight
            // frames of 1024.
            flake[4] -= flake[2];
            if (flake[4] < 0) {
               flake[4] += 8192;
            } else if (flake[4] >= 8192) {
               flake[4] -= 8192;
            }
            int x = flake[0] >> 10;
            if (flake[1] >> 10 <= Engine.screenHeight + half && x >= -half && x <= Engine.screenWidth + half) {
               // Falling speed is capped at 16 pixels per frame.
               if (flake[3] > 16384) {
                  flake[3] = 16384;
               }
            } else {
               flake[4] = -1;
            }
         } else if (spawnCount > 0) {
            refillSnowflake(flake, false);
         }
      }
      if (spawnCooldown > 0) {
         spawnCooldown--;
      }
   }

   /**
    * Draws each live particle with the frame taken from the integer part of field 4.
    */
   static void drawSnowflakes(Graphics g) {
      for (int i = 0; i < 12; i++) {
         int[] flake = snowflakes[i];
         if (flake[4] >= 0) {
            int x = flake[0] >> 10;
            int y = flake[1] >> 10;
            sprites[37].drawFrame(g, x, y, flake[4] >> 10, 0);
         }
      }
   }

   /**
    * Animates the popup and handles its keys. In state 2 scrollAnim closes half the gap to
    * contentWidth << 10 each frame and the popup ends within a pixel of it: for contentWidth 200
    * it goes 0, 102400, 153600 and so on. In state 1 scrollAnim halves toward 0, which slides the
    * box in.
    */
   public static void updatePopup() {
      if (transitionState != 0) {
         if (transitionState == 2) {
            scrollAnim += (contentWidth << 10) - scrollAnim >> 1;
            if (scrollAnim >> 10 >= contentWidth - 1) {
               transitionState = 0;
               needsRedraw = true;
            }
         } else {
            scrollAnim >>= 1;
            // Prompt 181 takes no input here.
            if (lastPromptId == 181) {
               return;
            }
            // Catches up with a page jump: half the remaining gap each frame, at most 16 pixels,
            // snapping when under 2 pixels remain. Keys are ignored until it arrives.
            if (scrollGoal > scrollIndex) {
               int step = scrollGoal - scrollIndex >> 1;
               if (step > 16) {
                  step = 16;
               }
               scrollIndex += step;
               if (scrollGoal - scrollIndex < 2) {
                  scrollIndex = scrollGoal;
               }
               return;
            }
            int maxScroll = (lineCount - 6) * lineHeight;
            if (maxScroll > 0) {
               // Held up or down scrolls 2 pixels per frame, clamped to 0 and maxScroll - 1.
               if (Engine.isKeyDown(Canvas.DOWN)) {
                  scrollIndex += 2;
                  if (scrollIndex >= maxScroll) {
                     scrollIndex = maxScroll - 1;
                  }
                  topLine = scrollIndex / lineHeight;
               } else if (Engine.isKeyDown(Canvas.UP)) {
                  scrollIndex -= 2;
                  if (scrollIndex < 0) {
                     scrollIndex = 0;
                  }
                  scrollGoal = scrollIndex;
                  topLine = scrollIndex / lineHeight;
               }
            }
            if (isSelectPressed()) {
               // Select before the end moves the goal one page of six lines on. When that reaches
               // the end of a yes/no prompt, the soft keys switch to yes and no.
               if (scrollIndex < maxScroll) {
                  scrollGoal = scrollIndex + 6 * lineHeight;
                  if (scrollGoal > maxScroll) {
                     scrollGoal = maxScroll;
                     if (autoAdvance) {
                        needsRedraw = true;
                        popupLeftKey = 12;
                        popupRightKey = 13;
                     }
                  }
                  Engine.playSound(17);
                  return;
               }
               if (autoAdvance) {
                  finishPrompt(true);
                  return;
               }
               // A hint at its end closes, and when not in the menu phase the game script
               // continues.
               Engine.playSound(18);
               transitionState = 2;
               Engine.clearInput();
               if (SudokuGame.phase != 2) {
                  SudokuGame.runScript();
               }
            } else if (autoAdvance && isBackKey()) {
               finishPrompt(false);
            }
         }
      }
   }

   /**
    * Loads one queue entry per frame so the loading screen and progress bar keep redrawing, then
    * starts the game. Nothing happens while the overlay is open.
    */
   private static void stepLoading() {
      if (!overlayOpen) {
         if (queueIndex < queue.length) {
            ensureSprite(queue[queueIndex]);
            queueIndex++;
            return;
         }
         SudokuGame.startNewGame();
      }
   }

   /**
    * Confirm leaves the application for the buy link; back goes to the outro.
    */
   private static void handleBuyScreen() {
      if (isConfirmKey()) {
         SudokuGame.running = false;
         exitUrl = SudokuGame.buyUrl;
         return;
      }
      if (wasBackPressed(true)) {
         setOutroShowing(true);
         return;
      }
      updateTextScroll();
   }

   /**
    * Left and right cycle the category 0 to 3 with wrap-around and swap the single row's text to
    * match.
    */
   private static void handleStatsCategory() {
      if (wasBackPressed(true)) {
         openGameMenu(47);
         return;
      }
      if (isLeftPressed()) {
         arrowLeftTimer = 5;
         arrowRightTimer = 0;
         categoryIndex--;
         if (categoryIndex < 0) {
            categoryIndex = 3;
         }
         menuItems[0] = categoryIndex == 3 ? 174 : 51 + categoryIndex;
         return;
      }
      if (isRightPressed()) {
         arrowRightTimer = 5;
         arrowLeftTimer = 0;
         categoryIndex++;
         if (categoryIndex > 3) {
            categoryIndex = 0;
         }
         menuItems[0] = categoryIndex == 3 ? 174 : 51 + categoryIndex;
      }
   }

   /**
    * Back resumes the game for topic 6, returns to the pause menu when opened from a puzzle, and
    * otherwise returns to the topic list on the row last read.
    */
   private static void handleHelpText() {
      if (wasBackPressed(true)) {
         if (resumeAfterHelp) {
            SudokuGame.resumeGame();
            return;
         }
         if (inPuzzle) {
            openPauseMenu(3);
            return;
         }
         openHelpTopics(pendingChoiceRow);
         return;
      }
      updateTextScroll();
   }

   /**
    * Eases scrollFrac toward the current page: half the gap, capped at 32 pixels, snapping once
    * the step is within 1. Example: from 0 to 90 the steps are 32, 29, 14, 7, 4, 2 and then a snap
    * to 90.
    */
   private static void updateTextScroll() {
      int target = topLine * fonts[3].getHeight();
      needsScrollRedraw = target != scrollFrac;
      if (needsScrollRedraw) {
         int step = target - scrollFrac >> 1;
         if (step > 32) {
            step = 32;
         } else if (step < -32) {
            step = -32;
         }
         scrollFrac += step;
         if (step < 2 && step > -2) {
            scrollFrac = target;
         }
      }
   }

   /**
    * Runs the action of the selected main-menu row; rows are identified by their text id.
    */
   private static void handleMainMenu() {
      if (isSelectPressed()) {
         int item = menuItems[cursorIndex];
         if (item == 183) {
            openModeSelect();
            return;
         }
         // Map mode offers prompt 48 for a journey in progress; gameStage 6 means none has
         // started.
         if (item == 45) {
            SudokuGame.mode = 4;
            if (gameStage != 6) {
               openPrompt(48);
               return;
            }
            openMapDifficulty();
            return;
         }
         if (item == 47) {
            openCategoryMenu();
            return;
         }
         if (item == 46) {
            SudokuGame.mode = 5;
            openBonusMenu();
            return;
         }
         // Daily mode offers prompt 48 when a puzzle is saved, otherwise opens the calendar.
         if (item == 44) {
            SudokuGame.mode = 3;
            if (hasSavedPuzzle()) {
               SudokuGame.dailyBonus = false;
               openPrompt(48);
               return;
            }
            openCalendar();
            return;
         }
         // The return target is stored after openAwards, so leaving the award screen comes back to
         // this row.
         if (item == 210) {
            openAwards(0);
            returnScreen = 1;
            returnItem = 210;
            return;
         }
         if (item == 9) {
            openOptionsMenu();
            return;
         }
         if (item == 113) {
            startScreen(20, 26, 25, 113);
            menuItems = new int[]{51, 52, 53};
            return;
         }
         if (item == 3) {
            openHelpTopics(0);
            return;
         }
         if (item == 4) {
            openAbout();
            return;
         }
         if (item == 21) {
            openExitConfirm();
            return;
         }
         if (item == 17) {
            openLinkPrompt();
         }
      }
   }

   /**
    * Tutorial mode 6 uses the chosen row as its level; restoreMode stays off, so quitting returns
    * to this menu.
    */
   private static void handleTutorialLevel() {
      if (wasBackPressed(true)) {
         openGameMenu(113);
         return;
      }
      if (isSelectPressed()) {
         SudokuGame.restoreMode = false;
         SudokuGame.mode = 6;
         SudokuGame.level = cursorIndex;
         startGameLoading();
      }
   }

   private static void handleHelpTopics() {
      if (isSelectPressed()) {
         pendingChoiceRow = cursorIndex;
         openHelpText(cursorIndex);
         return;
      }
      if (wasBackPressed(true)) {
         openGameMenu(3);
      }
   }

   /**
    * Row 0 confirms leaving: the lite version with extras shows the purchase text first, otherwise
    * the outro starts with music off. Row 1 or back returns to the main menu.
    */
   private static void handleExitConfirm() {
      if (isSelectPressed()) {
         if (cursorIndex == 0) {
            if (!SudokuGame.fullVersion && SudokuGame.hasExtras) {
               openBuyScreen();
               return;
            }
            musicOn = false;
            setOutroShowing(true);
            return;
         }
         openGameMenu(21);
         return;
      }
      if (isBackKey() && SudokuGame.screenState == 1) {
         openGameMenu(21);
         Engine.playSound(4);
      }
   }

   /**
    * Row 0 asks prompt 154. Rows 1 and 2 need a saved puzzle and show a hint otherwise. Row 1
    * loads save slot 5 and sets bit 1 of its flags; row 2 starts practice.
    */
   private static void handleBonusMenu() {
      if (wasBackPressed(true)) {
         openGameMenu(46);
         return;
      }
      if (isSelectPressed()) {
         switch (cursorIndex) {
            case 0:
               openPrompt(154);
               return;
            case 1:
               if (hasSavedPuzzle()) {
                  loadSave(5);
                  SudokuGame.saveSlots[5][5] |= 2;
                  startGameLoading();
                  return;
               }
               showHint(Engine.text(135));
               return;
            case 2:
               if (hasSavedPuzzle()) {
                  startGameLoading();
                  SudokuGame.practiceMode = true;
                  return;
               }
               showHint(Engine.text(135));
               break;
            default:
               break;
         }
      }
   }

   /**
    * Left and right cycle the puzzle type 0 to 3, with the row's text id 58 + type. Select records
    * which day was started, marks it as started but unfinished, saves, then loads the game.
    */
   private static void handlePuzzleType() {
      if (wasBackPressed(true)) {
         openCalendar();
         return;
      }
      if (isLeftPressed()) {
         arrowLeftTimer = 5;
         switch (menuItems[cursorIndex]) {
            case 58:
               SudokuGame.puzzleType = 3;
               menuItems[cursorIndex] = 61;
               break;
            case 59:
            case 60:
            case 61:
               SudokuGame.puzzleType--;
               menuItems[cursorIndex] = 58 + SudokuGame.puzzleType;
               break;
            default:
               break;
         }
         return;
      }
      if (isRightPressed()) {
         arrowRightTimer = 5;
         switch (menuItems[cursorIndex]) {
            case 58:
            case 59:
            case 60:
               SudokuGame.puzzleType++;
               menuItems[cursorIndex] = 58 + SudokuGame.puzzleType;
               break;
            case 61:
               SudokuGame.puzzleType = 0;
               menuItems[cursorIndex] = 58;
               break;
            default:
               break;
         }
         return;
      }
      if (isSelectPressed()) {
         lastDay = selectedDay;
         lastMonth = monthNow;
         // Offset from the base year used by the save format.
         lastYearOffset = yearNow - 2009;
         recordDailyScore(17186);
         saveGame(-1);
         startGameLoading();
      }
   }

   /**
    * The mode screen has two layouts. With a saved puzzle in the full version it shows continue
    * (184 + mode) and new game (187 + mode). Otherwise it shows mode, type and help level, each
    * cycled by left and right. Nothing runs while a popup is up.
    */
   private static void handleModeSelect() {
      if (transitionState != 1) {
         if (wasBackPressed(true)) {
            openGameMenu(183);
            return;
         }
         if (isLeftPressed()) {
            arrowLeftTimer = 5;
            arrowRightTimer = 0;
            switch (menuItems[cursorIndex]) {
               case 51:
               case 184:
                  selectMode(2);
                  break;
               case 52:
               case 53:
               case 185:
               case 186:
                  selectMode(SudokuGame.mode - 1);
                  break;
               case 54:
                  SudokuGame.helpLevel = 2;
                  menuItems[2] = 56;
                  break;
               case 55:
               case 56:
                  SudokuGame.helpLevel--;
                  menuItems[2] = 54 + SudokuGame.helpLevel;
                  break;
               case 58:
                  SudokuGame.puzzleType = 3;
                  menuItems[1] = 61;
                  break;
               case 59:
               case 60:
               case 61:
                  SudokuGame.puzzleType--;
                  menuItems[1] = 58 + SudokuGame.puzzleType;
                  break;
               default:
                  break;
            }
            return;
         }
         if (isRightPressed()) {
            arrowRightTimer = 5;
            arrowLeftTimer = 0;
            switch (menuItems[cursorIndex]) {
               case 51:
               case 52:
               case 184:
               case 185:
                  selectMode(SudokuGame.mode + 1);
                  break;
               case 53:
               case 186:
                  selectMode(0);
                  break;
               case 54:
               case 55:
                  SudokuGame.helpLevel++;
                  menuItems[2] = 54 + SudokuGame.helpLevel;
                  break;
               case 56:
                  SudokuGame.helpLevel = 0;
                  menuItems[2] = 54;
                  break;
               case 58:
               case 59:
               case 60:
                  SudokuGame.puzzleType++;
                  menuItems[1] = 58 + SudokuGame.puzzleType;
                  break;
               case 61:
                  SudokuGame.puzzleType = 0;
                  menuItems[1] = 58;
                  break;
               default:
                  break;
            }
            return;
         }
         if (isSelectPressed()) {
            // Saved-puzzle layout: row 0 restores the slot's type, help level and level, and the
            // other row asks prompt 49 before discarding.
            if (menuItems[0] >= 184 && menuItems[0] <= 186) {
               if (cursorIndex == 0) {
                  loadSave(SudokuGame.mode);
                  SudokuGame.puzzleType = SudokuGame.saveSlots[SudokuGame.mode][0];
                  SudokuGame.helpLevel = SudokuGame.saveSlots[SudokuGame.mode][1];
                  SudokuGame.level = SudokuGame.saveSlots[SudokuGame.mode][2];
                  startGameLoading();
                  return;
               }
               openPrompt(49);
               return;
            }
            SudokuGame.level = SudokuGame.mode;
            // Type 3 needs maxDifficulty above the level. A level whose unlock bit is clear first
            // runs its tutorial in mode 6, remembering the chosen mode for later.
            if (SudokuGame.puzzleType != 3 || maxDifficulty > SudokuGame.level) {
               if ((unlockFlags & 1 << SudokuGame.level) == 0) {
                  SudokuGame.restoreMode = true;
                  SudokuGame.previousMode = SudokuGame.mode;
                  SudokuGame.mode = 6;
                  startGameLoading();
                  return;
               }
               SudokuGame.puzzleSeed = SudokuGame.rand(10000);
               startGameLoading();
               return;
            }
            showTextId(153, 30, -1, 1);
         }
      }
   }

   /**
    * Select plays a day of the current month up to today, decoding its level and seed from
    * dayPuzzles. The bonus applies only while the day still holds the unscored marker.
    */
   private static void handleCalendar() {
      if (wasBackPressed(true)) {
         openGameMenu(44);
         return;
      }
      if (isSelectPressed()) {
         if (viewMonth == monthNow && selectedDay >= 0 && selectedDay <= dayNow) {
            SudokuGame.helpLevel = 2;
            SudokuGame.level = dayPuzzles[selectedDay] >> 12;
            SudokuGame.puzzleSeed = dayPuzzles[selectedDay] & 0xfff;
            SudokuGame.dailyBonus = dayStates[selectedDay] == 17185;
            openPuzzleTypeMenu();
         }
      } else {
         if (SudokuGame.pressedKey(Canvas.UP)) {
            if (cursorRow == 0) {
               // Up from the top row goes back one month, but only from the current month, so at
               // most one earlier month is reachable. Down from the last row returns.
               if (viewMonth == monthNow) {
                  previousMonth(true);
                  recalcTotals(false);
               }
            } else {
               cursorRow--;
            }
         } else if (SudokuGame.pressedKey(Canvas.DOWN)) {
            if (cursorRow == weeksInMonth) {
               if (viewMonth != monthNow) {
                  nextMonth(true);
                  recalcTotals(true);
               }
            } else {
               cursorRow++;
            }
         } else if (SudokuGame.pressedKey(Canvas.LEFT)) {
            // On the last row, columns 0 to 2 are days and column 3 stands for the whole points
            // box. Left from the box goes to column 2, and right from the box wraps to column 0.
            if (cursorRow == weeksInMonth) {
               if (cursorCol >= 3) {
                  cursorCol = 2;
               } else if (cursorCol > 0) {
                  cursorCol--;
               } else {
                  cursorCol = 3;
               }
            } else if (cursorCol > 0) {
               cursorCol--;
            } else {
               cursorCol = 6;
            }
         } else if (SudokuGame.pressedKey(Canvas.RIGHT)) {
            if (cursorRow == weeksInMonth) {
               if (cursorCol <= 2) {
                  cursorCol++;
               } else {
                  cursorCol = 0;
               }
            } else if (cursorCol < 6) {
               cursorCol++;
            } else {
               cursorCol = 0;
            }
         }
         // Example: with firstWeekdayOffset 3, row 1 column 2 gives 7 + 2 - 3 = 6, the seventh
         // day.
         selectedDay = cursorRow * 7 + cursorCol - firstWeekdayOffset;
      }
   }

   /**
    * Row 0 starts loading; any other row returns to the main menu.
    */
   private static void handleResumeChoice() {
      if (isSelectPressed()) {
         if (cursorIndex == 0) {
            startGameLoading();
            return;
         }
         openGameMenu(183);
      }
   }

   /**
    * Left, right or select toggles the current row; item 160 reacts only to select. Back saves
    * only when a setting changed, then returns to the pause menu or the main menu.
    */
   private static void handleOptions() {
      int item = menuItems[cursorIndex];
      boolean left = isLeftPressed();
      boolean right = isRightPressed();
      if (!left && !right && !isSelectPressed()) {
         if (wasBackPressed(true)) {
            if (savedMusic != musicOn || savedSfx != sfxOn || savedVibrate != vibrateOn) {
               saveGame(-1);
            }
            if (inPuzzle) {
               openPauseMenu(9);
               return;
            }
            openGameMenu(9);
         }
      } else {
         Engine.playSound(17);
         if (left) {
            arrowLeftTimer = 5;
         } else if (right) {
            arrowRightTimer = 5;
         }
         if (item == 10) {
            musicOn = false;
            Engine.setSoundEnabled(false);
            menuItems[cursorIndex] = 11;
            SudokuGame.releaseAudio();
            return;
         }
         if (item == 11) {
            musicOn = true;
            Engine.setSoundEnabled(true);
            menuItems[cursorIndex] = 10;
            if (!inPuzzle) {
               SudokuGame.playMusic(0);
            }
         } else {
            if (item == 148) {
               menuItems[cursorIndex] = 149;
               vibrateOn = false;
               return;
            }
            if (item == 149) {
               menuItems[cursorIndex] = 148;
               vibrateOn = true;
               return;
            }
            if (!left && !right && item == 160) {
               openPrompt(161);
            }
         }
      }
   }

   private static void handleAbout() {
      int lineH = fonts[3].getHeight();
      int digit = SudokuGame.numberKey();
      // Typing this digit sequence here unlocks every level and the cheat items.
      if (digit != -1) {
         // A wrong digit restarts the sequence from its first digit.
         if (!cheatKeyHeld) {
            if ("462873".charAt(cheatProgress) - '0' == digit) {
               cheatProgress++;
               if (cheatProgress == "462873".length()) {
                  cheatProgress = 0;
                  SudokuGame.cheatsEnabled = true;
                  unlockFlags = 31;
               }
            } else {
               cheatProgress = 0;
            }
            cheatKeyHeld = true;
         }
      } else {
         cheatKeyHeld = false;
      }
      if (wasBackPressed(true)) {
         openGameMenu(4);
         return;
      }
      // Text shorter than the list area is centred and leaves after 6 seconds. Longer text waits 2
      // seconds, then scrolls one pixel per frame. One line past its end it holds for 4 seconds
      // and leaves.
      int textHeight = lineCount * lineH;
      if (textHeight < listHeight) {
         if (SudokuGame.frameTime - lastTickMs > 6000L) {
            openGameMenu(4);
            return;
         }
         scrollOffset = listHeight - textHeight >> 1;
         return;
      }
      if (SudokuGame.frameTime - lastTickMs > 2000L) {
         aboutScroll++;
      }
      int overflow = textHeight - listHeight;
      if (aboutScroll > overflow + lineH) {
         if (holdStartMs == 0L) {
            holdStartMs = Engine.now();
            return;
         }
         if (Engine.now() - holdStartMs > 4000L) {
            openGameMenu(4);
         }
      } else {
         if (aboutScroll > overflow) {
            scrollOffset = -overflow;
            return;
         }
         scrollOffset = -aboutScroll;
      }
   }

   /**
    * Loads one startup entry per frame once the loading picture is on screen. Three seconds after
    * the screen opened and with the queue done, it redoes the layout with the loaded sprites and
    * asks the sound prompt.
    */
   private static void stepStartupLoading() {
      if (queueIndex < startupQueue.length) {
         if (bgDrawn) {
            int id = startupQueue[queueIndex];
            // 83 in the queue stands for the next font.
            if (id == 83) {
               loadFont(1 + loadStep);
               loadStep++;
            } else {
               if (id == 21 || id == 4) {
                  id += seasonIndex;
               }
               ensureSprite(id);
            }
            queueIndex++;
         }
      } else if (SudokuGame.frameTime - lastTickMs > 3000L) {
         layoutMenu(false);
         openSoundPrompt();
      }
   }

   /**
    * On the outro with extras, confirm leaves for the buy link and back quits; either way the
    * outro ends the application after 2 seconds. Otherwise, after 2 seconds a single offered
    * language loads at once, else the language picker opens on the first enabled entry.
    */
   private static void handleSplash() {
      if (isConfirmKey() && showingOutro && SudokuGame.hasExtras && SudokuGame.fullVersion) {
         SudokuGame.running = false;
         exitUrl = SudokuGame.buyUrl;
      } else if (isBackKey() && showingOutro && SudokuGame.hasExtras && SudokuGame.fullVersion) {
         SudokuGame.running = false;
      }
      if (showingOutro && SudokuGame.frameTime - lastTickMs > 2000L) {
         SudokuGame.running = false;
         return;
      }
      if (SudokuGame.frameTime - lastTickMs > 2000L) {
         int language = detectLanguage();
         if (language >= 0) {
            Engine.loadLanguage("/language", null, language);
            startLoading();
            return;
         }
         langCursor = 0;
         while (!langEnabled[langCursor]) {
            langCursor++;
         }
         overlayOpen = false;
         screenId = 102;
      }
   }

   /**
    * True only for a selected cell that is empty and not a given.
    */
   private static boolean canRevealCell() {
      return SudokuGame.cursorX != -1 && SudokuGame.cellValues[SudokuGame.cursorX][SudokuGame.cursorY] == 0 && SudokuGame.givenValues[SudokuGame.cursorX][SudokuGame.cursorY] == 0;
   }

   /**
    * Runs the selected pause item, ignoring select while a popup shows.
    */
   private static void handlePauseMenu() {
      if (transitionState != 1 && isSelectPressed()) {
         int item = menuItems[cursorIndex];
         if (item == 8) {
            SudokuGame.resumeGame();
            return;
         }
         if (item == 156) {
            SudokuGame.checkErrors();
            return;
         }
         if (item == 155 && canRevealCell()) {
            SudokuGame.revealSelectedCell();
            return;
         }
         if (item == 127) {
            openPrompt(128);
            return;
         }
         if (item == 151) {
            openPrompt(152);
            return;
         }
         if (item == 9) {
            openOptionsMenu();
            return;
         }
         if (item == 3) {
            openHelpText(5);
            return;
         }
         if (item == 175) {
            SudokuGame.resumeGame();
            SudokuGame.fillCells(-1, -1, -1, true);
            SudokuGame.solved = true;
            return;
         }
         if (item == 176) {
            SudokuGame.resumeGame();
            SudokuGame.elapsedMinutes = SudokuGame.presetMinutes;
            return;
         }
         if (item == 130) {
            openPrompt(129);
            return;
         }
         // Quitting returns to the menu the mode came from. A tutorial that was inserted before a
         // new level restores the chosen mode and goes through returnTo.
         if (item == 23) {
            SudokuGame.gameActive = false;
            if (!SudokuGame.fullVersion) {
               openGameMenu(SudokuGame.mode == 6 ? 64 : 183);
               return;
            }
            if (SudokuGame.mode == 5) {
               openGameMenu(46);
               return;
            }
            if (SudokuGame.restoreMode) {
               SudokuGame.mode = SudokuGame.previousMode;
               returnTo(-1, -1);
               return;
            }
            openGameMenu(113);
         }
      }
   }

   /**
    * Select closes the overlay and restarts music for the menu or the current level. Music is not
    * restarted during the sound prompt.
    */
   private static void handleOverlay() {
      if (SudokuGame.running && isSelectPressed()) {
         overlayOpen = false;
         needsScrollRedraw = true;
         Engine.clearInput();
         if (screenId < 100 && (transitionState != 1 || lastPromptId != 38)) {
            if (inPuzzle) {
               SudokuGame.playMusic(1 + SudokuGame.level);
               return;
            }
            SudokuGame.playMusic(0);
         }
      }
   }

   /**
    * Up and down skip disabled languages with wrap-around; detectLanguage leaves at least one
    * enabled, so the loops end. Select loads that language and shifts the logo sprite to match.
    */
   private static void handleLanguagePick() {
      int count = langEnabled.length;
      if (SudokuGame.wasPressed(Canvas.UP)) {
         do {
            langCursor--;
            if (langCursor < 0) {
               langCursor = count - 1;
            }
         } while (!langEnabled[langCursor]);
         return;
      }
      if (SudokuGame.wasPressed(Canvas.DOWN)) {
         do {
            langCursor++;
            if (langCursor >= count) {
               langCursor = 0;
            }
         } while (!langEnabled[langCursor]);
         return;
      }
      if (isSelectPressed()) {
         Engine.loadLanguage("/language", null, langCursor);
         logoSprite += langCursor;
         startLoading();
      }
   }

   /**
    * The new first weekday advances by the length of the month being left. Example: a 31-day month
    * starting in column 2 is followed by one starting in column 33 % 7 = 5.
    */
   private static void nextMonth(boolean keepColumn) {
      int days = daysInMonth();
      if (viewMonth == 11) {
         viewMonth = 0;
         viewYear++;
      } else {
         viewMonth++;
      }
      firstWeekdayOffset += days;
      firstWeekdayOffset %= 7;
      prepareMonth();
      if (!keepColumn) {
         selectedDay = 0;
         cursorCol = firstWeekdayOffset;
      }
      cursorRow = 0;
   }

   /**
    * Steps back first, then subtracts the length of the month now shown. Java's % can be negative,
    * hence the correction.
    */
   private static void previousMonth(boolean keepColumn) {
      if (viewMonth == 0) {
         viewMonth = 11;
         viewYear--;
      } else {
         viewMonth--;
      }
      int days = daysInMonth();
      firstWeekdayOffset -= days;
      firstWeekdayOffset %= 7;
      if (firstWeekdayOffset < 0) {
         firstWeekdayOffset += 7;
      }
      prepareMonth();
      if (keepColumn) {
         cursorRow = weeksInMonth;
         return;
      }
      selectedDay = 0;
      cursorRow = 0;
      cursorCol = firstWeekdayOffset;
   }

   /**
    * Modes above 2 wrap to 0. The lite version fixes type and help level per mode. A saved puzzle
    * in the full version switches to the two-row layout.
    */
   private static void selectMode(int mode) {
      if (mode > 2) {
         mode = 0;
      }
      SudokuGame.mode = mode;
      if (!SudokuGame.fullVersion) {
         if (mode == 0) {
            SudokuGame.puzzleType = 1;
            SudokuGame.helpLevel = 2;
         } else if (mode == 1) {
            SudokuGame.puzzleType = 1;
            SudokuGame.helpLevel = 1;
         } else {
            SudokuGame.puzzleType = 0;
            SudokuGame.helpLevel = 1;
         }
      }
      if (hasSavedPuzzle() && SudokuGame.fullVersion) {
         menuItems = new int[2];
         menuItems[0] = 184 + mode;
         menuItems[1] = 187 + mode;
         return;
      }
      menuItems = new int[3];
      menuItems[0] = 51 + mode;
      menuItems[1] = 58 + SudokuGame.puzzleType;
      menuItems[2] = 54 + SudokuGame.helpLevel;
   }

   /**
    * Acts on a yes/no prompt by its text id. Declining acts only when the last lines are in view;
    * otherwise the popup merely closes.
    */
   private static void finishPrompt(boolean accepted) {
      if (accepted) {
         transitionState = 2;
         needsRedraw = true;
         switch (lastPromptId) {
            case 18:
               exitUrl = SudokuGame.buyUrl;
               SudokuGame.running = false;
               break;
            case 38:
               Engine.setSoundEnabled(true);
               musicOn = true;
               returnTo(1, 183);
               break;
            case 48:
               // A map journey in progress resumes on the map unless it was waiting to load a
               // puzzle; other modes reload their slot.
               if (SudokuGame.mode == 4 && gameStage != 5) {
                  loadSave(-1);
                  openMap(false);
                  break;
               }
               loadSave(SudokuGame.mode);
               SudokuGame.puzzleType = SudokuGame.saveSlots[SudokuGame.mode][0];
               SudokuGame.helpLevel = SudokuGame.saveSlots[SudokuGame.mode][1];
               SudokuGame.level = SudokuGame.saveSlots[SudokuGame.mode][2];
               startGameLoading();
               break;
            // Prompt 49 confirms discarding the saved puzzle, then starts that mode afresh.
            case 49:
               clearSavedPuzzle();
               saveGame(-1);
               if (SudokuGame.mode == 3) {
                  openCalendar();
                  break;
               }
               if (SudokuGame.mode == 4) {
                  resetMap();
                  openMapDifficulty();
                  break;
               }
               if (SudokuGame.mode == 5) {
                  startGameLoading();
                  break;
               }
               openModeSelect();
               break;
            case 128:
               SudokuGame.restartPuzzle();
               resetSnow();
               SudokuGame.resumeGame();
               SudokuGame.cursorX = 0;
               SudokuGame.cursorY = 0;
               break;
            case 129:
               if (SudokuGame.fullVersion) {
                  SudokuGame.clearProgress();
               }
               if (SudokuGame.mode == 5) {
                  openBonusMenu();
                  break;
               }
               openGameMenu(183);
               break;
            case 152:
               clearSavedPuzzle();
               saveGame(-1);
               SudokuGame.playMusic(0);
               openModeSelect();
               break;
            case 154:
               SudokuGame.saveSlots[5][5] &= ~2;
               startGameLoading();
               break;
            case 161:
               resetProgress(true);
               openOptionsMenu();
               cursorIndex = findMenuIndex(160);
               break;
            default:
               break;
         }
         Engine.clearInput();
         return;
      }
      transitionState = 2;
      needsRedraw = true;
      Engine.playSound(18);
      if (topLine + 6 >= lineCount) {
         switch (lastPromptId) {
            case 38:
               Engine.setSoundEnabled(false);
               musicOn = false;
               returnTo(1, 183);
               break;
            case 48:
               openPrompt(49);
               break;
            default:
               break;
         }
         Engine.clearInput();
      }
   }

   static void openBonusMenu() {
      inPuzzle = false;
      startScreen(19, 30, 25, 46);
      menuItems = new int[]{131, 132, 122};
   }

   /**
    * A single row cycling the puzzle type, opened from the calendar.
    */
   private static void openPuzzleTypeMenu() {
      startScreen(21, 30, 25, 50);
      menuItems = new int[]{58 + SudokuGame.puzzleType};
      cursorIndex = 0;
   }

   private static void openModeSelect() {
      startScreen(16, 30, 25, 50);
      selectMode(SudokuGame.mode);
      cursorIndex = 0;
   }

   /**
    * On the calendar screen it rebuilds the month's puzzles. The order is the same for a given
    * month and year because the generator is seeded from them. After prepareMonth it sets
    * weeksInMonth; other screens just get the row of the last day.
    */
   private static void prepareMonth() {
      if (screenId == 18) {
         int days = daysInMonth();
         SudokuGame.seedRandom(viewMonth * viewYear);
         int slot = 0;
         // The upper bits hold the difficulty: three days get 2, ten get 1, the rest 0.
         int id = 3 * viewMonth + viewYear & 0xfff;
         for (int i = 0; i < 3; i++) {
            dayPuzzles[slot] = id | 0x2000;
            slot++;
            id = id + 1 & 0xfff;
         }
         id = 10 * viewMonth + viewYear & 0xfff;
         for (int i = 0; i < 10; i++) {
            dayPuzzles[slot] = id | 0x1000;
            slot++;
            id = id + 1 & 0xfff;
         }
         id = (31 - slot) * viewMonth + viewYear & 0xfff;
         while (slot < days) {
            dayPuzzles[slot] = id;
            slot++;
            id = id + 1 & 0xfff;
         }
         for (int i = 0; i < 250; i++) {
            int first = SudokuGame.rand(days);
            int second = SudokuGame.rand(days);
            int swap = dayPuzzles[first];
            dayPuzzles[first] = dayPuzzles[second];
            dayPuzzles[second] = swap;
         }
         weeksInMonth = 5;
         // The points box needs columns 3 to 6 of row 4 free, which holds when days plus offset
         // stay within 31. Example: 30 days starting in column 1 gives 31, so weeksInMonth is 4;
         // otherwise the box moves to row 5.
         if (daysInMonth() + firstWeekdayOffset <= 31) {
            weeksInMonth--;
         }
         return;
      }
      weeksInMonth = (daysInMonth() + firstWeekdayOffset - 1) / 7;
   }

   /**
    * startScreen must come first: prepareMonth only builds puzzles when screenId is the calendar.
    * The level comes from bits 4 and 5 of the mode's slot flags.
    */
   static void openCalendar() {
      startScreen(18, 26, 25, 209);
      recalcTotals(true);
      SudokuGame.helpLevel = SudokuGame.saveSlots[SudokuGame.mode][1];
      SudokuGame.puzzleType = SudokuGame.saveSlots[SudokuGame.mode][0];
      SudokuGame.level = SudokuGame.saveSlots[SudokuGame.mode][5] >> 4 & 3;
      selectedDay = dayNow;
      viewMonth = monthNow;
      viewYear = yearNow;
      firstWeekdayOffset = weekdayNow;
      int cell = selectedDay + firstWeekdayOffset;
      cursorCol = cell % 7;
      cursorRow = cell / 7;
      prepareMonth();
      menuItems = null;
   }

   /**
    * newAward is 1-based; 0 opens the grid for browsing. A new award plays a sound, sets its bit,
    * saves, and puts the cursor on its cell.
    */
   private static void openAwards(int newAward) {
      menuMode = newAward;
      if (newAward == 0) {
         startScreen(22, -1, 25, 210);
      } else {
         startScreen(22, 30, -1, 210);
      }
      menuItems = null;
      resetSnow();
      if (newAward != 0) {
         Engine.playSound(20);
         newAward--;
         awardFlags |= 1 << newAward;
         saveGame(-1);
         cursorIndex = newAward;
      } else {
         cursorIndex = 0;
      }
      scrollPos = Engine.screenWidth;
   }

   /**
    * Frees every particle and stops spawning.
    */
   static void resetSnow() {
      for (int i = 0; i < 12; i++) {
         snowflakes[i][4] = -1;
      }
      spawnCount = 0;
      spawnCooldown = 0;
   }

   /**
    * Starts a particle at the spawn point. Horizontal speed is random up to 2047 with its sign
    * from the low bit, vertical speed is upward between 2048 and 6143, and the frame is random.
    * force skips the cooldown check but still needs spawnCount.
    */
   private static void refillSnowflake(int[] flake, boolean force) {
      if (spawnCount > 0 && (spawnCooldown == 0 || force)) {
         flake[0] = spawnX;
         flake[1] = spawnY;
         flake[2] = SudokuGame.rand(2048);
         if ((flake[2] & 1) == 0) {
            flake[2] = -flake[2];
         }
         flake[3] = -SudokuGame.rand(4096);
         flake[3] -= 2048;
         flake[4] = SudokuGame.rand(8192);
         flake[5] = SudokuGame.rand(512);
         flake[5] += 512;
         if ((flake[5] & 1) == 0) {
            flake[5] = -flake[5];
         }
         spawnCooldown = 4;
         spawnCount--;
      }
   }

   // Derives day of month, month, year and weekday (all zero-based) from the clock.
   private static void computeDate() {
      // Milliseconds are reduced to whole days since the Unix epoch.
      dayNow = (int) (Engine.now() / 1000L);
      dayNow /= 60;
      dayNow /= 60;
      dayNow /= 24;
      // Epoch day 0 maps to weekday 3 of this count.
      weekdayNow = (dayNow + 3) % 7;
      yearNow = 1970;
      while (dayNow > ((yearNow & 3) == 0 ? 365 : 364)) {
         if ((yearNow & 3) == 0) {
            dayNow--;
         }
         dayNow -= 365;
         yearNow++;
      }
      monthNow = 0;
      int rest;
      do {
         rest = dayNow - daysPerMonth[monthNow];
         if (monthNow == 1 && (yearNow & 3) == 0) {
            rest--;
         }
         if (rest >= 0) {
            monthNow++;
            dayNow = rest;
         }
      } while (rest >= 0);
      // Steps back from today's weekday to the first of the month, so weekdayNow is the month's
      // starting column.
      weekdayNow -= dayNow % 7;
      if (weekdayNow < 0) {
         weekdayNow += 7;
      }
      // Months 2 to 5 give 0, 6 to 9 give 1, and 10 to 1 give 2.
      seasonIndex = (monthNow + 10) % 12 / 4;
      if (dayNow == lastPlayedDay && monthNow == lastPlayedMonth) {
         todayEvent = 0;
         return;
      }
      todayEvent = -1;
      // First matching entry wins; table days are one-based.
      for (int i = 0; i < eventTable.length && todayEvent == -1; i += 4) {
         if (eventTable[i] - 1 == dayNow && eventTable[i + 1] == monthNow && (eventTable[i + 2] == -1 || eventTable[i + 2] == yearNow)) {
            todayEvent = eventTable[i + 3];
         }
      }
   }

   /**
    * Draws the current screen. The buffer background is repainted once per screen, and the footer
    * only when needsRedraw is set. The popup is drawn last, over everything.
    */
   public static void render(Graphics g) {
      applyClip(g);
      SudokuGame.redrawLeft = 0;
      SudokuGame.redrawTop = 0;
      arrowDownTimer = 0;
      arrowUpTimer = 0;
      arrowLeftTimer = 0;
      arrowRightTimer = 0;
      if (SudokuGame.bufferGraphics != null && screenId != 100 && screenId != 101 && screenId != 17 && !canvasReady) {
         SudokuGame.bufferGraphics.setClip(0, 0, SudokuGame.bufferWidth, SudokuGame.bufferHeight);
         invalidateBackground(SudokuGame.bufferGraphics);
         canvasReady = true;
      }
      if (needsBgRedraw) {
         needsBgRedraw = false;
      }
      if (needsRedraw) {
         if (screenId != 100 && screenId != 101 && screenId != 102) {
            drawFooter(SudokuGame.bufferGraphics);
         }
         needsRedraw = false;
      }
      applyClip(g);
      // The language list is drawn every frame, centred vertically, with each name in its own
      // language.
      if (screenId == 102) {
         invalidateBackground(g);
         int step = 4 + rowHeight;
         int count = langEnabled.length;
         int y = Engine.screenHeight - lineHeight - step * langEnabledCount >> 1;
         if (y < 0) {
            y = 0;
         }
         for (int i = 0; i < count; i++) {
            if (langEnabled[i]) {
               if (i == langCursor) {
                  sprites[9].draw(g, 0, y, 0);
                  if (sprites[9].width() < (Engine.screenWidth * 3 >> 2) - 5) {
                     sprites[9].draw(g, (Engine.screenWidth * 3 >> 2) - sprites[9].width(), y, 0);
                  }
               }
               // Each language name is drawn in its own character set.
               Engine.textLanguage = (byte) i;
               drawText(g, langNames[0][i], SudokuGame.halfWidth, y + (rowHeight >> 1), Graphics.HCENTER | Graphics.VCENTER, 0);
               y += step;
            }
         }
         Engine.textLanguage = (byte) langCursor;
         drawText(g, langNames[1][langCursor].toLowerCase(), 1, Engine.screenHeight - 1, Graphics.BOTTOM, 0);
         return;
      }
      if (overlayOpen && screenId != 100) {
         // The overlay text shows only while storage is idle; otherwise the overlay flag is
         // dropped.
         if (!SudokuGame.storageIdle) {
            overlayOpen = false;
            return;
         }
         SudokuGame.drawBackdrop(g);
         invalidateBackground(g);
         g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
         fonts[0].drawString(g, Engine.text(22), SudokuGame.halfWidth, 0, Graphics.HCENTER);
         fonts[0].drawWrapped(g, Engine.text(40), SudokuGame.halfWidth, SudokuGame.halfHeight, pageWidth, Graphics.HCENTER);
         return;
      }
      switch (screenId) {
         case 1:
            drawHud(g, true);
            if (!SudokuGame.fullVersion && (SudokuGame.frameCounter & 4) == 0) {
               applyClip(g);
               drawText(g, Engine.text(34).toLowerCase(), Engine.screenWidth - marginX, marginY, Graphics.RIGHT, 0);
            }
            break;
         case 2:
         case 4:
         case 11:
            drawTextPage(g, 3);
            break;
         case 3:
            drawHud(g, true);
            break;
         case 5:
         case 10:
         case 13:
         case 15:
         case 16:
         case 19:
         case 20:
         case 21:
         case 23:
         case 103:
            drawHud(g, true);
            break;
         case 6:
            drawHud(g, false);
            drawStats(g);
            break;
         case 9:
            drawHud(g, false);
            applyClip(g);
            drawProgressBar(g, gameQueue.length + 2, true, SudokuGame.halfHeight);
            break;
         case 12: {
            drawHud(g, false);
            applyClip(g);
            int lineH = fonts[3].getHeight();
            int top = menuBodyY + sprites[9].height();
            int y = (Engine.screenHeight - bottomBarHeight - top - 6 * lineH >> 1) + top;
            // Screen 12 draws six stat rows labelled 167 + row. The combined view skips rows 3 and
            // 4. When fewer than six rows fit, rows after the first share one line and take turns
            // every 32 frames.
            boolean allCategories = categoryIndex == 3;
            for (int row = 0; row < 6; row++) {
               int shownRow = row;
               int anchor = Graphics.RIGHT;
               int valueX = Engine.screenWidth - 12;
               boolean wrapped = false;
               int played;
               int completed;
               if (allCategories) {
                  played = statsTable[0][0] + statsTable[1][0] + statsTable[2][0];
                  completed = statsTable[0][4] + statsTable[1][4] + statsTable[2][4];
               } else {
                  played = statsTable[categoryIndex][0];
                  completed = statsTable[categoryIndex][4];
               }
               fittingRows = (Engine.screenHeight - menuBodyY * 2) / lineH;
               if (textWidth(Engine.text(167) + " " + completed + "/" + played, 3) > Engine.screenWidth) {
                  wrapped = true;
                  fittingRows--;
               }
               if (fittingRows < 6 && row != 0) {
                  // Too little room: the rows after the first take turns in a single line.
                  anchor = Graphics.HCENTER;
                  valueX = SudokuGame.halfWidth;
                  int cycle = SudokuGame.frameCounter >> 5;
                  if (allCategories) {
                     if ((shownRow = cycle % 4) == 3 || shownRow == 4) {
                        shownRow += 2;
                     }
                  } else {
                     shownRow = cycle % 6;
                  }
                  int labelY = menuBodyY;
                  if ((!allCategories || row != 3 && row != 4) && row == shownRow) {
                     drawText(g, Engine.text(167 + row), SudokuGame.halfWidth, labelY, Graphics.HCENTER, 3);
                  }
                  y = labelY + lineH;
               } else if (row == 0 && row == shownRow) {
                  if (!wrapped) {
                     drawText(g, Engine.text(167 + row), 12, y, 0, 3);
                  } else {
                     drawText(g, Engine.text(167 + row), SudokuGame.halfWidth, y, Graphics.HCENTER, 3);
                  }
               } else if ((!allCategories || row != 3 && row != 4) && row == shownRow) {
                  drawText(g, Engine.text(167 + row), 12, y, 0, 3);
               }
               if (row == shownRow) {
                  switch (row) {
                     case 0:
                        if (!wrapped) {
                           drawText(g, completed + "/" + played, valueX, y, anchor, 3);
                           break;
                        }
                        y += lineHeight + 2;
                        drawText(g, completed + "/" + played, SudokuGame.halfWidth, y, Graphics.HCENTER, 3);
                        break;
                     case 1: {
                        int solvedCount = 0;
                        int average;
                        if (allCategories) {
                           int sum = 0;
                           for (int i = 0; i < 3; i++) {
                              if (statsTable[i][4] > 0) {
                                 sum += statsTable[i][1];
                                 solvedCount += statsTable[i][4];
                              }
                           }
                           // Average percentage over the completed games of the categories that
                           // have any; "--" when none.
                           if (solvedCount == 0) {
                              average = -1;
                           } else {
                              average = sum / solvedCount;
                           }
                        } else if (statsTable[categoryIndex][4] > 0) {
                           average = statsTable[categoryIndex][1] / statsTable[categoryIndex][4];
                        } else {
                           average = -1;
                        }
                        drawText(g, average == -1 ? "--" : average + "%", valueX, y, anchor, 3);
                        break;
                     }
                     case 2:
                        drawStatRow(g, 9, valueX, y, false, anchor);
                        break;
                     case 3:
                        if (!allCategories) {
                           drawStatRow(g, 2, valueX, y, false, anchor);
                        }
                        break;
                     case 4:
                        if (!allCategories) {
                           drawStatRow(g, 3, valueX, y, false, anchor);
                        }
                        break;
                     case 5:
                        drawStatRow(g, 8, valueX, y, true, anchor);
                        break;
                     default:
                        break;
                  }
               }
               if ((!allCategories || row != 3 && row != 4) && row == shownRow) {
                  y += lineH;
               }
            }
            break;
         }
         case 17:
            drawHud(g, false);
            SudokuGame.drawScene(g);
            drawMapCells(g);
            applyClip(g);
            g.setColor(0);
            break;
         case 18:
            drawHud(g, false);
            drawCalendarMonth(g);
            break;
         case 22:
            drawHud(g, false);
            drawAwards(g);
            drawSnowflakes(g);
            break;
         case 100:
            drawSplash(g);
            break;
         case 101:
            drawLoading(g);
            break;
         default:
            break;
      }
      if (transitionState != 0) {
         drawPopup(g);
         needsScrollRedraw = true;
      }
   }

   /**
    * Fills the bar in proportion to queueIndex, in 10-bit fixed point. Example: width 176 and
    * total 4 give a step of 40960, so after two entries 80 of 160 pixels are filled.
    */
   private static void drawProgressBar(Graphics g, int total, boolean withLabel, int y) {
      int step = (Engine.screenWidth - 16 << 10) / total;
      int filled = step * queueIndex >> 10;
      if (filled > Engine.screenWidth - 16 || queueIndex == total) {
         filled = Engine.screenWidth - 16;
      }
      int barHeight = lineHeight - 4;
      g.setColor(0xe9025e);
      g.drawRect(7, y, Engine.screenWidth - 15, barHeight);
      g.setColor(0xe9025e);
      g.fillRect(8, y + 1, filled, barHeight - 1);
      if (withLabel) {
         drawText(g, Engine.text(14), (Engine.screenWidth >> 1) - (fonts[0].stringWidth(Engine.text(14)) >> 1), (Engine.screenHeight >> 1) - 3 * barHeight, 0, 0);
      }
   }

   /**
    * Draws the 16 award cells, using frame 1 for earned ones, and records the cursor cell. When
    * browsing, the cursor is drawn; for a new award the particles spawn from that cell instead.
    * Below the grid the description repeats every stride pixels and moves 3 pixels per frame,
    * wrapping by stride so the marquee loops without a jump.
    */
   private static void drawAwards(Graphics g) {
      int cellW = sprites[36].frameWidth(0) - 3;
      int cellH = sprites[36].frameHeight(0) - 3;
      cellWidth = cellW;
      int y = menuBodyY;
      int cursorX = 0;
      int cursorY = 0;
      int award = 1;
      gridTop = y;
      for (int row = 0; row < 4; row++) {
         int x = Engine.screenWidth - cellW * 4 >> 1;
         gridLeft = x;
         for (int col = 0; col < 4; col++) {
            int frame = isAwardUnlocked(award) ? 1 : 0;
            sprites[36].drawFrame(g, x, y, frame, 0);
            if (cursorIndex == row * 4 + col) {
               cursorX = x;
               cursorY = y;
            }
            award++;
            x += cellW;
         }
         y += cellH;
      }
      gridHeight = y - gridTop;
      if (menuMode == 0) {
         SudokuGame.drawCursor(g, cursorX, cursorY, cellW, cellH);
      } else {
         spawnX = cursorX + (cellWidth >> 1) << 10;
         spawnY = cursorY + (cellWidth >> 2) << 10;
      }
      int titleY = y + (Engine.screenHeight - y - bottomBarHeight - lineHeight * 2 >> 1);
      drawText(g, Engine.text(211 + cursorIndex), SudokuGame.halfWidth, titleY, Graphics.HCENTER, 0);
      int textX = scrollPos;
      int barY = titleY + lineHeight;
      drawHeaderBar(g, barY);
      String description = Engine.text(227 + cursorIndex);
      if (menuMode != 0) {
         description = description + " - " + Engine.text(243);
      }
      int stride = textWidth(description, 1) + (Engine.screenWidth >> 2);
      int textY = barY + (headerBarHeight - lineHeight >> 1);
      for (; textX < Engine.screenWidth; textX += stride) {
         drawText(g, description, textX, textY, 0, 1);
      }
      scrollPos -= 3;
      if (scrollPos <= -stride) {
         scrollPos += stride;
      }
   }

   /**
    * Draws the sprite twice, overlapping, to cover wide screens, or a plain bar when the sprite is
    * absent.
    */
   private static void drawHeaderBar(Graphics g, int y) {
      if (Engine.resourceStatus(32) != -2) {
         sprites[32].draw(g, 0, y, 0);
         if (Engine.screenWidth > sprites[32].width()) {
            int x = sprites[32].width() - (sprites[32].width() >> 4) - (sprites[32].width() >> 6);
            sprites[32].draw(g, x, y, 0);
         }
      } else {
         g.setColor(249, 219, 238);
         g.fillRect(0, y, Engine.screenWidth, 1);
         g.fillRect(0, y + headerBarHeight - 1, Engine.screenWidth, 1);
         g.setColor(243, 40, 130);
         g.fillRect(0, y + 1, Engine.screenWidth, headerBarHeight - 2);
      }
   }

   // Day states: 17185 means no score yet, 17186 a started but unfinished day.
   public static boolean recordDailyScore(int score) {
      // Months are counted from the base year, so monthsAgo is 0 for a day started this month and
      // 1 for last month, which sits 31 entries later.
      int saved = lastYearOffset * 12 + lastMonth;
      computeDate();
      int monthsAgo = (yearNow - 2009) * 12 + monthNow - saved;
      int day = lastDay;
      if (monthsAgo == 1) {
         day += 31;
      }
      if (monthsAgo != 0 && monthsAgo != 1) {
         return true;
      }
      // Only a day still holding a marker takes the score, so a finished day keeps its first score
      // and the call returns false. Days older than last month are ignored and return true.
      if (dayStates[day] >= 17185) {
         dayStates[day] = score;
         recalcTotals(true);
         return true;
      }
      return false;
   }

   /**
    * Draws the month grid. Day cells use frame 22 for scored days, 0 for playable days and 11
    * otherwise. A day's digits use frame base + 1 + digit: day 14 on a playable cell draws frames
    * 2 and 5. On the calendar screen the last row holds the points box from column 3 on.
    */
   private static void drawCalendarMonth(Graphics g) {
      boolean editable = screenId == 18;
      int cursorX = 0;
      int cursorY = 0;
      int days = daysInMonth();
      cellWidth = sprites[33].frameWidth(0);
      // The step between cells is a few pixels narrower than the frame, so neighbouring frames
      // overlap.
      if (cellWidth == 33) {
         cellWidth -= 4;
      } else if (cellWidth == 24) {
         cellWidth -= 3;
      } else {
         cellWidth -= 2;
      }
      gridLeft = Engine.screenWidth - 7 * cellWidth >> 1;
      int y = menuBodyY;
      applyClip(g);
      drawText(g, Engine.text(197 + viewMonth).toLowerCase() + " " + viewYear, Engine.screenWidth - marginX, marginY, Graphics.RIGHT, 0);
      for (int weekday = 0; weekday < 7; weekday++) {
         drawText(g, Engine.text(190 + weekday), gridLeft + weekday * cellWidth + (cellWidth >> 1), y, Graphics.HCENTER, 0);
      }
      y += lineHeight;
      int state = 0;
      boolean wideCursor = false;
      gridTop = y;
      for (int row = 0; row <= weeksInMonth; row++) {
         int x = gridLeft;
         int col = 0;
         while (col < 7) {
            int day = row * 7 + col - firstWeekdayOffset;
            if (row != weeksInMonth || col < 3 || !editable) {
               if (day >= 0 && day < days) {
                  int frame;
                  if (editable && viewMonth == monthNow && dayNow >= day) {
                     if (dayStates[day] < 17185) {
                        frame = 22;
                     } else {
                        frame = 0;
                     }
                  } else {
                     frame = 11;
                  }
                  sprites[33].drawFrame(g, x, y, frame, 0);
                  frame++;
                  int digitX = x + 1;
                  int digitY = y + (cellWidth - sprites[33].partHeight(1) >> 1);
                  if (day < 9) {
                     int digit = frame + (day + 1);
                     int left = digitX + (cellWidth - sprites[33].partWidth(digit) >> 1);
                     sprites[33].drawFrame(g, left, digitY, digit, 0);
                  } else {
                     int tens = frame + (day + 1) / 10;
                     int ones = frame + (day + 1) % 10;
                     int tensWidth = sprites[33].partWidth(tens) + 1;
                     int onesWidth = sprites[33].partWidth(ones);
                     int left = digitX + (cellWidth - tensWidth - onesWidth >> 1);
                     sprites[33].drawFrame(g, left, digitY, tens, 0);
                     sprites[33].drawFrame(g, left + tensWidth, digitY, ones, 0);
                  }
                  if (editable && viewMonth == monthNow && (state = viewMonth == monthNow ? dayStates[day] : dayStates[day + 31]) == 17186) {
                     // Red corner on days that were started but not finished.
                     g.setColor(0xff0000);
                     int size = cellWidth / 4;
                     for (int i = 0; i < size; i++) {
                        if (i == 0) {
                           g.fillRect(x + 3, y + 2 + i, size - i - 1, 1);
                        } else {
                           g.fillRect(x + 2, y + 2 + i, size - i, 1);
                        }
                     }
                  }
               } else {
                  sprites[33].drawFrame(g, x, y, 11, 0);
               }
               if (day == selectedDay) {
                  cursorX = x;
                  cursorY = y;
               }
               x += cellWidth;
               col++;
               continue;
            }
            if (col == 3) {
               int boxX = x;
               for (int frame = 33; frame < 37; frame++) {
                  sprites[33].drawFrame(g, boxX, y, frame, 0);
                  boxX += sprites[33].frameWidth(frame);
               }
               // The cursor is on the points box when its cell index reaches column 3 of the last
               // row; it is then drawn four cells wide.
               if (selectedDay + firstWeekdayOffset >= weeksInMonth * 7 + 3) {
                  cursorX = x;
                  cursorY = y;
                  wideCursor = true;
               }
               drawText(g, String.valueOf(pointTotal), x + (cellWidth << 1), y + (cellWidth >> 1) + 1, Graphics.HCENTER | Graphics.VCENTER, 1);
            }
            break;
         }
         y += cellWidth;
      }
      gridHeight = y - gridTop;
      if (viewMonth != monthNow) {
         sprites[8].drawFrame(g, SudokuGame.halfWidth, y + itemGap * 3, 2, 0);
      }
      int footerY = y + (Engine.screenHeight - bottomBarHeight - y - headerBarHeight >> 1);
      if (editable) {
         int font = 1;
         if (selectedDay >= 0 && selectedDay < days) {
            state = viewMonth == monthNow ? dayStates[selectedDay] : dayStates[selectedDay + 31];
         }
         int textY;
         // When the footer would overlap the grid, the day label moves below it in font 2 without
         // the bar.
         if (footerY < gridTop + gridHeight) {
            textY = softKeyY > gridTop + gridHeight + 3 ? softKeyY : gridTop + gridHeight + 3;
            font = 2;
         } else {
            drawHeaderBar(g, footerY);
            textY = footerY + (headerBarHeight - lineHeight >> 1);
         }
         // The left soft key is hidden while the cursor sits on the points box.
         if (cursorRow == weeksInMonth && cursorCol >= 3) {
            setSoftKeys(-1, 25);
         } else {
            setSoftKeys(26, 25);
         }
         if (selectedDay >= 0 && selectedDay < days && editable) {
            String label;
            // Future days show "?"; others show the level name, plus the score once scored.
            if (viewMonth == monthNow && selectedDay > dayNow) {
               label = "?";
            } else {
               label = Engine.text(51 + (dayPuzzles[selectedDay] >> 12));
            }
            if (state < 17185) {
               label = label + " - " + state;
            }
            drawText(g, label, SudokuGame.halfWidth, textY, Graphics.HCENTER, font);
         }
      }
      SudokuGame.drawCursor(g, cursorX, cursorY, wideCursor ? cellWidth * 4 : cellWidth, cellWidth);
   }

   /**
    * Length of the viewed month; February gains a day in years divisible by four.
    */
   private static int daysInMonth() {
      int days = daysPerMonth[viewMonth];
      if ((viewYear & 3) == 0 && viewMonth == 1) {
         days++;
      }
      return days;
   }

   private static void invalidateBackground(Graphics g) {
      needsBgRedraw = true;
      needsRedraw = true;
      drawBackground(g);
   }

   /**
    * Tiles background sprite 1 along the bottom above the bar, or centres it when it is wide
    * enough. Without it, a vertical gradient is drawn from white with 10-bit fixed-point colour
    * steps. Example: the red step sums to 138240 over the height, which is 135 levels, so the
    * bottom is about (120, 227, 242).
    */
   static void drawBackground(Graphics g) {
      if (sprites[1] != null) {
         applyClip(g);
         g.setColor(0xffffff);
         g.fillRect(0, 0, SudokuGame.bufferWidth, SudokuGame.bufferHeight);
         if (sprites[1].width() < SudokuGame.bufferWidth) {
            for (int x = 0; x < SudokuGame.bufferWidth; x += sprites[1].width()) {
               sprites[1].draw(g, x, Engine.screenHeight - sprites[leftIconIndex].height(), Graphics.BOTTOM);
            }
            return;
         }
         sprites[1].draw(g, SudokuGame.halfWidth, SudokuGame.halfHeight, Graphics.HCENTER | Graphics.VCENTER);
         return;
      }
      // Vertical gradient; colour components are kept in 10-bit fixed point.
      int redStep = 138240 / Engine.screenHeight;
      int greenStep = 28672 / Engine.screenHeight;
      int blueStep = 13312 / Engine.screenHeight;
      int red = 261120;
      int green = 261120;
      int blue = red;
      for (int y = 0; y < Engine.screenHeight; y++) {
         g.setColor(red >> 10, green >> 10, blue >> 10);
         g.fillRect(0, y, SudokuGame.bufferWidth, 1);
         red -= redStep;
         green -= greenStep;
         blue -= blueStep;
      }
   }

   /**
    * Formats a time column as m:ss. Example: 125 seconds gives 2:05. The combined view sums
    * categories with a nonzero value, averaging them when average is set. A zero shows "--:--",
    * except column 9, which shows 0:00.
    */
   private static void drawStatRow(Graphics g, int column, int x, int y, boolean average, int anchor) {
      int seconds;
      if (categoryIndex == 3) {
         int count = 0;
         seconds = 0;
         for (int i = 0; i < 3; i++) {
            if (statsTable[i][column] > 0) {
               seconds += statsTable[i][column];
               count++;
            }
         }
         if (count > 0 && average) {
            seconds /= count;
         }
      } else {
         seconds = statsTable[categoryIndex][column];
      }
      int rest = seconds % 60;
      if (seconds == 0 && column != 9) {
         drawText(g, "--:--", x, y, anchor, 3);
         return;
      }
      if (rest < 10) {
         drawText(g, seconds / 60 + ":0" + rest, x, y, anchor, 3);
         return;
      }
      drawText(g, seconds / 60 + ":" + rest, x, y, anchor, 3);
   }

   private static void drawMapCells(Graphics g) {
      int offsetY = SudokuGame.halfHeight - mapCoords[0][1];
      for (int region = 0; region < mapCoords.length; region++) {
         for (int i = 0; i < mapCoords[region].length; i += 2) {
            byte value = gridCells[region][i >> 1];
            sprites[tileSprite].drawFrame(g, SudokuGame.halfWidth + mapCoords[region][i], mapCoords[region][i + 1] + offsetY, value, 0);
            // The current node is highlighted; in stages 2 and 3 it blinks, four frames on and
            // four off.
            if (region == gridRegion && i >> 1 == gridCell && (gameStage != 3 && gameStage != 2 || (frameCounter & 4) != 0)) {
               sprites[15].drawFrame(g, SudokuGame.halfWidth + mapCoords[region][i], mapCoords[region][i + 1] + offsetY, 6, 0);
            }
         }
      }
      drawMoveMarkers(g);
   }

   /**
    * Lists the open neighbours of the current node. A ring-1 node k links to the centre and ring-2
    * nodes 2k to 2k + 2. A ring-2 node links to the ring-1 node or nodes beside it, its ring-2
    * neighbours, and ring-3 nodes k - 1 and k. A ring-3 node links to ring-2 nodes k and k + 1.
    * The centre has none.
    */
   private static void buildMoveList() {
      moveCount = 0;
      switch (gridRegion) {
         case 1: {
            int first = gridCell << 1;
            addMoveCell(0, 0);
            addMoveCell(2, first);
            addMoveCell(2, first + 1);
            addMoveCell(2, first + 2);
            return;
         }
         case 2:
            if ((gridCell & 1) == 0) {
               addMoveCell(1, (gridCell >> 1) - 1);
            }
            addMoveCell(1, gridCell >> 1);
            addMoveCell(2, gridCell - 1);
            addMoveCell(2, gridCell + 1);
            addMoveCell(3, gridCell - 1);
            addMoveCell(3, gridCell);
            return;
         case 3:
            addMoveCell(2, gridCell);
            addMoveCell(2, gridCell + 1);
            break;
         default:
            break;
      }
   }

   /**
    * Wraps an index one step past either end, which covers every value the callers pass, then
    * keeps the node only when it is open (below 3).
    */
   private static void addMoveCell(int region, int cell) {
      if (cell >= gridCells[region].length) {
         cell = 0;
      } else if (cell < 0) {
         cell = gridCells[region].length - 1;
      }
      if (gridCells[region][cell] < 3) {
         moveTargets[moveCount][0] = region;
         moveTargets[moveCount][1] = cell;
         moveCount++;
      }
   }

   /**
    * Marker frame i stands for number key i + 1 in updateMapGame.
    */
   private static void drawMoveMarkers(Graphics g) {
      int offsetY = SudokuGame.halfHeight - mapCoords[0][1];
      for (int i = 0; i < moveCount; i++) {
         int region = moveTargets[i][0];
         int index = moveTargets[i][1] << 1;
         int x = SudokuGame.halfWidth + mapCoords[region][index];
         int y = offsetY + mapCoords[region][index + 1];
         sprites[15].drawFrame(g, x, y, i, 0);
      }
   }

   /**
    * Draws a text page in font. The about screen redraws every frame because it scrolls by itself;
    * other pages redraw only when the scroll changed. The page is centred in the list area, and
    * the text moves left to make room for the scroll bar.
    */
   private static void drawTextPage(Graphics g, int font) {
      if (needsScrollRedraw || screenId == 4) {
         int lineH = fonts[font].getHeight();
         boolean canScrollUp = topLine > 0;
         boolean canScrollDown = topLine + pageSize < lineCount;
         drawHud(g, false);
         int height = pageSize * lineH;
         int y = titleBottom + itemGap;
         int pages = (lineCount - 1) / pageSize;
         int offset;
         if (screenId == 4) {
            offset = -scrollOffset;
            height = listHeight;
         } else {
            offset = scrollFrac;
            y += listHeight - height >> 1;
            if (pages > 0) {
               drawScrollBar(g, y, height, canScrollUp, canScrollDown, pages);
            }
         }
         g.setClip(0, titleBottom + itemGap, Engine.screenWidth, listHeight);
         int x = SudokuGame.halfWidth;
         if (showScrollBar && (canScrollUp || canScrollDown)) {
            x -= edgeInset;
         }
         fonts[font].drawPaged(g, textPack, x, y, wrapWidth, height, offset, Graphics.HCENTER);
         needsScrollRedraw = false;
      }
   }

   /**
    * Up and down move a whole page at a time; updateTextScroll then animates the move.
    */
   private static void handleScrollInput() {
      boolean canScrollUp = topLine > 0;
      boolean canScrollDown = topLine + pageSize < lineCount;
      if (SudokuGame.wasPressed(Canvas.UP) && canScrollUp) {
         topLine -= pageSize;
         arrowUpTimer = 5;
         arrowDownTimer = 0;
         needsScrollRedraw = true;
         return;
      }
      if (SudokuGame.wasPressed(Canvas.DOWN) && canScrollDown) {
         topLine += pageSize;
         arrowDownTimer = 5;
         arrowUpTimer = 0;
         needsScrollRedraw = true;
      }
   }

   /**
    * Resets the code sequence and lays out the about text nearly full width in font 3. aboutScroll
    * starts one line negative, so the text first sits a line low and scrolls up into place.
    */
   private static void openAbout() {
      cheatProgress = 0;
      cheatKeyHeld = false;
      startScreen(4, -1, 25, 4);
      holdStartMs = 0L;
      String text = Engine.text(19) + "\n\n" + Engine.text(252) + " " + SudokuGame.version;
      if (!SudokuGame.fullVersion) {
         text = text + " " + Engine.text(34);
      }
      layoutText(text + "\n\n" + Engine.text(250) + "\n\n" + Engine.text(251), Engine.screenWidth - 2, 3);
      aboutScroll = -fonts[3].getHeight();
      topLine = 0;
      int textHeight = lineCount * fonts[3].getHeight();
      if (textHeight < listHeight) {
         scrollOffset = listHeight - textHeight >> 1;
         return;
      }
      int overflow = textHeight - listHeight;
      if (aboutScroll > overflow) {
         scrollOffset = -overflow;
         return;
      }
      scrollOffset = -aboutScroll;
   }

   private static void handleMenuScroll() {
      int count = menuItems.length;
      // Once per screen the scroll-bar height is rounded down to whole units of sprite 81's frame
      // height, with at least three units. Example: four rows of 30 give 132; with 16-pixel units
      // that is 8 units, or 128.
      if (sprites[81] != null && ticksStart == -1) {
         int unit = sprites[81].frameHeight(0);
         barWidth = visibleRows * (4 + rowHeight) - 4;
         barWidth /= unit;
         if (barWidth < 3) {
            barWidth = 3;
         }
         barWidth *= unit;
         ticksStart = sprites[9].width() + (sprites[81].frameWidth(0) >> 1);
      }
      // The cursor wraps at both ends, and scrollPixel restarts so the highlight slides in again.
      if (SudokuGame.wasPressed(Canvas.DOWN) && count > 1) {
         Engine.playSound(12);
         arrowDownTimer = 5;
         arrowUpTimer = 0;
         scrollPixel = 0;
         if (cursorIndex < count - 1) {
            cursorIndex++;
            return;
         }
         cursorIndex = 0;
         return;
      }
      if (SudokuGame.wasPressed(Canvas.UP) && count > 1) {
         Engine.playSound(12);
         arrowUpTimer = 5;
         arrowDownTimer = 0;
         scrollPixel = 0;
         if (cursorIndex > 0) {
            cursorIndex--;
            return;
         }
         cursorIndex = count - 1;
      }
   }

   /**
    * Draws the visible menu rows, right-aligned at textX. scrollTop is first adjusted so the
    * cursor row is on screen; a negative scrollTop is treated as 0. While a popup moves, rows
    * slide with it.
    */
   private static void drawMenuItems(Graphics g) {
      int y = menuTop;
      if (screenId == 12) {
         y = menuBodyY;
      }
      int count = menuItems.length;
      if (count > visibleRows && scrollTop >= 0) {
         int offset = cursorIndex - scrollTop;
         if (offset >= visibleRows) {
            scrollTop = cursorIndex - (visibleRows - 1);
         } else if (offset < 0) {
            scrollTop = cursorIndex;
         }
      } else {
         scrollTop = 0;
      }
      int index = scrollTop;
      int halfRow = rowHeight >> 1;
      applyClip(g);
      int highlightWidth = sprites[9].frameWidth(0);
      int textX = highlightWidth - highlightWidth / 5;
      int arrowWidth = sprites[8].partWidth(0);
      if (transitionState != 0) {
         textX -= contentWidth - (scrollAnim >> 10);
      }
      for (int row = 0; row < visibleRows && index < count; index++, row++) {
         int slide;
         int font;
         if (index == cursorIndex) {
            slide = scrollPixel >> 10;
            if (transitionState != 0) {
               slide -= contentWidth - (scrollAnim >> 10);
            }
            sprites[9].draw(g, -(scrollEndPx >> 10) + slide, y, 0);
            if (count > 1 && !paused && (SudokuGame.fullVersion || screenId != 16)) {
               sprites[8].drawFrame(g, textX + arrowWidth + slide, y + halfRow - 3, arrowUpTimer == 0 ? 4 : 0, 0);
               sprites[8].drawFrame(g, textX + arrowWidth + slide, y + halfRow, arrowDownTimer == 0 ? 6 : 2, 0);
            }
            if (showsSideArrows(menuItems[cursorIndex])) {
               sprites[8].drawFrame(g, textX + arrowWidth + arrowWidth + slide, y + halfRow - 1, arrowRightTimer == 0 ? 5 : 1, 0);
               sprites[8].drawFrame(g, 2 + slide, y + halfRow - 1, arrowLeftTimer == 0 ? 7 : 3, 0);
            }
            if (screenId == 16 || screenId == 3 && menuItems[index] != 160 || screenId == 18 || screenId == 12) {
               arrowWidth = textWidth(Engine.text(menuItems[cursorIndex]).toUpperCase(), 0) + 8 >> 1;
            }
            applyClip(g);
            font = 0;
            scrollPixel += scrollEndPx - scrollPixel >> 2;
         } else {
            slide = 0;
            font = 0;
         }
         // Unavailable rows use font 2: reveal with no revealable cell, type 61 before that
         // difficulty is unlocked, and lite mode-select rows after the first.
         if (menuItems[index] == 155 && !canRevealCell() || menuItems[index] == 61 && maxDifficulty <= SudokuGame.mode && screenId == 16 || screenId == 16 && !SudokuGame.fullVersion && index != 0) {
            font = 2;
         }
         // Items 17 and 35 show the link title instead of their text.
         if (menuItems[index] != 17 && menuItems[index] != 35) {
            int textId = menuItems[index];
            if (textId == 56 && SudokuGame.mode == 2) {
               textId = 57;
            }
            drawText(g, Engine.text(textId).toLowerCase(), textX + slide, y + halfRow, Graphics.RIGHT | Graphics.VCENTER, font);
         } else {
            drawText(g, SudokuGame.linkTitle.toLowerCase(), textX + slide, y + halfRow, Graphics.RIGHT | Graphics.VCENTER, font);
         }
         y += rowHeight + 4;
      }
   }

   /**
    * Left and right arrows show on rows that left and right change.
    */
   private static boolean showsSideArrows(int item) {
      switch (screenId) {
         case 3:
            return item != 160;
         case 12:
         case 21:
            return true;
         case 16:
            return item != 187 && item != 188 && item != 189;
         default:
            return false;
      }
   }

   /**
    * The thumb moves in steps of the track length divided by the page count, in 10-bit fixed
    * point. Example: height 105 and pages 4 give 25600, so page 2 puts the thumb 50 pixels down.
    */
   private static void drawScrollBar(Graphics g, int y, int height, boolean canScrollUp, boolean canScrollDown, int pages) {
      applyClip(g);
      g.setColor(0xe9025e);
      g.fillRect(scrollBarX, y, itemGap, height - 1);
      if (canScrollUp) {
         sprites[8].drawFrame(g, scrollBarX + 1, y, 0, 0);
      }
      if (canScrollDown) {
         sprites[8].drawFrame(g, scrollBarX + 1, y + height - 1, 2, 0);
      }
      int step = (height - 5 << 10) / pages;
      int thumbY = step * (topLine / pageSize) >> 10;
      g.fillRect(scrollBarX - 2, y + thumbY, itemGap + 4, 5);
   }

   /**
    * Switches to a screen and resets per-screen state: cursor, scroll, redraw flags, menu, input
    * and timer. An open popup is sent into its closing slide. Splash and loading screens keep the
    * previous soft-key texts.
    */
   private static void startScreen(int screen, int leftKey, int rightKey, int title) {
      Engine.flush();
      bgDrawn = false;
      canvasReady = false;
      int oldMonth = monthNow;
      computeDate();
      // A new month moves the current month's entries to the previous-month half, clears the
      // current half and saves.
      if (screen != 100 && oldMonth != monthNow) {
         for (int i = 0; i < 31; i++) {
            dayStates[i + 31] = dayStates[i];
            dayStates[i] = 17185;
         }
         saveGame(-1);
      }
      cursorIndex = 0;
      scrollFrac = 0;
      if (transitionState != 0) {
         transitionState = 2;
      }
      needsBgRedraw = true;
      needsRedraw = true;
      scrollEndPx = Engine.screenWidth << 5;
      scrollPixel = scrollEndPx;
      titleId = title;
      screenId = screen;
      menuItems = null;
      Engine.clearInput();
      if (screen != 100) {
         SudokuGame.screenState = 1;
      }
      if (screen != 100 && screen != 101) {
         leftSoftKeyText = leftKey;
         rightSoftKeyText = rightKey;
      }
      switch (screen) {
         case 2:
         case 6:
         case 11:
            needsScrollRedraw = true;
            showScrollBar = true;
            break;
         case 4:
            needsScrollRedraw = true;
            break;
         default:
            needsScrollRedraw = false;
            showScrollBar = false;
            break;
      }
      lastTickMs = Engine.now();
      ticksStart = -1;
   }

   /**
    * On the map outside screenState 2 the map background is redrawn instead. Otherwise the bottom
    * bar is drawn from the seasonal sprites, or as a coloured strip without them, and the event
    * icon is added over menus. Soft keys are drawn on every screen except the language picker.
    */
   static void drawFooter(Graphics g) {
      if (screenId == 17 && SudokuGame.screenState != 2) {
         drawMapBackground();
      } else {
         int height = Engine.screenHeight;
         g.setClip(0, 0, Engine.screenWidth, height);
         if (sprites[leftIconIndex] != null) {
            int right = Engine.screenWidth;
            if (Engine.resourceStatus(rightIconIndex) != -2 && menuItems != null && SudokuGame.screenState == 1 && screenId != 12) {
               sprites[rightIconIndex].draw(g, Engine.screenWidth, Engine.screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
               right -= sprites[rightIconIndex].width();
            }
            if (right > sprites[leftIconIndex].width()) {
               sprites[leftIconIndex].draw(g, 0, Engine.screenHeight, Graphics.BOTTOM);
            }
            sprites[leftIconIndex].draw(g, right, Engine.screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
         } else {
            int top = height - bottomBarHeight;
            g.setColor(0xffffff);
            g.fillRect(0, top, Engine.screenWidth, 1);
            g.setColor(themeColors[difficulty + 4]);
            g.fillRect(0, top + 1, Engine.screenWidth, bottomBarHeight - 1);
         }
         if (Engine.resourceStatus(39) != -2 && SudokuGame.screenState == 1 && todayEvent != -1 && menuItems != null) {
            sprites[40].drawFrame(g, SudokuGame.halfWidth, Engine.screenHeight, difficulty, 0);
            sprites[39].drawFrame(g, SudokuGame.halfWidth, Engine.screenHeight, todayEvent, 0);
         }
      }
      if (screenId != 102) {
         drawSoftKeys(g);
      }
   }

   /**
    * A popup in state 1 shows its own keys; -1 hides a key.
    */
   private static void drawSoftKeys(Graphics g) {
      int left;
      int right;
      if (transitionState == 1) {
         left = popupLeftKey;
         right = popupRightKey;
      } else {
         left = leftSoftKeyText;
         right = rightSoftKeyText;
      }
      if (left != -1) {
         g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
         drawText(g, Engine.text(left).toLowerCase(), marginX, softKeyY, 0, 0);
      }
      if (right != -1) {
         g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
         drawText(g, Engine.text(right).toLowerCase(), Engine.screenWidth - marginX, softKeyY, Graphics.RIGHT, 0);
      }
   }

   private static void clearMenu() {
      menuItems = null;
      Engine.clearInput();
      Engine.flush();
   }

   public static int textWidth(String text, int font) {
      return fonts[font].stringWidth(text);
   }

   public static void drawText(Graphics g, String text, int x, int y, int anchor, int font) {
      fonts[font].drawString(g, text, x, y, anchor);
   }

   /**
    * Order matters: startScreen clears the menu and queue state first, then the game queue is set
    * for stepLoading. Practice is switched off here, so the bonus menu sets it again after this
    * call.
    */
   private static void startGameLoading() {
      SudokuGame.releaseAudio();
      startScreen(9, -1, -1, 14);
      clearMenu();
      queueIndex = 0;
      SudokuGame.screenState = 1;
      queue = gameQueue;
      SudokuGame.practiceMode = false;
   }

   /**
    * Encodes text for font, counting lines at width; draw textPack with the same font.
    */
   private static void layoutText(String text, int width, int font) {
      wrapWidth = width;
      textPack = fonts[font].encode(text);
      lineCount = fonts[font].countLines(textPack, width);
   }

   /**
    * Loads a sprite if it is missing and available. Ids 41 to 52 are handed to
    * SudokuGame.cacheSprite and not kept here. Returns false only when loading fails; an already
    * loaded or unavailable sprite returns true.
    */
   public static boolean ensureSprite(int id) {
      if (sprites[id] == null && Engine.resourceStatus(id) != -2) {
         try {
            sprites[id] = ResourceLoader.load(id, 0);
            if (id >= 41 && id <= 52) {
               SudokuGame.cacheSprite(id);
               sprites[id].prepare();
               sprites[id] = null;
            } else {
               sprites[id].prepare();
            }
         } catch (Throwable t) {
            return false;
         }
      }
      return true;
   }

   /**
    * Draws the backdrop and either the logo or the title bar. The bar has a gap with an up arrow
    * whenever viewMonth equals monthNow, and is drawn whole otherwise.
    */
   private static void drawHud(Graphics g, boolean withLogo) {
      SudokuGame.drawBackdrop(g);
      applyClip(g);
      if (withLogo) {
         drawLogo(g, itemPadding);
      } else {
         g.setColor(0xe9025e);
         if (viewMonth == monthNow) {
            int arrowWidth = sprites[8].frameWidth(0);
            g.fillRect(0, marginY + lineHeight, SudokuGame.halfWidth - arrowWidth, itemGap);
            g.fillRect(SudokuGame.halfWidth + arrowWidth, marginY + lineHeight, SudokuGame.halfWidth - arrowWidth, itemGap);
            sprites[8].drawFrame(g, SudokuGame.halfWidth, marginY + lineHeight + itemGap, 0, 0);
         } else {
            g.fillRect(0, marginY + lineHeight, Engine.screenWidth, itemGap);
         }
         if (titleId != -1) {
            drawText(g, Engine.text(titleId).toLowerCase(), marginX, marginY, 0, 0);
         }
      }
      if (menuItems != null) {
         drawMenuItems(g);
      }
   }

   /**
    * Reads saved progress; the lite version only resets. Slot -1 reads record 0 (flags, dates,
    * awards, day states from byte 53, two bytes each), records 1 to 4 (map rings), 5 (map state)
    * and 6 (stats, three bytes each). Another slot reads record 7 + slot: six flag bytes, two
    * three-byte values and 100 two-byte cells. storageIdle is false while this runs.
    */
   public static void loadSave(int slot) {
      if (SudokuGame.fullVersion) {
         SudokuGame.storageIdle = false;
         if (slot == -1) {
            byte[] data = Engine.loadRecord(0);
            // Byte 0 must hold 47; anything else is treated as no save and progress is reset.
            if (data != null && data[0] == 47) {
               musicOn = data[1] == 1;
               sfxOn = data[2] == 1;
               vibrateOn = data[4] == 1;
               unlockFlags = data[3];
               lastPlayedDay = data[5];
               lastPlayedMonth = data[6];
               savedPuzzles = data[7];
               streak = data[14];
               byte savedDay = data[18];
               byte savedMonth = data[19];
               int savedYear = data[20] + 2009;
               int savedDate = dayOfYear(savedDay, savedMonth, savedYear);
               int today = dayOfYear(dayNow, monthNow, yearNow);
               lastDay = data[8];
               lastMonth = data[9];
               lastYearOffset = data[10];
               journeyMinutes = data[16] & 0xff;
               journeyMinutes |= data[17] << 8 & 0xff00;
               // Count consecutive days played; the fifth one earns an award.
               if (today - savedDate != 1 && (today != 0 || savedDay != 30 || savedMonth != 11 || yearNow - savedYear != 1)) {
                  // Same-day play keeps the streak as it is.
                  if (today != savedDate || yearNow != savedYear) {
                     streak = 1;
                  }
               } else if (streak == 4) {
                  unlockAward(10);
               } else {
                  streak++;
               }
               awardFlags = data[11] & 0xff;
               awardFlags |= data[12] << 8 & 0xff00;
               maxDifficulty = data[15];
               extraFlag = data[13];
               int pos = 53;
               for (int i = 0; i < dayStates.length; i++) {
                  int low = data[pos] & 0xff;
                  pos++;
                  int value = low | data[pos] << 8 & 0xff00;
                  pos++;
                  dayStates[i] = value;
               }
               updateDayCounter(savedMonth, savedYear);
               for (int i = 0; i < gridCells.length; i++) {
                  gridCells[i] = Engine.loadRecord(1 + i);
               }
               byte[] map = Engine.loadRecord(5);
               gridRegion = map[0];
               gridCell = map[1];
               prevRegion = map[2];
               prevCell = map[3];
               difficulty = map[4];
               gameStage = map[5];
               SudokuGame.solved = map[6] == 1;
               gameFinished = map[7] == 1;
               byte[] stats = Engine.loadRecord(6);
               int offset = 0;
               for (int category = 0; category < 3; category++) {
                  for (int column = 0; column < 10; column++) {
                     int value = stats[offset] & 0xff | stats[offset + 1] << 8 & 0xff00 | stats[offset + 2] << 16 & 0xff0000;
                     statsTable[category][column] = value;
                     offset += 3;
                  }
               }
            } else {
               resetProgress(false);
            }
         } else {
            int pos = 0;
            byte[] data = Engine.loadRecord(7 + slot);
            for (int i = 0; i <= 5; i++) {
               SudokuGame.saveSlots[slot][i] = data[pos];
               pos++;
            }
            for (int i = 6; i <= 7; i++) {
               int value = data[pos] & 0xff | data[pos + 1] << 8 & 0xff00 | data[pos + 2] << 16 & 0xff0000;
               SudokuGame.saveSlots[slot][i] = value;
               pos += 3;
            }
            for (int col = 0; col < 10; col++) {
               for (int row = 0; row < 10; row++) {
                  short low = (short) (data[pos] & 0xff);
                  pos++;
                  short value = (short) (low | data[pos] << 8 & 0xff00);
                  pos++;
                  SudokuGame.puzzleCells[row][col][slot] = value;
               }
            }
         }
      } else {
         resetProgress(false);
      }
      SudokuGame.storageIdle = true;
   }

   /**
    * Brings dayStates up to the current month. A save from a later month marks every day as
    * started. A gap of two or more months clears everything. Exactly one month moves the current
    * month's entries to the previous-month half. Each case saves, then the totals are recomputed.
    */
   private static void updateDayCounter(int month, int year) {
      year -= 2009;
      int saved = year * 12 + month;
      int current = (yearNow - 2009) * 12 + monthNow;
      if (saved > current) {
         fillDayStates(17186);
         saveGame(-1);
      } else if (current - saved > 1) {
         fillDayStates(17185);
         saveGame(-1);
      } else if (current - saved == 1) {
         for (int i = 0; i < 31; i++) {
            dayStates[i + 31] = dayStates[i];
            dayStates[i] = 17185;
         }
         saveGame(-1);
      }
      recalcTotals(true);
   }

   /**
    * Sums scored days (values below the markers) for the current or previous month. Awards 11 and
    * 12 are queued at 20000 and 80000 points, but only for the current month.
    */
   private static void recalcTotals(boolean currentMonth) {
      pointTotal = 0;
      int base = 0;
      if (!currentMonth) {
         base = 31;
      }
      for (int i = 0; i < 31; i++) {
         if (dayStates[i + base] < 17185) {
            pointTotal += dayStates[i + base];
         }
      }
      if (currentMonth) {
         if (pointTotal >= 20000) {
            unlockAward(11);
         }
         if (pointTotal >= 80000) {
            unlockAward(12);
         }
      }
   }

   private static void fillDayStates(int value) {
      for (int i = 0; i < dayStates.length; i++) {
         dayStates[i] = value;
      }
      pointTotal = 0;
   }

   /**
    * Restores default progress. Each slot's flags become 12, which sets bits 2 and 3, the reveal
    * and check options in openPauseMenu. Slot 0 starts at help level 2.
    */
   private static void resetProgress(boolean save) {
      awardFlags = 0;
      musicOn = true;
      sfxOn = true;
      vibrateOn = true;
      journeyMinutes = 0;
      savedPuzzles = 0;
      lastPlayedDay = -1;
      extraFlag = 0;
      streak = 1;
      computeDate();
      SudokuGame.solved = false;
      unlockFlags = 0;
      difficulty = 0;
      maxDifficulty = 0;
      resetMap();
      for (int i = 0; i < 6; i++) {
         SudokuGame.saveSlots[i][0] = 0;
         SudokuGame.saveSlots[i][1] = i == 0 ? 2 : 0;
         SudokuGame.saveSlots[i][5] = 12;
         SudokuGame.saveSlots[i][6] = 0;
      }
      for (int category = 0; category < 3; category++) {
         for (int column = 0; column < 10; column++) {
            statsTable[category][column] = 0;
         }
      }
      fillDayStates(17185);
      if (save) {
         saveGame(-1);
      }
   }

   /**
    * Writes the shared records in the layout loadSave reads, with 47 in byte 0 as the marker. Slot
    * -1 skips the puzzle record. The lite version writes nothing, but storageIdle is still raised
    * again.
    */
   public static void saveGame(int slot) {
      SudokuGame.storageIdle = false;
      if (SudokuGame.fullVersion) {
         byte[] data = new byte[177];
         data[0] = 47;
         data[1] = (byte) (musicOn ? 1 : 0);
         data[2] = (byte) (sfxOn ? 1 : 0);
         data[4] = (byte) (vibrateOn ? 1 : 0);
         data[3] = unlockFlags;
         data[8] = (byte) lastDay;
         data[9] = (byte) lastMonth;
         data[10] = (byte) lastYearOffset;
         data[7] = (byte) savedPuzzles;
         data[15] = maxDifficulty;
         data[5] = (byte) lastPlayedDay;
         data[6] = (byte) lastPlayedMonth;
         data[14] = (byte) streak;
         data[18] = (byte) dayNow;
         data[19] = (byte) monthNow;
         data[20] = (byte) (yearNow - 2009);
         data[16] = (byte) (journeyMinutes & 0xff);
         data[17] = (byte) (journeyMinutes >> 8);
         data[11] = (byte) (awardFlags & 0xff);
         data[12] = (byte) (awardFlags >> 8 & 0xff);
         data[13] = (byte) extraFlag;
         int pos = 53;
         for (int i = 0; i < dayStates.length; i++) {
            data[pos] = (byte) (dayStates[i] & 0xff);
            pos++;
            data[pos] = (byte) (dayStates[i] >> 8 & 0xff);
            pos++;
         }
         Engine.saveRecord(0, data);
         for (int i = 0; i < gridCells.length; i++) {
            Engine.saveRecord(1 + i, gridCells[i]);
         }
         byte[] map = new byte[8];
         map[0] = (byte) gridRegion;
         map[1] = (byte) gridCell;
         map[2] = (byte) prevRegion;
         map[3] = (byte) prevCell;
         map[4] = difficulty;
         map[5] = (byte) gameStage;
         map[6] = (byte) (SudokuGame.solved ? 1 : 0);
         map[7] = (byte) (gameFinished ? 1 : 0);
         Engine.saveRecord(5, map);
         byte[] stats = new byte[90];
         int offset = 0;
         for (int category = 0; category < 3; category++) {
            for (int column = 0; column < 10; column++) {
               stats[offset] = (byte) (statsTable[category][column] & 0xff);
               offset++;
               stats[offset] = (byte) (statsTable[category][column] >> 8 & 0xff);
               offset++;
               stats[offset] = (byte) (statsTable[category][column] >> 16 & 0xff);
               offset++;
            }
         }
         Engine.saveRecord(6, stats);
         if (slot != -1) {
            byte[] record = new byte[1272];
            int index = 0;
            for (int i = 0; i <= 5; i++) {
               record[index] = (byte) SudokuGame.saveSlots[slot][i];
               index++;
            }
            for (int i = 6; i <= 7; i++) {
               record[index] = (byte) (SudokuGame.saveSlots[slot][i] & 0xff);
               index++;
               record[index] = (byte) (SudokuGame.saveSlots[slot][i] >> 8 & 0xff);
               index++;
               record[index] = (byte) (SudokuGame.saveSlots[slot][i] >> 16 & 0xff);
               index++;
            }
            for (int col = 0; col < 10; col++) {
               for (int row = 0; row < 10; row++) {
                  record[index] = (byte) (SudokuGame.puzzleCells[row][col][slot] & 0xff);
                  index++;
                  record[index] = (byte) (SudokuGame.puzzleCells[row][col][slot] >> 8 & 0xff);
                  index++;
               }
            }
            Engine.saveRecord(7 + slot, record);
         }
      }
      SudokuGame.storageIdle = true;
   }

   /**
    * Resets the clip to the whole screen.
    */
   static void applyClip(Graphics g) {
      g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
      g.clipRect(0, 0, Engine.screenWidth, Engine.screenHeight);
   }

   /**
    * Builds the pause menu. The size computed first must equal the items appended: 8, the two code
    * items, the reveal and check items from slot flag bits 2 and 3, then 9, 3 and 127, 151 for
    * modes up to 2, and 130.
    */
   static void openPauseMenu(int selectedItem) {
      startScreen(10, 26, -1, 22);
      if (SudokuGame.mode != 6 && (SudokuGame.mode != 5 || !SudokuGame.practiceMode)) {
         if (SudokuGame.solved) {
            menuItems = new int[]{8};
         } else if (!SudokuGame.fullVersion) {
            menuItems = new int[]{8, 9, 23};
         } else {
            int size = 5;
            if (SudokuGame.mode <= 2) {
               size++;
            }
            if (SudokuGame.cheatsEnabled) {
               size += 2;
            }
            boolean revealOption = false;
            boolean checkOption = false;
            if (SudokuGame.mode < 3) {
               if ((SudokuGame.saveSlots[SudokuGame.mode][5] & 4) != 0) {
                  revealOption = true;
               }
               checkOption = (SudokuGame.saveSlots[SudokuGame.mode][5] & 8) != 0 && SudokuGame.level != 2;
            }
            if (revealOption) {
               size++;
            }
            if (checkOption) {
               size++;
            }
            int n = 0;
            menuItems = new int[size];
            menuItems[0] = 8;
            n++;
            if (SudokuGame.cheatsEnabled) {
               menuItems[1] = 175;
               n++;
               menuItems[2] = 176;
               n++;
            }
            if (revealOption) {
               menuItems[n] = 155;
               n++;
            }
            if (checkOption) {
               menuItems[n] = 156;
               n++;
            }
            menuItems[n] = 9;
            n++;
            menuItems[n] = 3;
            n++;
            menuItems[n] = 127;
            n++;
            if (SudokuGame.mode <= 2) {
               menuItems[n] = 151;
               n++;
            }
            menuItems[n] = 130;
         }
      } else {
         menuItems = new int[]{8, 23};
      }
      // Centres the cursor row; drawMenuItems later corrects a start that is out of range.
      cursorIndex = findMenuIndex(selectedItem);
      scrollTop = cursorIndex - (visibleRows >> 1);
   }

   /**
    * Returns the row holding item, or 0 when absent; menuItems must not be empty.
    */
   private static int findMenuIndex(int item) {
      int index = 0;
      while (menuItems[index] != item) {
         index++;
         if (index >= menuItems.length) {
            return 0;
         }
      }
      return index;
   }

   /**
    * Opens the overlay except on the language, splash and loading screens.
    */
   static void requestOverlay() {
      frozen = showingOutro;
      if (screenId != 102 && screenId != 100 && screenId != 101 && !overlayOpen) {
         overlayOpen = true;
      }
   }

   /**
    * Font 0 also sets lineHeight. The startup queue loads fonts 1 to 3, and font 3 uses different
    * resources.
    */
   static void loadFont(int index) {
      switch (index) {
         case 0:
            fonts[0] = new BitmapFont(84, 83, 0xe9025e);
            lineHeight = fonts[0].setLineSpacing(-2);
            return;
         case 1:
            fonts[1] = new BitmapFont(84, 83, 0xffffff);
            fonts[1].setLineSpacing(-2);
            return;
         case 2:
            fonts[2] = new BitmapFont(84, 83, 0x707070);
            fonts[2].setLineSpacing(-2);
            return;
         case 3:
            fonts[3] = new BitmapFont(86, 85, 0xe9025e);
            break;
         default:
            break;
      }
   }

   // Returns the only language offered by the application properties, or -1 to let the player choose.
   private static int detectLanguage() {
      int count = langNames[0].length;
      langEnabled = new boolean[count];
      langEnabledCount = 0;
      int found = -1;
      String list = Engine.appProperty("C2M-LangList");
      if (list != null) {
         for (int i = 0; i < count; i++) {
            if (list.indexOf(Engine.languageCodes[i]) >= 0) {
               langEnabled[i] = true;
               found = i;
               langEnabledCount++;
            } else if (Engine.languageCodes[i].compareTo("en-GB") == 0 && list.indexOf("en-US") >= 0
                  || Engine.languageCodes[i].compareTo("en-US") == 0 && list.indexOf("en-GB") >= 0) {
               englishVariant = true;
               langEnabled[i] = true;
               found = i;
               langEnabledCount++;
            }
         }
      }
      if (langEnabledCount == 1) {
         return found;
      }
      // With no offered language found, every language is offered.
      if (langEnabledCount == 0) {
         langEnabledCount = count;
         for (int i = 0; i < count; i++) {
            langEnabled[i] = true;
         }
      }
      return -1;
   }

   /**
    * An information popup with only key 30. finishPrompt never sees it, because its id is -1.
    */
   static void showHint(String text) {
      lastPromptId = -1;
      showText(text, 30, -1, 0);
      Engine.clearInput();
   }

   static void setSoftKeys(int leftKey, int rightKey) {
      leftSoftKeyText = leftKey;
      rightSoftKeyText = rightKey;
      needsRedraw = true;
   }

   // Fills every ring of the map with level values 0 to 2 in random order.
   private static void resetMap() {
      int count = mapCoords.length;
      // The centre node's level is difficulty modulo 3.
      gridCells[0][0] = (byte) (difficulty % 3);
      for (int region = 1; region < count; region++) {
         int i;
         // Fills from the end in runs of 0, 1, 2. For eight nodes this sets indexes 7 to 2, and
         // the leftover indexes get distinct random levels. Twenty random swaps then mix the ring.
         for (i = gridCells[region].length - 1; i >= 2; i--) {
            gridCells[region][i] = 0;
            i--;
            gridCells[region][i] = 1;
            i--;
            gridCells[region][i] = 2;
         }
         boolean[] used = new boolean[3];
         for (; i >= 0; i--) {
            int value;
            do {
               value = SudokuGame.rand(3);
            } while (used[value]);
            used[value] = true;
            gridCells[region][i] = (byte) value;
         }
         int length = gridCells[region].length;
         if (length > 1) {
            for (int swap = 0; swap < 20; swap++) {
               int first = SudokuGame.rand(length);
               int second = SudokuGame.rand(length);
               byte value = gridCells[region][first];
               gridCells[region][first] = gridCells[region][second];
               gridCells[region][second] = value;
            }
         }
      }
      // The journey starts at node 0 of the outer ring, in stage 6 with no time spent.
      gridRegion = gridCells.length - 1;
      prevRegion = gridRegion;
      gridCell = 0;
      prevCell = 0;
      gameStage = 6;
      journeyMinutes = 0;
      SudokuGame.saveSlots[4][5] = 0;
   }

   /**
    * Runs the map each tick. Back leaves except during the delay before a puzzle. Stages 0 and 1
    * spin the marker round the outer ring, stage 2 waits for a number key naming a move, 3 waits 2
    * seconds and then hints, 5 loads the puzzle, and 4 ends the journey.
    */
   private static void updateMapGame() {
      if (transitionState != 1 && isBackKey() && gameStage != 3) {
         sprites[backgroundSprite] = null;
         openGameMenu(45);
         Engine.playSound(4);
         return;
      }
      if (transitionState == 1) {
         updatePopup();
         return;
      }
      SudokuGame.tickerOffset -= 3;
      if (SudokuGame.tickerOffset < -SudokuGame.tickerWidth) {
         SudokuGame.tickerOffset += SudokuGame.tickerWidth;
      }
      if (gameStage != 0 && gameStage != 1) {
         if (gameStage == 5) {
            if (transitionState == 0) {
               sprites[backgroundSprite] = null;
               startGameLoading();
            }
         } else if (gameStage == 4) {
            if (transitionState == 0) {
               resetMap();
               saveGame(-1);
               sprites[backgroundSprite] = null;
               returnTo(1, 183);
            }
         } else if (gameStage == 3) {
            if (Engine.now() - lastTickMs > 2000L) {
               gameStage = 5;
               showHint(Engine.text(133) + Engine.text(51 + SudokuGame.level));
            }
         } else {
            int key;
            // Number key n picks moveTargets[n - 1], shown by marker frame n - 1.
            if (transitionState == 0 && SudokuGame.numberKey() != -1 && (key = SudokuGame.numberKey()) >= 1 && key <= moveCount) {
               key--;
               frameCounter = 0;
               prevRegion = gridRegion;
               prevCell = gridCell;
               gridRegion = moveTargets[key][0];
               gridCell = moveTargets[key][1];
               moveCount = 0;
               startMapPuzzle();
            }
            Engine.clearInput();
         }
         return;
      }
      // The marker runs round the ring and slows down once the player has stopped it.
      int loop = gridCells[gridRegion].length << 10;
      // The ring must hold at least one open node or the loop below never ends; openMap checks
      // this before starting a spin.
      stepAccum += stepSpeed;
      if (stepAccum >= loop) {
         stepAccum -= loop;
      }
      do {
         gridCell = stepAccum >> 10;
         if (gridCells[gridRegion][gridCell] >= 3) {
            stepAccum += 1024;
            if (stepAccum >= loop) {
               stepAccum -= loop;
            }
         }
      } while (gridCells[gridRegion][gridCell] >= 3);
      if (gameStage == 0) {
         if (transitionState == 0 && isSelectPressed()) {
            gameStage = 1;
         }
      } else {
         // Once stopped the marker slows by 16/1024 per frame, so from full speed it takes 64
         // frames to stop.
         stepSpeed -= 16;
         prevRegion = gridRegion;
         prevCell = gridCell;
         if (stepSpeed <= 0) {
            startMapPuzzle();
         }
      }
   }

   /**
    * Sets up the puzzle for the current node: level from the node, type from difficulty capped at
    * 3, help level from how near the ring is to the centre (ring 3 gives 0, ring 1 gives 2).
    */
   private static void startMapPuzzle() {
      lastTickMs = Engine.now();
      setSoftKeys(-1, -1);
      gameStage = 3;
      SudokuGame.level = gridCells[gridRegion][gridCell];
      SudokuGame.puzzleType = difficulty;
      if (SudokuGame.puzzleType > 3) {
         SudokuGame.puzzleType = 3;
      }
      SudokuGame.helpLevel = 3 - gridRegion;
      if (SudokuGame.helpLevel > 2) {
         SudokuGame.helpLevel = 2;
      }
      SudokuGame.puzzleSeed = SudokuGame.rand(10000);
   }

   /**
    * Opens the map and decides the next stage. Reaching the centre after a finished puzzle ends
    * the journey and raises the difficulty. A finished puzzle elsewhere offers the moves from the
    * new node. Standing at the start spins the marker again, or starts directly when one node is
    * left. Otherwise the marker returns to the node it left.
    */
   public static void openMap(boolean fresh) {
      if (paused) {
         startScreen(17, -1, 25, -1);
      } else {
         startScreen(17, 26, 25, -1);
      }
      backgroundSprite = 11 + difficulty;
      tileSprite = 16 + difficulty;
      ensureSprite(backgroundSprite);
      ensureSprite(tileSprite);
      ensureSprite(15);
      // Scales the coordinates once, to 43, 69 or 133 percent by screen height. Example: at 128
      // pixels the scale is 440/1024, so (48, 111) becomes (20, 47).
      if (!coordsScaled && (Engine.screenHeight <= 220 || Engine.screenHeight >= 480)) {
         int percent;
         if (Engine.screenHeight <= 160) {
            percent = 43;
         } else if (Engine.screenHeight >= 480) {
            percent = 133;
         } else {
            percent = 69;
         }
         coordsScaled = true;
         int scale = (percent << 10) / 100;
         for (int region = 0; region < mapCoords.length; region++) {
            for (int i = 0; i < mapCoords[region].length; i += 2) {
               mapCoords[region][i] = mapCoords[region][i] * scale >> 10;
               mapCoords[region][i + 1] = mapCoords[region][i + 1] * scale >> 10;
            }
         }
      }
      SudokuGame.setDelay(150);
      drawMapBackground();
      if (fresh) {
         gameStage = 0;
         stepAccum = 0;
         stepSpeed = 1024;
         moveCount = 0;
         gameFinished = false;
         if ((unlockFlags & 0x10) == 0) {
            unlockFlags |= 0x10;
            saveGame(-1);
            showHint(Engine.text(158) + Engine.text(62) + "\n\n" + Engine.text(117));
         } else {
            showHint(Engine.text(117));
         }
      }
      if (gameFinished) {
         if (gridRegion == 0) {
            gameStage = 4;
            gameFinished = false;
            // Under 360 minutes on the journey earns award 9; finishing at difficulty 3 earns
            // award 15.
            if (journeyMinutes < 360) {
               unlockAward(9);
            }
            String text = Engine.text(120);
            if (difficulty == 3) {
               unlockAward(15);
            }
            if (difficulty < 3) {
               difficulty++;
               if (difficulty > maxDifficulty) {
                  maxDifficulty = difficulty;
               }
               text = text + "\n" + Engine.text(147);
               if (difficulty < 2) {
                  text = text + Engine.text(146);
               }
            }
            setSoftKeys(-1, -1);
            showHint(text);
            return;
         }
         showMoves();
         return;
      }
      if (gridRegion == 0) {
         gameStage = 4;
         showHint(Engine.text(115));
         return;
      }
      if (prevRegion == gridCells.length - 1 && gridRegion == gridCells.length - 1) {
         int open = 0;
         int lastOpen = -1;
         for (int i = 0; i < gridCells[gridRegion].length; i++) {
            if (gridCells[gridRegion][i] < 3) {
               open++;
               lastOpen = i;
            }
         }
         if (open == 1) {
            gridCell = lastOpen;
            startMapPuzzle();
         } else if (open == 0) {
            gameStage = 4;
            showHint(Engine.text(115));
         } else {
            gameStage = 0;
            stepAccum = gridCell << 10;
            stepSpeed = 1024;
            if (!fresh) {
               showHint(Engine.text(117));
            }
         }
         return;
      }
      gridRegion = prevRegion;
      gridCell = prevCell;
      showMoves();
   }

   /**
    * Uses the map picture when it suits the screen size. Otherwise it fills a theme colour and
    * draws the links between rings. Coordinate indexes are masked with 0xf so the eight-node rings
    * wrap from the last node to the first.
    */
   private static void drawMapBackground() {
      if (sprites[backgroundSprite] != null && Engine.screenHeight < 480 && (sprites[backgroundSprite].height() > 220 || Engine.screenHeight <= 220)) {
         SudokuGame.bufferGraphics.setColor(0xffffff);
         if (Engine.screenWidth > sprites[backgroundSprite].width() || Engine.screenHeight > sprites[backgroundSprite].height()) {
            SudokuGame.bufferGraphics.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
         }
         sprites[backgroundSprite].draw(SudokuGame.bufferGraphics, SudokuGame.bufferCenterX, SudokuGame.bufferCenterY, Graphics.HCENTER | Graphics.VCENTER);
         SudokuGame.bufferGraphics.fillRect(0, 0, Engine.screenWidth, marginY + lineHeight);
         Engine.flush();
         return;
      }
      SudokuGame.bufferGraphics.setColor(themeColors[difficulty]);
      SudokuGame.bufferGraphics.fillRect(0, 0, SudokuGame.bufferWidth, SudokuGame.bufferHeight);
      int offsetY = SudokuGame.bufferCenterY - mapCoords[0][1];
      SudokuGame.bufferGraphics.setClip(0, 0, SudokuGame.bufferWidth, SudokuGame.bufferHeight);
      SudokuGame.bufferGraphics.setColor(themeColors[difficulty + 8]);
      for (int i = 0; i < mapCoords[3].length; i += 2) {
         int outerX = mapCoords[3][i] + SudokuGame.bufferCenterX;
         int outerY = mapCoords[3][i + 1] + offsetY;
         int innerX = mapCoords[2][i] + SudokuGame.bufferCenterX;
         int innerY = mapCoords[2][i + 1] + offsetY;
         int nextX = mapCoords[2][i + 2 & 0xf] + SudokuGame.bufferCenterX;
         int nextY = mapCoords[2][i + 3 & 0xf] + offsetY;
         SudokuGame.bufferGraphics.drawLine(outerX, outerY, innerX, innerY);
         SudokuGame.bufferGraphics.drawLine(outerX, outerY, nextX, nextY);
         SudokuGame.bufferGraphics.drawLine(innerX, innerY, nextX, nextY);
      }
      for (int i = 0; i < mapCoords[1].length; i += 2) {
         int j = i << 1;
         int x = mapCoords[1][i] + SudokuGame.bufferCenterX;
         int y = mapCoords[1][i + 1] + offsetY;
         SudokuGame.bufferGraphics.drawLine(x, y, mapCoords[2][j] + SudokuGame.bufferCenterX, mapCoords[2][j + 1] + offsetY);
         SudokuGame.bufferGraphics.drawLine(x, y, mapCoords[2][j + 2 & 0xf] + SudokuGame.bufferCenterX, mapCoords[2][j + 3 & 0xf] + offsetY);
         SudokuGame.bufferGraphics.drawLine(x, y, mapCoords[2][j + 4 & 0xf] + SudokuGame.bufferCenterX, mapCoords[2][j + 5 & 0xf] + offsetY);
         SudokuGame.bufferGraphics.drawLine(x, y, mapCoords[0][0] + SudokuGame.bufferCenterX, mapCoords[0][1] + offsetY);
      }
   }

   /**
    * With only difficulty 0 reached, the choice is skipped.
    */
   private static void openMapDifficulty() {
      if (maxDifficulty == 0) {
         openMap(true);
         return;
      }
      startScreen(23, 26, 25, 45);
      menuItems = new int[maxDifficulty + 1];
      for (int i = 0; i <= maxDifficulty; i++) {
         menuItems[i] = 162 + i;
      }
   }

   /**
    * Stage 2 when any move is open; otherwise the journey ends.
    */
   private static void showMoves() {
      buildMoveList();
      if (moveCount > 0) {
         gameStage = 2;
         showHint(Engine.text(116));
         return;
      }
      gameStage = 4;
      showHint(Engine.text(115));
   }

   /**
    * Paints the loading picture once, freeing sprite 2 after drawing it. Without the picture it
    * draws the logo, or a text when no logo exists. The progress bar is redrawn every frame.
    */
   private static void drawLoading(Graphics g) {
      if (!bgDrawn) {
         g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
         g.setColor(0xffffff);
         g.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
         if (Engine.resourceStatus(2) != -2) {
            sprites[2].draw(g, SudokuGame.halfWidth, SudokuGame.halfHeight, Graphics.HCENTER | Graphics.VCENTER);
            sprites[2] = null;
            if (sprites[logoSprite] != null) {
               int y = Engine.screenHeight - sprites[logoSprite].height();
               if (sprites[25] != null) {
                  y -= sprites[25].height();
               }
               drawLogo(g, y);
            }
         } else if (sprites[logoSprite] == null) {
            layoutText(Engine.text(19), Engine.screenWidth, 0);
            fonts[0].drawPaged(g, textPack, SudokuGame.halfWidth, SudokuGame.halfHeight, Engine.screenWidth - 2, Engine.screenHeight, 0, Graphics.HCENTER | Graphics.VCENTER);
         } else {
            drawLogo(g, Engine.screenHeight - headerHeight >> 1);
         }
         Engine.flush();
         bgDrawn = true;
      }
      drawProgressBar(g, startupQueue.length, false, 2);
   }

   /**
    * Loads the loading-screen art at once, then lets stepStartupLoading work through the queue.
    */
   private static void startLoading() {
      startScreen(101, -1, -1, -1);
      queueIndex = 0;
      loadStep = 0;
      ensureSprite(2);
      ensureSprite(25);
      ensureSprite(logoSprite);
      SudokuGame.beginLoading();
   }

   /**
    * Centres the logo horizontally, with sprite 25 drawn just above it when present.
    */
   private static void drawLogo(Graphics g, int y) {
      if (sprites[logoSprite] != null) {
         int x = Engine.screenWidth - sprites[logoSprite].frameWidth(0) >> 1;
         if (Engine.resourceStatus(25) != -2) {
            sprites[logoSprite].draw(g, x, y + sprites[25].frameHeight(0), 0);
            sprites[25].draw(g, x, y - 2, 0);
            return;
         }
         sprites[logoSprite].draw(g, x, y, 0);
      }
   }

   /**
    * Fire or key code 3.
    */
   public static boolean isSelectPressed() {
      return SudokuGame.pressedKey(Canvas.FIRE) || isConfirmKey();
   }

   /**
    * award is 1-based. Only an award not yet earned is queued; openAwards sets the earned bit when
    * it is shown.
    */
   static void unlockAward(int award) {
      if (!isAwardUnlocked(award)) {
         pendingAwards |= 1 << award - 1;
      }
   }

   private static boolean isAwardUnlocked(int award) {
      return (awardFlags & 1 << award - 1) != 0;
   }

   /**
    * Fills all twelve particles at once, ignoring the cooldown.
    */
   static void burstSnow() {
      spawnCount = 12;
      for (int i = 0; i < 12; i++) {
         refillSnowflake(snowflakes[i], true);
      }
   }

   /**
    * Column 9 holds seconds, so 36000 is ten hours of play across the three categories.
    */
   private static void checkPlayTimeAward() {
      int total = 0;
      for (int i = 0; i < 3; i++) {
         total += statsTable[i][9];
      }
      if (total >= 36000) {
         unlockAward(13);
      }
   }

   /**
    * Shows pending awards first, lowest bit first. Each award screen calls returnTo again with the
    * same target when it closes, until none remain. Screen 1 reopens the main menu on item, 16 the
    * mode screen, and anything else returns to the game.
    */
   static void returnTo(int screen, int item) {
      SudokuGame.screenState = 1;
      checkPlayTimeAward();
      returnScreen = screen;
      returnItem = item;
      SudokuGame.playMusic(0);
      // Newly earned awards are shown one by one before going on.
      if (pendingAwards != 0) {
         int award = 1;
         int bit = 1;
         while ((pendingAwards & bit) == 0) {
            bit <<= 1;
            award++;
         }
         pendingAwards ^= bit;
         openAwards(award);
         return;
      }
      switch (returnScreen) {
         case 1:
            openGameMenu(returnItem);
            return;
         case 16:
            openModeSelect();
            return;
         default:
            SudokuGame.returnToGame();
            return;
      }
   }

   /**
    * Zero-based day of the year, with February one day longer in years divisible by four.
    */
   private static int dayOfYear(int day, int month, int year) {
      for (int m = 0; m < month; m++) {
         day += daysPerMonth[m];
         if ((year & 3) == 0 && m == 1) {
            day++;
         }
      }
      return day;
   }

   static void setCellValue(byte value) {
      gridCells[gridRegion][gridCell] = value;
   }

   private static boolean wasBackPressed(boolean withSound) {
      boolean back = isBackKey();
      if (withSound && back) {
         Engine.playSound(4);
      }
      return back;
   }

   private static boolean isConfirmKey() {
      return SudokuGame.pressedKey(3);
   }

   static boolean isBackKey() {
      return SudokuGame.pressedKey(4);
   }

   private static boolean isLeftPressed() {
      return SudokuGame.wasPressed(Canvas.LEFT);
   }

   private static boolean isRightPressed() {
      return SudokuGame.wasPressed(Canvas.RIGHT);
   }

   /**
    * Clears the bit of the current mode within the low byte.
    */
   static void clearSavedPuzzle() {
      savedPuzzles &= 0xff ^ 1 << SudokuGame.mode;
   }

   static boolean hasSavedPuzzle() {
      return (savedPuzzles & 1 << SudokuGame.mode) != 0;
   }
}
