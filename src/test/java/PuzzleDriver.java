import javax.microedition.lcdui.Canvas;

// Plays puzzles: each test class of its own, as the game's state is static.
public class PuzzleDriver extends GameDriver {
   // From the main menu: a new puzzle at level 0-2 (once its tutorial is done).
   static void newPuzzle(int level) {
      choose(183);
      // Each RIGHT moves the level choice up by one.
      press(Canvas.RIGHT, level);
      press(Canvas.FIRE);
      waitFor("the puzzle", () -> SudokuGame.screenState == 2);
   }

   static int[] emptyCell() {
      // Scans row by row over [x][y]; null when every cell is filled.
      for (int i = 0; i < 81; i++) {
         if (SudokuGame.givenValues[i % 9][i / 9] == 0 && SudokuGame.cellValues[i % 9][i / 9] == 0) {
            return new int[]{i % 9, i / 9};
         }
      }
      return null;
   }

   static void leaveResults() {
      waitFor("the results", () -> GameScreen.screenId == 6);
      press(Canvas.FIRE);
      // Each new award shown (screen 22) takes one more FIRE.
      while (GameScreen.screenId == 22) {
         press(Canvas.FIRE);
      }
   }
}
