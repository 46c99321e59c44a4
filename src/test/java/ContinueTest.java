/*
 * Starts a level 1 puzzle, makes one wrong and one right entry, and leaves after more than a
 * second. It then drops every save held in memory and loads them again. Continuing must restore
 * the level, time, givens and cells, and the solve must score 95 percent for the single wrong
 * entry.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class ContinueTest extends PuzzleDriver {
   @Test
   public void aSavedPuzzleIsContinuedCellForCellAfterARestart() {
      SudokuGame.fullVersion = true;
      mainMenu();
      between(() -> GameScreen.unlockFlags = 7);
      newPuzzle(1);
      int[] cell = emptyCell();
      moveTo(cell[0], cell[1]);
      // solution % 9 + 1 never equals the solution: 9 gives 1, 4 gives 5.
      press('0' + SudokuGame.solution[cell[0]][cell[1]] % 9 + 1);
      cell = emptyCell();
      moveTo(cell[0], cell[1]);
      press('0' + SudokuGame.solution[cell[0]][cell[1]]);
      // More than a second passes, so the saved time is above zero.
      sleep(1100);
      press(SOFT_RIGHT);
      int[][] cells = new int[9][];
      int[][] givens = new int[9][];
      for (int x = 0; x < 9; x++) {
         cells[x] = SudokuGame.cellValues[x].clone();
         givens[x] = SudokuGame.givenValues[x].clone();
      }
      int seconds = SudokuGame.elapsedMinutes * 60 + SudokuGame.elapsedSeconds;
      assertTrue(seconds > 0);
      between(() -> {
         SudokuGame.saveSlots = new int[6][8];
         SudokuGame.puzzleCells = new short[10][10][6];
         GameScreen.savedPuzzles = 0;
         SudokuGame.mode = 0;
         GameScreen.loadSave(-1);
      });
      mainMenu();
      choose(183);
      press(Canvas.RIGHT);
      assertArrayEquals(new int[]{185, 188}, GameScreen.menuItems);
      choose(185);
      waitFor("the puzzle", () -> SudokuGame.screenState == 2);
      assertEquals(1, SudokuGame.level);
      assertEquals(seconds, SudokuGame.elapsedMinutes * 60 + SudokuGame.elapsedSeconds);
      for (int x = 0; x < 9; x++) {
         assertArrayEquals(givens[x], SudokuGame.givenValues[x]);
         assertArrayEquals(cells[x], SudokuGame.cellValues[x]);
      }
      solve(0);
      waitFor("the results", () -> GameScreen.screenId == 6);
      assertEquals(95, SudokuGame.percent);
   }
}
