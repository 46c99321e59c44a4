/*
 * Fills one empty cell by digit key, clears it with '0' and steps it up with FIRE. After at least
 * a second has elapsed, it solves the puzzle and checks that the score loses 5 percent for each
 * wrong value entered.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class PlayTest extends PuzzleDriver {
   @Test
   public void playingEntersClearsAndCountsWrongEntriesUntilSolved() {
      mainMenu();
      between(() -> GameScreen.unlockFlags = 7);
      newPuzzle(0);
      int[] cell = emptyCell();
      moveTo(cell[0], cell[1]);
      int right = SudokuGame.solution[cell[0]][cell[1]];
      press('0' + right % 9 + 1);
      assertEquals(right % 9 + 1, SudokuGame.cellValues[cell[0]][cell[1]]);
      press('0');
      assertEquals(0, SudokuGame.cellValues[cell[0]][cell[1]]);
      press(Canvas.FIRE);
      assertEquals(1, SudokuGame.cellValues[cell[0]][cell[1]]);
      press(Canvas.FIRE);
      assertEquals(2, SudokuGame.cellValues[cell[0]][cell[1]]);
      press(Canvas.FIRE);
      sleep(1100);
      assertTrue(SudokuGame.elapsedSeconds > 0);
      solve(3);
      waitFor("the results", () -> GameScreen.screenId == 6);
      // FIRE stepped the cell through 1, 2 and 3 after the key entered right % 9 + 1, and each of
      // those four that is not the answer counts as wrong. For right = 2 that is 1 + 0 + 1 + 1 =
      // 3, so the score is 85.
      int wrong = (right == 1 ? 0 : 1) + (right == 2 ? 0 : 1) + (right == 3 ? 0 : 1) + (right % 9 + 1 == right ? 0 : 1);
      assertEquals(100 - 5 * wrong, SudokuGame.percent);
      assertEquals(1, GameScreen.statsTable[0][4]);
   }
}
