/*
 * Builds puzzles straight from a seed and level and checks four things. Each puzzle has exactly
 * one solution, the same seed gives the same givens, and harder levels give fewer givens. A
 * changed seed changes the puzzle, and a hard seed known to be slow still finishes within five
 * seconds.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PuzzleRulesTest extends PuzzleDriver {
   static int[][] puzzle(int seed, int level) {
      int[][] givens = new int[9][];
      between(() -> {
         SudokuGame.mode = level;
         SudokuGame.level = level;
         SudokuGame.puzzleSeed = seed;
         SudokuGame.startNewGame();
         for (int x = 0; x < 9; x++) {
            // Each column is cloned because the next call to startNewGame rewrites givenValues.
            givens[x] = SudokuGame.givenValues[x].clone();
         }
      });
      return givens;
   }

   /**
    * Backtracking counter over cells in row order, pos = y * 9 + x. It returns 1 per full grid
    * found and stops trying values once two are found, so any result above 1 means the puzzle is
    * not unique.
    */
   static int solutions(int[][] grid, int pos) {
      if (pos == 81) {
         return 1;
      }
      int x = pos % 9;
      int y = pos / 9;
      if (grid[x][y] != 0) {
         return solutions(grid, pos + 1);
      }
      int count = 0;
      for (int v = 1; v <= 9 && count < 2; v++) {
         boolean free = true;
         for (int i = 0; i < 9; i++) {
            // The third test scans the 3x3 box: for x = 4, y = 7 the box starts at (3, 6), and i =
            // 5 checks (5, 7).
            free &= grid[i][y] != v && grid[x][i] != v && grid[x - x % 3 + i % 3][y - y % 3 + i / 3] != v;
         }
         if (free) {
            grid[x][y] = v;
            count += solutions(grid, pos + 1);
            // Each tried value is undone, so the grid comes back unchanged after the search.
            grid[x][y] = 0;
         }
      }
      return count;
   }

   @Test
   public void puzzlesHaveOneSolutionAndFollowTheirSeedAndLevel() {
      mainMenu();
      int[] givens = new int[3];
      for (int level = 0; level < 3; level++) {
         int[][] first = puzzle(1234, level);
         int[][] again = puzzle(1234, level);
         for (int x = 0; x < 9; x++) {
            assertArrayEquals(first[x], again[x]);
            for (int y = 0; y < 9; y++) {
               givens[level] += first[x][y] != 0 ? 1 : 0;
            }
         }
         assertEquals(1, solutions(first, 0));
      }
      assertTrue(givens[0] > givens[1] && givens[1] > givens[2]);
      assertNotEquals(java.util.Arrays.deepToString(puzzle(1234, 0)), java.util.Arrays.deepToString(puzzle(1235, 0)));
      long begun = System.currentTimeMillis();
      puzzle(1406, 2);
      assertTrue("a slow hard seed is made in seconds", System.currentTimeMillis() - begun < 5000);
   }
}
