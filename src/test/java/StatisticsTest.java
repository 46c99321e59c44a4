/*
 * Cheat-solves a level 1 puzzle, then opens statistics and pages left and right through its pages,
 * checking the count and score stored for level 1.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class StatisticsTest extends PuzzleDriver {
   @Test
   public void statisticsShowEachLevelAndAll() {
      SudokuGame.fullVersion = true;
      SudokuGame.cheatsEnabled = true;
      mainMenu();
      between(() -> GameScreen.unlockFlags = 7);
      newPuzzle(1);
      press(SOFT_RIGHT);
      choose(175);
      leaveResults();
      mainMenu();
      choose(47);
      assertEquals(12, GameScreen.screenId);
      assertEquals(51, GameScreen.menuItems[0]);
      press(Canvas.RIGHT);
      assertEquals(52, GameScreen.menuItems[0]);
      assertEquals(1, GameScreen.statsTable[1][4]);
      assertEquals(100, GameScreen.statsTable[1][1]);
      press(Canvas.LEFT, 2);
      // Paging wraps: two LEFTs from the level 1 page pass level 0 and land on the page for all
      // levels.
      assertEquals(174, GameScreen.menuItems[0]);
      press(SOFT_RIGHT);
      assertEquals(1, GameScreen.screenId);
   }
}
