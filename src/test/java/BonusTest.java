/*
 * Drives the bonus menu with every unlock bit set: choosing item 122 first shows hint text 135,
 * then a new puzzle starts at level 2 and is left with one correct entry, which saves it. Practice
 * then opens that puzzle empty, and its solve adds no win to level 2. Continuing brings back the
 * same givens and entry, and that solve counts one win and sets award bit 13.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class BonusTest extends PuzzleDriver {
   static void bonusMenu() {
      mainMenu();
      choose(46);
      assertEquals(19, GameScreen.screenId);
   }

   @Test
   public void bonusIsStartedContinuedAndPractised() {
      SudokuGame.fullVersion = true;
      mainMenu();
      between(() -> GameScreen.unlockFlags = 15);
      bonusMenu();
      choose(122);
      assertEquals(Engine.text(135), new String(GameScreen.textPack).replace('\n', ' '));
      press(Canvas.FIRE);
      waitFor("the hint to close", () -> GameScreen.transitionState == 0);
      choose(131);
      answer(true);
      waitFor("the puzzle", () -> SudokuGame.screenState == 2);
      assertEquals(2, SudokuGame.level);
      int[] cell = emptyCell();
      moveTo(cell[0], cell[1]);
      press('0' + SudokuGame.solution[cell[0]][cell[1]]);
      press(SOFT_RIGHT);
      // Rows are copied too, as makePuzzle rewrites the rows of givenValues in place.
      int[][] givens = SudokuGame.givenValues.clone();
      for (int x = 0; x < 9; x++) {
         givens[x] = givens[x].clone();
      }

      bonusMenu();
      choose(122);
      waitFor("the practice puzzle", () -> SudokuGame.screenState == 2);
      assertTrue(SudokuGame.practiceMode);
      assertEquals(0, SudokuGame.cellValues[cell[0]][cell[1]]);
      solve(0);
      leaveResults();
      assertEquals(0, GameScreen.statsTable[2][4]);

      bonusMenu();
      choose(132);
      waitFor("the saved puzzle", () -> SudokuGame.screenState == 2);
      for (int x = 0; x < 9; x++) {
         assertArrayEquals(givens[x], SudokuGame.givenValues[x]);
      }
      assertEquals(SudokuGame.solution[cell[0]][cell[1]], SudokuGame.cellValues[cell[0]][cell[1]]);
      solve(0);
      leaveResults();
      assertEquals(19, GameScreen.screenId);
      assertEquals(1, GameScreen.statsTable[2][4]);
      assertTrue((GameScreen.awardFlags & 1 << 13) != 0);
   }
}
