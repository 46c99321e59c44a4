import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import org.microemu.app.Headless;

// Starts the game in MicroEmulator without a window (once a test JVM) and plays it with keys.
public class GameDriver {
   static final int SOFT_LEFT = -6;
   static final int SOFT_RIGHT = -7;
   static SudokuGame canvas;
   static String startPath = "";
   static int language = 0;

   static void start() {
      // The emulator and canvas are static and live for the whole JVM.
      if (canvas != null) {
         return;
      }
      Headless.main(new String[]{"--appclassloader", "system", "SudokuMIDlet"});
      waitFor("the splash", () -> GameScreen.screenId == 100 && Engine.midlet != null);
      canvas = (SudokuGame) Display.getDisplay(Engine.midlet).getCurrent();
      startPath += GameScreen.screenId;
      waitFor("the language list", () -> GameScreen.screenId == 102);
      startPath += " " + GameScreen.screenId;
      press(Canvas.DOWN, language);
      press(Canvas.FIRE);
      waitFor("the loading bar", () -> GameScreen.screenId == 101);
      startPath += " " + GameScreen.screenId;
      waitFor("the sound prompt", () -> GameScreen.screenId == 103);
      startPath += " " + GameScreen.screenId;
      press(Canvas.FIRE);
      waitFor("the main menu", () -> GameScreen.screenId == 1);
      startPath += " " + GameScreen.screenId;
   }

   static void waitFor(String what, BooleanSupplier done) {
      long end = System.currentTimeMillis() + 30000;
      while (!done.getAsBoolean()) {
         assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
         sleep(5);
      }
      // One more frame, so the state waited for has also been drawn.
      if (SudokuGame.running) {
         frames(1);
      }
   }

   static void frames(int count) {
      int target = SudokuGame.frameCounter + count;
      long end = System.currentTimeMillis() + 5000;
      while (SudokuGame.frameCounter < target) {
         assertTrue("the loop has stopped", System.currentTimeMillis() < end);
         sleep(2);
      }
   }

   // Runs the action in the loop's pause after a frame, so that it never meets a frame halfway.
   static void between(Runnable action) {
      frames(1);
      action.run();
   }

   static void sleep(long ms) {
      try {
         Thread.sleep(ms);
      } catch (InterruptedException e) {
      }
   }

   // A game action (Canvas.UP, FIRE, ...), a soft key (-6, -7) or a digit key ('0'-'9').
   static void press(int key) {
      // Digit and soft key codes are passed as they are; game actions (1 to 12) are mapped to a
      // key code first.
      int code = key >= Canvas.KEY_NUM0 || key < 0 ? key : canvas.getKeyCode(key);
      canvas.keyPressed(code);
      // A frame between press and release makes the frame see the press.
      frames(1);
      canvas.keyReleased(code);
      frames(1);
   }

   static void press(int key, int times) {
      for (int i = 0; i < times; i++) {
         press(key);
      }
   }

   // Moves the menu cursor to the item with this text id and selects it.
   static void choose(int item) {
      int[] items = GameScreen.menuItems;
      int index = 0;
      // An item that is not in the menu ends in ArrayIndexOutOfBoundsException.
      while (items[index] != item) {
         index++;
      }
      int moves = index - GameScreen.cursorIndex;
      press(moves > 0 ? Canvas.DOWN : Canvas.UP, Math.abs(moves));
      press(Canvas.FIRE);
   }

   // Answers the open prompt: yes with the left soft key, no with the right one.
   static void answer(boolean yes) {
      waitFor("a prompt", () -> GameScreen.transitionState == 1);
      press(yes ? SOFT_LEFT : SOFT_RIGHT);
   }

   // Fills all but the last few empty cells through fillCells, then enters those with the keys.
   static void solve(int byKeys) {
      between(() -> {
         int left = 0;
         for (int i = 80; i >= 0; i--) {
            // Counting from the last cell back, the first byKeys empty cells are skipped here and
            // entered by key below.
            if (SudokuGame.givenValues[i % 9][i / 9] == 0 && left++ >= byKeys) {
               SudokuGame.fillCells(i % 9, i / 9, SudokuGame.solution[i % 9][i / 9], false);
            }
         }
      });
      for (int i = 0; i < 81; i++) {
         int x = i % 9;
         int y = i / 9;
         if (SudokuGame.givenValues[x][y] == 0 && SudokuGame.cellValues[x][y] != SudokuGame.solution[x][y]) {
            moveTo(x, y);
            press('0' + SudokuGame.solution[x][y]);
         }
      }
   }

   static void moveTo(int x, int y) {
      // Moves without wrap-around, so the number of presses equals the distance.
      while (SudokuGame.cursorX != x) {
         press(SudokuGame.cursorX < x ? Canvas.RIGHT : Canvas.LEFT);
      }
      while (SudokuGame.cursorY != y) {
         press(SudokuGame.cursorY < y ? Canvas.DOWN : Canvas.UP);
      }
   }

   static void mainMenu() {
      start();
      between(() -> {
         // Closes any open popup so the menu takes the keys.
         GameScreen.transitionState = 0;
         GameScreen.openGameMenu(183);
      });
      frames(1);
   }
}
