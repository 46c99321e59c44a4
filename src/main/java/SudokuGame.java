/*
 * The canvas runs the game on its own thread: run() calls frame() about every 50 ms. Each frame
 * turns the key bits gathered by keyPressed and keyReleased into this frame's presses. It then
 * updates and draws either the GameScreen menus or the puzzle, into an offscreen image that
 * paint() copies out. The puzzle lives in static [x][y] grids (solution, givens and the player's
 * cells), where 0 means empty. startNewGame rebuilds givens and solution from a seed and a level
 * through makePuzzle, so a save needs only the seed, counters, time and player cells. init() must
 * run before the loop, as it makes the images and the grid geometry that frames use.
 */
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

// The canvas and its loop, and the puzzle itself: a 9x9 Sudoku made from a seed.
public final class SudokuGame extends Canvas implements Runnable {
   /**
    * Cleared to stop the loop; run() then stops the music and quits the MIDlet.
    */
   static boolean running = true;
   /**
    * Clock reading taken at the start of each frame; lastFrameTime keeps the one before, so the
    * puzzle timer can add the gap between them.
    */
   static long frameTime;
   private static long lastFrameTime;
   static int frameCounter;
   /**
    * Frame period in milliseconds used instead of 50 while GameScreen shows screen 17; changed
    * through setDelay.
    */
   private static int mapDelay = 50;
   /**
    * 1 sends frames to GameScreen; 2, set by resumeGame, sends them to the puzzle unless
    * GameScreen has an overlay open.
    */
   static int screenState = 1;
   static int phase = 2;
   static boolean storageIdle = true;
   static int redrawLeft;
   static int redrawTop;
   /**
    * Whole frames are drawn into this image on the loop thread, and paint only copies it out.
    */
   private static Image screen;
   static Graphics bufferGraphics;
   /**
    * Backdrop that drawPuzzle repaints only when GameScreen.needsRedraw is set, then copies in
    * each frame.
    */
   private static Image buffer;
   static int bufferWidth;
   static int bufferHeight;
   static int bufferCenterX;
   static int bufferCenterY;
   static int halfWidth;
   static int halfHeight;
   /**
    * Frames since the last new key press, which drive the auto-repeat in wasPressed.
    */
   private static int holdFrames;
   private static Random random = new Random();
   /**
    * One player per track; playMusic gets track 1 + level for a puzzle, so levels 0 to 2 use
    * tracks 1 to 3.
    */
   private static Player[] music = new Player[4];
   private static ResourceLoader[] puzzleSprites = new ResourceLoader[12];
   /**
    * While it is false saveSlot keeps nothing.
    */
   static boolean fullVersion = false;
   static String buyUrl;
   static boolean hasExtras;
   static boolean hasLink;
   static String linkTitle;
   static String version;

   static int mode;
   static int level;
   static int puzzleType;
   static int helpLevel;
   static int puzzleSeed;
   static int previousMode;
   static boolean restoreMode;
   static boolean practiceMode;
   static boolean dailyBonus;
   static boolean bonusUnlocked;
   static boolean cheatsEnabled;
   static int presetMinutes = 4;
   /**
    * Indexed [x][y], column then row, with 0 for empty; key input only writes cellValues at cells
    * whose givenValues entry is 0.
    */
   static int[][] cellValues = new int[9][9];
   static int[][] givenValues = new int[9][9];
   static int[][] solution = new int[9][9];
   /**
    * -1 until startNewGame puts the cursor on the centre cell (4, 4).
    */
   static int cursorX = -1;
   static int cursorY = -1;
   static boolean solved;
   static boolean gameActive;
   static int elapsedMinutes;
   static int elapsedSeconds;
   private static int elapsedMs;
   static int percent;
   static int timePoints;
   static int percentPoints;
   static int dayScore;
   // Per save slot (mode 0-5): type, help, level, wrong entries, reveals and checks, flags, seconds, seed.
   static int[][] saveSlots = new int[6][8];
   /**
    * Player cells of each save slot, indexed [y][x][mode], the transpose of cellValues.
    */
   static short[][][] puzzleCells = new short[10][10][6];
   static int tickerOffset;
   static int tickerWidth;
   /**
    * Each wrong entry costs 5 points of the final percent, and each help counted in helpsUsed
    * costs 10.
    */
   private static int wrongEntries;
   private static int helpsUsed;
   /**
    * Set by checkErrors and cleared by the next entry; it shows wrong cells even at help level 0.
    */
   private static boolean showErrors;
   /**
    * Digit held in the previous frame, so a held digit key enters its value once.
    */
   private static int lastDigit = -1;
   private static int scriptStep;
   private static long lastSolvedTime;
   /**
    * Text ids of the mode 6 hints, shown one per runScript call.
    */
   private static final int[] tutorialScript = {66, 67, 68, 69};
   /**
    * Grid geometry in pixels, worked out in init.
    */
   private static int cellSize;
   private static int gridX;
   private static int gridY;
   /**
    * One symbol set per puzzleType, using character value - 1 for a value; type 2 draws a colored
    * square from symbolColors instead of a character.
    */
   private static final String[] symbols = {"123456789", "ABCDEFGHI", "", "#$%&*+=?@"};
   private static final int[] symbolColors = {0xe6194b, 0x3cb44b, 0xffe119, 0x4363d8, 0xf58231, 0x911eb4, 0x42d4f4, 0xf032e6, 0x808000};

   // Reads the app descriptor and makes the screen and backdrop images.
   static void init() {
      buyUrl = Engine.appProperty("Buy-URL");
      hasExtras = buyUrl != null;
      linkTitle = Engine.appProperty("Link-Title");
      hasLink = hasExtras && linkTitle != null;
      version = Engine.appProperty("MIDlet-Version");
      bufferWidth = Engine.screenWidth;
      bufferHeight = Engine.screenHeight;
      bufferCenterX = halfWidth = bufferWidth >> 1;
      bufferCenterY = halfHeight = bufferHeight >> 1;
      screen = Image.createImage(bufferWidth, bufferHeight);
      buffer = Image.createImage(bufferWidth, bufferHeight);
      bufferGraphics = buffer.getGraphics();
      // Largest cell that fits nine across the width less 4, and nine down the height less three
      // text lines and 8 pixels; a 240x320 screen with 16-pixel lines gives min(236 / 9, 264 / 9)
      // = min(26, 29) = 26.
      cellSize = Math.min((Engine.screenWidth - 4) / 9, (Engine.screenHeight - 8 - GameScreen.lineHeight * 3) / 9);
      // Shift binds looser than minus, so this centres the grid: (240 - 234) >> 1 = 3.
      gridX = Engine.screenWidth - cellSize * 9 >> 1;
      gridY = GameScreen.lineHeight + 6;
   }

   public void run() {
      Graphics g = screen.getGraphics();
      while (running) {
         frameTime = Engine.now();
         frame(g);
         // serviceRepaints waits for paint to finish, so the screen image is not redrawn while it
         // is being copied out.
         repaint();
         serviceRepaints();
         // The sleep pads each frame to its period counted from frameTime: a 12 ms frame at 50 ms
         // sleeps 38 ms. The floor of 5 ms still yields when a frame overruns.
         long wait = (GameScreen.screenId == 17 ? mapDelay : 50) - (Engine.now() - frameTime);
         try {
            Thread.sleep(wait > 5 ? wait : 5);
         } catch (InterruptedException e) {
         }
      }
      // Reached once running is false; the music stops before the MIDlet quits.
      releaseAudio();
      ((SudokuMIDlet) Engine.midlet).quit();
   }

   static void frame(Graphics g) {
      // Keys latched since the last frame become this frame's presses and the latch empties, so
      // pressedKey sees each tap in one frame only.
      Engine.keysPressed = Engine.keysPending;
      Engine.keysPending = 0;
      // A key let go before this frame is up; one tapped since the last frame is down for this one.
      int released = Engine.keysReleased & ~Engine.keysPressed;
      Engine.keysHeld &= ~released;
      Engine.keysReleased &= ~released;
      // With no digit key held, numberKey returns -1.
      if ((Engine.keysHeld & 1) == 0) {
         Engine.digitHeld = -1;
      }
      // Counts frames without a new press; any new press restarts it at 0.
      holdFrames = Engine.keysPressed != 0 ? 0 : holdFrames + 1;
      // finishPuzzle sets bit 3 of unlockFlags once every level has a win.
      bonusUnlocked = (GameScreen.unlockFlags & 8) != 0;
      // Menus and any open overlay take the frame; otherwise the puzzle runs.
      if (screenState == 1 || GameScreen.overlayOpen) {
         GameScreen.updateFrame();
      } else {
         updatePuzzle();
      }
      // The clip is reset to the full screen each frame, as drawing code may have narrowed it.
      g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
      if (screenState == 1 || GameScreen.overlayOpen) {
         GameScreen.render(g);
      } else {
         drawPuzzle(g);
      }
      frameCounter++;
      lastFrameTime = frameTime;
   }

   protected void paint(Graphics g) {
      if (screen != null) {
         g.drawImage(screen, 0, 0, Graphics.TOP | Graphics.LEFT);
      }
   }

   // Bit 0 stands for the digit keys, the others for the key actions.
   private int keyBit(int code) {
      if (code >= KEY_NUM0 && code <= KEY_NUM9) {
         return 1;
      }
      // The soft keys, -6 and -7 here, take bits 3 and 4, which no MIDP game action uses, so
      // updatePuzzle can test them as actions 3 and 4.
      if (code == -6) {
         return 1 << 3;
      }
      if (code == -7) {
         return 1 << 4;
      }
      // getGameAction throws IllegalArgumentException for a code that is not a key; such a code
      // gets no bit.
      try {
         int action = getGameAction(code);
         return action == 0 ? 0 : 1 << action;
      } catch (IllegalArgumentException e) {
         return 0;
      }
   }

   protected void keyPressed(int code) {
      int bit = keyBit(code);
      if (bit == 1) {
         // Digit key codes run from KEY_NUM0 to KEY_NUM9 in order, so this gives the digit 0 to 9.
         Engine.digitHeld = code - KEY_NUM0;
      }
      Engine.keysHeld |= bit;
      Engine.keysPending |= bit;
      // A new press cancels a release still waiting from earlier in the same frame.
      Engine.keysReleased &= ~bit;
   }

   protected void keyReleased(int code) {
      // The release takes effect only at the next frame, in frame().
      Engine.keysReleased |= keyBit(code);
   }

   protected void hideNotify() {
      // Hiding the canvas asks GameScreen for its overlay.
      GameScreen.requestOverlay();
   }

   // The outro, frozen while the game was hidden, goes on.
   protected void showNotify() {
      GameScreen.frozen = false;
   }

   static void setDelay(int ms) {
      mapDelay = ms;
   }

   static void drawBackdrop(Graphics g) {
      g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
   }

   static boolean pressedKey(int action) {
      return (Engine.keysPressed & 1 << action) != 0;
   }

   static boolean wasPressed(int action) {
      // True on a new press, or on every other frame while the key stays down more than 8 frames
      // after the last new press. At 50 ms frames a held arrow repeats 500 ms after the press and
      // then every 100 ms.
      return pressedKey(action) || Engine.isKeyDown(action) && holdFrames > 8 && (holdFrames & 1) == 0;
   }

   static int numberKey() {
      // -1 when no digit key is held.
      return Engine.digitHeld;
   }

   static int rand(int n) {
      // Shared by all callers; makePuzzle seeds it before building and reseeds it from the clock
      // afterwards.
      return random.nextInt(n);
   }

   static void seedRandom(int seed) {
      random.setSeed(seed);
   }

   static void beginLoading() {
      for (int i = 0; i < music.length; i++) {
         // Only missing players are loaded, so repeated calls keep the ones already made.
         if (music[i] == null) {
            music[i] = Engine.loadPlayer("/sound/music" + i + ".wav");
         }
      }
   }

   static void playMusic(int track) {
      // Every track is stopped first, so at most one plays; -1 loops the new one without end, and
      // a missing or failing player leaves silence.
      releaseAudio();
      if (GameScreen.musicOn && music[track] != null) {
         try {
            music[track].setLoopCount(-1);
            music[track].start();
         } catch (Throwable t) {
         }
      }
   }

   static void releaseAudio() {
      for (int i = 0; i < music.length; i++) {
         try {
            // A null slot or a player that fails to stop lands in the catch, and the loop goes on
            // to the next one.
            music[i].stop();
         } catch (Throwable t) {
         }
      }
   }

   static void cacheSprite(int id) {
      // Sprite ids 41 to 52 map to slots 0 to 11.
      puzzleSprites[id - 41] = GameScreen.sprites[id];
   }

   static void drawCursor(Graphics g, int x, int y, int width, int height) {
      // Two nested outlines make a 2-pixel frame inside the given width and height.
      g.setColor(0xe9035e);
      g.drawRect(x, y, width - 1, height - 1);
      g.drawRect(x + 1, y + 1, width - 3, height - 3);
   }

   // The map's top line: the world's name running from right to left.
   static void drawScene(Graphics g) {
      String name = Engine.text(162 + GameScreen.difficulty);
      // Copies of the name are laid every tickerWidth pixels (the text plus a quarter screen of
      // gap) from tickerOffset to the right edge, so a negative offset leaves no hole.
      tickerWidth = GameScreen.textWidth(name, 0) + (Engine.screenWidth >> 2);
      for (int x = tickerOffset; x < Engine.screenWidth; x += tickerWidth) {
         GameScreen.drawText(g, name, x, GameScreen.marginY, 0, 0);
      }
   }

   private static boolean fits(int[][] grid, int x, int y, int value) {
      // Corner of the 3x3 box: cell (4, 7) is in the box from (3, 6), and i walks that box as
      // (boxX + i % 3, boxY + i / 3).
      int boxX = x - x % 3;
      int boxY = y - y % 3;
      for (int i = 0; i < 9; i++) {
         if (grid[i][y] == value || grid[x][i] == value || grid[boxX + i % 3][boxY + i / 3] == value) {
            return false;
         }
      }
      return true;
   }

   // Fills the empty cells from cell pos on (a count without shuffle: pos is the depth) and
   // counts the ways, up to limit; the grid keeps the fill that reached the limit.
   static int fill(int[][] grid, int pos, int limit, boolean shuffle) {
      // Every cell from 0 to 80 has been passed, so one complete grid is found.
      if (pos == 81) {
         return 1;
      }
      int x = pos % 9;
      int y = pos / 9;
      if (!shuffle) {
         // The count goes on from the empty cell with the fewest values that fit.
         int fewest = 10;
         for (int i = 0; i < 81; i++) {
            if (grid[i % 9][i / 9] != 0) {
               continue;
            }
            int count = 0;
            for (int value = 1; value <= 9; value++) {
               count += fits(grid, i % 9, i / 9, value) ? 1 : 0;
            }
            if (count < fewest) {
               fewest = count;
               x = i % 9;
               y = i / 9;
            }
         }
         // No empty cell is left, so the grid is one solution. A cell with no fitting value gives
         // fewest 0, and the scan below then finds nothing and returns 0 at once.
         if (fewest == 10) {
            return 1;
         }
      }
      // Only in shuffle mode can this cell already hold a value; that value is kept and the walk
      // moves on.
      if (grid[x][y] != 0) {
         return fill(grid, pos + 1, limit, shuffle);
      }
      int found = 0;
      // A shuffled fill tries the nine values from a random start and wraps: start 4 tries 5 to 9,
      // then 1 to 4.
      int start = shuffle ? rand(9) : 0;
      for (int i = 0; i < 9; i++) {
         int value = (start + i) % 9 + 1;
         if (fits(grid, x, y, value)) {
            grid[x][y] = value;
            // Deeper calls get only the budget still open, and the search stops the moment the
            // limit is met, leaving its values in the grid.
            found += fill(grid, pos + 1, limit - found, shuffle);
            if (found >= limit) {
               return found;
            }
         }
      }
      // After a dead end, or a count under the limit, the cell is emptied again, so the caller
      // gets its grid back unchanged.
      grid[x][y] = 0;
      return found;
   }

   // The same seed and level give the same puzzle: givens are taken away in a random order for
   // as long as one solution stays, down to 36, 30 or 24 of them.
   private static void makePuzzle(int seed, int difficulty) {
      // The level is folded into the seed: seed 100 gives 300, 301 and 302 for levels 0 to 2.
      seedRandom(seed * 3 + difficulty);
      int[][] work = new int[9][9];
      for (int x = 0; x < 9; x++) {
         for (int y = 0; y < 9; y++) {
            solution[x][y] = 0;
         }
      }
      // Budget 1 with shuffle stops at the first random full grid, which stays in solution.
      fill(solution, 0, 1, true);
      int[] order = new int[81];
      for (int i = 0; i < 81; i++) {
         order[i] = i;
         givenValues[i % 9][i / 9] = solution[i % 9][i / 9];
      }
      // A Fisher-Yates shuffle of the 81 cell indexes sets the order in which givens are tried for
      // removal.
      for (int i = 80; i > 0; i--) {
         int j = rand(i + 1);
         int swap = order[i];
         order[i] = order[j];
         order[j] = swap;
      }
      int givens = 81;
      // The targets are 36, 30 and 24 givens for levels 0, 1 and 2; if no further cell can go
      // after all 81 tries, more givens remain.
      for (int i = 0; i < 81 && givens > 36 - 6 * difficulty; i++) {
         int x = order[i] % 9;
         int y = order[i] / 9;
         givenValues[x][y] = 0;
         // The count runs on a copy, because a count that reaches its limit leaves its values in
         // the grid.
         for (int j = 0; j < 81; j++) {
            work[j % 9][j / 9] = givenValues[j % 9][j / 9];
         }
         // Budget 2 tells one solution from several; with more than one, the given is put back.
         if (fill(work, 0, 2, false) == 1) {
            givens--;
         } else {
            givenValues[x][y] = solution[x][y];
         }
      }
      // Reseeded from the clock, so later draws do not follow from the puzzle seed.
      seedRandom((int) Engine.now());
   }

   // Starts the chosen puzzle, or goes on with the slot's saved one.
   static void startNewGame() {
      // Mode 5 resumes when bit 1 of slot 5's flags is set, modes 0 to 4 when GameScreen has a
      // saved puzzle, and mode 6 never resumes.
      boolean resume = mode == 5 ? (saveSlots[5][5] & 2) != 0 : mode < 5 && GameScreen.hasSavedPuzzle();
      if (practiceMode) {
         GameScreen.loadSave(5);
      } else if (mode == 5 && !resume) {
         // A fresh mode 5 puzzle is always level 2, with a seed from 0 to 9999.
         level = 2;
         puzzleSeed = rand(10000);
      } else if (mode == 6) {
         // Mode 6 uses its level as the seed, so each level always gives the same puzzle, at help
         // level 2 and with its hints from the first one.
         puzzleSeed = level;
         helpLevel = 2;
         scriptStep = 0;
      }
      // Mode 6 has no slot of its own and reads slot 0.
      int[] slot = saveSlots[mode < 6 ? mode : 0];
      if (resume || practiceMode) {
         puzzleType = slot[0];
         helpLevel = slot[1];
         level = slot[2];
         puzzleSeed = slot[7];
      }
      // Givens and solution are rebuilt from seed and level. restartPuzzle then zeroes the
      // counters and time before any saved values go in.
      makePuzzle(puzzleSeed, level);
      restartPuzzle();
      if (resume && !practiceMode) {
         wrongEntries = slot[3];
         helpsUsed = slot[4];
         elapsedMinutes = slot[6] / 60;
         elapsedSeconds = slot[6] % 60;
         for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 9; y++) {
               // Saved cells are stored [y][x][mode], the transpose of cellValues.
               cellValues[x][y] = puzzleCells[y][x][mode];
            }
         }
      } else if (!practiceMode) {
         // Column 0 counts started games; a resumed puzzle is not counted again.
         GameScreen.statsTable[level][0]++;
      }
      cursorX = 4;
      cursorY = 4;
      phase = 1;
      GameScreen.inPuzzle = true;
      // resumeGame sets screen state 2 first, which runScript needs before it shows the first
      // hint.
      resumeGame();
      runScript();
   }

   static void resumeGame() {
      screenState = 2;
      GameScreen.setSoftKeys(-1, 22);
      playMusic(1 + level);
      // Input is cleared so that the key which chose the menu item does not act on the puzzle.
      Engine.clearInput();
   }

   static void restartPuzzle() {
      for (int x = 0; x < 9; x++) {
         for (int y = 0; y < 9; y++) {
            cellValues[x][y] = 0;
         }
      }
      wrongEntries = 0;
      helpsUsed = 0;
      elapsedMinutes = 0;
      elapsedSeconds = 0;
      elapsedMs = 0;
      showErrors = false;
      solved = false;
      gameActive = true;
   }

   static void checkErrors() {
      // Each check or reveal adds a help, costing 10 points of the percent.
      helpsUsed++;
      showErrors = true;
      resumeGame();
   }

   static void revealSelectedCell() {
      helpsUsed++;
      fillCells(cursorX, cursorY, solution[cursorX][cursorY], false);
      resumeGame();
   }

   // Puts value in cell (x, y), or every cell's solution when all is set.
   static void fillCells(int x, int y, int value, boolean all) {
      if (!all) {
         cellValues[x][y] = value;
         return;
      }
      // Every cell, given ones too, gets its solution value.
      for (int i = 0; i < 81; i++) {
         cellValues[i % 9][i / 9] = solution[i % 9][i / 9];
      }
   }

   // The slot's saved puzzle is forgotten; a quit map puzzle leaves the marker where it came from.
   static void clearProgress() {
      GameScreen.clearSavedPuzzle();
      if (mode == 4) {
         GameScreen.gameStage = 2;
         GameScreen.gameFinished = false;
      }
      GameScreen.saveGame(-1);
   }

   private static void saveSlot() {
      // Only the full version saves, and never in practice or mode 6.
      if (fullVersion && !practiceMode && mode < 6) {
         int[] slot = saveSlots[mode];
         slot[0] = puzzleType;
         slot[1] = helpLevel;
         slot[2] = level;
         slot[3] = wrongEntries;
         slot[4] = helpsUsed;
         // The low 4 flag bits are kept and the level goes from bit 4 up: flags 2 and level 2 give
         // 2 | 32 = 34.
         slot[5] = slot[5] & 15 | level << 4;
         slot[6] = elapsedMinutes * 60 + elapsedSeconds;
         slot[7] = puzzleSeed;
         for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 9; y++) {
               puzzleCells[y][x][mode] = (short) cellValues[x][y];
            }
         }
         // One bit per mode tells GameScreen that this slot holds a puzzle.
         GameScreen.savedPuzzles |= 1 << mode;
         GameScreen.saveGame(mode);
      }
   }

   // Shows the tutorial's next hint.
   static void runScript() {
      // Runs only in mode 6 while the puzzle shows, and stops after the last of the four hints.
      if (mode == 6 && screenState == 2 && scriptStep < tutorialScript.length) {
         GameScreen.showHint(Engine.text(tutorialScript[scriptStep]));
         scriptStep++;
      }
   }

   static void returnToGame() {
      // When mode 6 was entered from another mode and restoreMode is set, play goes back to that
      // mode's screen.
      if (mode == 6 && restoreMode) {
         mode = previousMode;
      }
      switch (mode) {
         case 3:
            GameScreen.openCalendar();
            return;
         case 4:
            GameScreen.openMap(false);
            return;
         case 5:
            GameScreen.openBonusMenu();
            return;
         case 6:
            GameScreen.openGameMenu(113);
            return;
         default:
            GameScreen.returnTo(16, 0);
            return;
      }
   }

   private static boolean isWrong(int x, int y) {
      // Empty cells are never wrong.
      return cellValues[x][y] != 0 && cellValues[x][y] != solution[x][y];
   }

   private static void updatePuzzle() {
      GameScreen.updatePopup();
      // While a prompt is open (transitionState 1) nothing moves; frame() still advances
      // lastFrameTime, so that time never reaches the clock.
      if (GameScreen.transitionState == 1) {
         return;
      }
      if (solved) {
         // gameActive makes finishPuzzle run once; the results open 2 s after the solve while the
         // snow keeps falling.
         if (gameActive) {
            finishPuzzle();
         }
         GameScreen.advanceSnow();
         if (frameTime - lastSolvedTime > 2000L) {
            GameScreen.openResultsScreen();
         }
         return;
      }
      // Frame gaps gather in elapsedMs and carry into seconds and minutes: 950 ms plus a 120 ms
      // frame gives one more second with 70 ms left over.
      elapsedMs += (int) (frameTime - lastFrameTime);
      for (; elapsedMs >= 1000; elapsedMs -= 1000) {
         elapsedSeconds++;
         if (elapsedSeconds == 60) {
            elapsedSeconds = 0;
            elapsedMinutes++;
         }
      }
      // Bits 3 and 4 are the soft keys from keyBit; either one saves the slot and opens the pause
      // menu.
      if (pressedKey(3) || pressedKey(4)) {
         saveSlot();
         GameScreen.openPauseMenu(8);
         return;
      }
      if (wasPressed(UP)) {
         // Adding 8 mod 9 steps back with wrap, so row 0 goes to 8; only one direction moves per
         // frame.
         cursorY = (cursorY + 8) % 9;
      } else if (wasPressed(DOWN)) {
         cursorY = (cursorY + 1) % 9;
      } else if (wasPressed(LEFT)) {
         cursorX = (cursorX + 8) % 9;
      } else if (wasPressed(RIGHT)) {
         cursorX = (cursorX + 1) % 9;
      }
      int digit = numberKey();
      // Only non-given cells take input. A digit counts when it differs from last frame's, and
      // FIRE steps the value up, with 9 wrapping to 0 (empty).
      if (givenValues[cursorX][cursorY] == 0 && (digit != -1 && digit != lastDigit || pressedKey(FIRE))) {
         enterValue(digit != -1 ? digit : (cellValues[cursorX][cursorY] + 1) % 10);
      }
      lastDigit = digit;
      boolean complete = true;
      for (int i = 0; i < 81; i++) {
         // A given cell counts as done, since its cellValues entry is not compared.
         complete &= cellValues[i % 9][i / 9] == solution[i % 9][i / 9] || givenValues[i % 9][i / 9] != 0;
      }
      solved = complete;
   }

   private static void enterValue(int value) {
      fillCells(cursorX, cursorY, value, false);
      showErrors = false;
      if (isWrong(cursorX, cursorY)) {
         wrongEntries++;
         // A wrong entry vibrates for 200 ms only with help on and vibration enabled.
         if (helpLevel > 0 && GameScreen.vibrateOn) {
            Display.getDisplay(Engine.midlet).vibrate(200);
         }
      }
   }

   private static void finishPuzzle() {
      gameActive = false;
      lastSolvedTime = frameTime;
      int seconds = elapsedMinutes * 60 + elapsedSeconds;
      // 100 less 5 per wrong entry and 10 per help, floored at 0: one wrong entry and no help give
      // 95.
      percent = 100 - 5 * wrongEntries - 10 * helpsUsed;
      if (percent < 0) {
         percent = 0;
      }
      // Snow starts at the middle of the grid, in fixed point with 10 fraction bits.
      GameScreen.spawnX = halfWidth << 10;
      GameScreen.spawnY = gridY + cellSize * 9 / 2 << 10;
      GameScreen.burstSnow();
      // Practice gets the snow but no stats, awards or saves.
      if (practiceMode) {
         return;
      }
      // Per-level stats: [1] total percent, [2] best and [3] worst seconds, [4] wins, [9] total
      // seconds and [8] their average. The first win always sets the best time.
      int[] stats = GameScreen.statsTable[level];
      stats[1] += percent;
      if (stats[4] == 0 || seconds < stats[2]) {
         stats[2] = seconds;
      }
      if (seconds > stats[3]) {
         stats[3] = seconds;
      }
      stats[4]++;
      stats[9] += seconds;
      stats[8] = stats[9] / stats[4];
      GameScreen.unlockAward(1);
      GameScreen.unlockAward(2 + level);
      if (percent == 100) {
         GameScreen.unlockAward(5);
      }
      if (seconds < 300) {
         GameScreen.unlockAward(6);
      }
      if (helpLevel == 0) {
         GameScreen.unlockAward(8);
      }
      if (mode == 5) {
         GameScreen.unlockAward(14);
      }
      if (mode == 6) {
         GameScreen.unlockFlags |= 1 << level;
      }
      // Bit 3 of unlockFlags is set once each of the three levels has a win.
      if (GameScreen.statsTable[0][4] > 0 && GameScreen.statsTable[1][4] > 0 && GameScreen.statsTable[2][4] > 0) {
         GameScreen.unlockFlags |= 8;
      }
      if (mode == 3) {
         // Daily score is 1800 less the seconds (never below 0), plus 10 per percent, plus 1000
         // with the day's bonus: 600 s at 100 percent with the bonus gives 1200 + 1000 + 1000 =
         // 3200.
         timePoints = Math.max(0, 1800 - seconds);
         percentPoints = 10 * percent;
         dayScore = timePoints + percentPoints + (dailyBonus ? 1000 : 0);
         GameScreen.recordDailyScore(dayScore);
         GameScreen.unlockAward(7);
      }
      if (mode == 4) {
         GameScreen.setCellValue((byte) (3 + level));
         GameScreen.gameFinished = true;
         GameScreen.journeyMinutes += elapsedMinutes;
      }
      // Award 16 comes once all 15 award bits, 0 to 14, are earned or pending.
      if (((GameScreen.awardFlags | GameScreen.pendingAwards) & 0x7fff) == 0x7fff) {
         GameScreen.unlockAward(16);
      }
      // A finished puzzle is no longer kept for resuming.
      GameScreen.clearSavedPuzzle();
      GameScreen.saveGame(-1);
   }

   private static void drawPuzzle(Graphics g) {
      // The backdrop is redrawn into the buffer only when asked, then copied in each frame.
      if (GameScreen.needsRedraw) {
         bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
         GameScreen.drawBackground(bufferGraphics);
         GameScreen.drawFooter(bufferGraphics);
         GameScreen.needsRedraw = false;
      }
      drawBackdrop(g);
      GameScreen.drawText(g, Engine.text(51 + level).toLowerCase(), GameScreen.marginX, GameScreen.marginY, 0, 0);
      // Seconds are padded to two digits, so 4 minutes 7 seconds shows 4:07.
      GameScreen.drawText(g, elapsedMinutes + ":" + (elapsedSeconds < 10 ? "0" : "") + elapsedSeconds, Engine.screenWidth - GameScreen.marginX, GameScreen.marginY, Graphics.RIGHT, 0);
      for (int x = 0; x < 9; x++) {
         for (int y = 0; y < 9; y++) {
            int left = gridX + x * cellSize;
            int top = gridY + y * cellSize;
            int color = 0xffffff;
            // Cell colors go by priority: given grey first, then wrong pink (with help on or after
            // a check), then at help level 2 the cursor's row, column and box in yellow.
            if (givenValues[x][y] != 0) {
               color = 0xe6e6e6;
            } else if (isWrong(x, y) && (helpLevel > 0 || showErrors)) {
               color = 0xffb0b0;
            } else if (helpLevel == 2 && (x == cursorX || y == cursorY || x / 3 == cursorX / 3 && y / 3 == cursorY / 3)) {
               color = 0xfff2b0;
            }
            g.setColor(color);
            g.fillRect(left, top, cellSize, cellSize);
            int value = givenValues[x][y] != 0 ? givenValues[x][y] : cellValues[x][y];
            // Type 2 shows each value as a colored square; other types draw the value's symbol, so
            // 3 in type 1 is C, with givens in text style 2.
            if (value != 0 && puzzleType == 2) {
               g.setColor(symbolColors[value - 1]);
               g.fillRect(left + 3, top + 3, cellSize - 5, cellSize - 5);
            } else if (value != 0) {
               GameScreen.drawText(g, symbols[puzzleType].substring(value - 1, value), left + (cellSize >> 1) + 1, top + (cellSize >> 1) + 1, Graphics.HCENTER | Graphics.VCENTER, givenValues[x][y] != 0 ? 2 : 0);
            }
         }
      }
      for (int i = 0; i <= 9; i++) {
         // Every third line is dark to mark the boxes.
         g.setColor(i % 3 == 0 ? 0x404040 : 0xb0b0b0);
         g.drawLine(gridX + i * cellSize, gridY, gridX + i * cellSize, gridY + 9 * cellSize);
         g.drawLine(gridX, gridY + i * cellSize, gridX + 9 * cellSize, gridY + i * cellSize);
      }
      // One pixel larger than a cell, so the cursor covers the grid lines on both sides.
      drawCursor(g, gridX + cursorX * cellSize, gridY + cursorY * cellSize, cellSize + 1, cellSize + 1);
      if (solved) {
         GameScreen.drawSnowflakes(g);
      }
      if (GameScreen.transitionState != 0) {
         GameScreen.drawPopup(g);
      }
   }
}
