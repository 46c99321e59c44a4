/*
 * Walks the map mode with all levels unlocked, and every hint is closed as it appears. It checks
 * that the stopped marker opens a mode 4 puzzle at the current level. Solving that puzzle records
 * the cell in record 4 and offers two move targets. A quit part-way through the next puzzle
 * resumes the map at the saved region and cell.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class MapTest extends PuzzleDriver {
   /**
    * Each FIRE closes the showing hint, and the loop continues while hints keep coming; the wait
    * then ensures the caller only goes on once the state has settled at 0.
    */
   static void closeHints() {
      while (GameScreen.transitionState == 1) {
         press(Canvas.FIRE);
      }
      waitFor("the hint to close", () -> GameScreen.transitionState == 0);
   }

   @Test
   public void theMarkerStopsAPuzzleIsSolvedAndTheWayGoesInwards() {
      SudokuGame.fullVersion = true;
      mainMenu();
      between(() -> GameScreen.unlockFlags = 7);
      choose(45);
      assertEquals(17, GameScreen.screenId);
      closeHints();
      press(Canvas.FIRE);
      waitFor("the stopped marker", () -> GameScreen.gameStage == 5);
      int cell = GameScreen.gridCell;
      int level = SudokuGame.level;
      closeHints();
      waitFor("the puzzle", () -> SudokuGame.screenState == 2);
      assertEquals(4, SudokuGame.mode);
      assertEquals(level, SudokuGame.level);
      solve(2);
      leaveResults();
      assertEquals(17, GameScreen.screenId);
      // Record 4 keeps one entry per cell, and a solved cell stores 3 plus the level, e.g. 5 after
      // a level 2 puzzle.
      assertEquals(3 + level, Engine.loadRecord(1 + 3)[cell]);
      assertEquals(2, GameScreen.gameStage);
      assertArrayEquals(new int[]{2, cell}, GameScreen.moveTargets[0]);
      // The second target wraps round eight cells, so a marker on cell 7 is offered cell 0.
      assertArrayEquals(new int[]{2, (cell + 1) % 8}, GameScreen.moveTargets[1]);
      closeHints();
      press('2');
      assertEquals(2, GameScreen.gridRegion);
      assertEquals((cell + 1) % 8, GameScreen.gridCell);
      waitFor("the next puzzle", () -> GameScreen.gameStage == 5);
      closeHints();
      waitFor("the puzzle", () -> SudokuGame.screenState == 2);
      press(SOFT_RIGHT);
      choose(130);
      answer(true);
      mainMenu();
      choose(45);
      answer(true);
      assertEquals(17, GameScreen.screenId);
      // After the quit, re-entering and answering yes resumes in region 3 on the cell first
      // solved, not on the cell of the unfinished puzzle.
      assertEquals(3, GameScreen.gridRegion);
      assertEquals(cell, GameScreen.gridCell);
      assertEquals(2, GameScreen.gameStage);
   }
}
