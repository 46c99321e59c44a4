/*
 * Plays a level 0 puzzle with cheats on and goes through the pause menu. It checks that opening
 * the menu marks the puzzle saved and that revealing fills the cursor cell. Setting the time
 * copies the preset minutes, and a confirmed restart clears entries, time and cursor. A cheat
 * finish scores 85 after one wrong entry, and quitting clears the saved mark.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class PauseMenuTest extends PuzzleDriver {
   @Test
   public void pauseMenuRevealsChecksRestartsAndQuits() {
      SudokuGame.fullVersion = true;
      SudokuGame.cheatsEnabled = true;
      mainMenu();
      between(() -> GameScreen.unlockFlags = 7);
      newPuzzle(0);
      int[] cell = emptyCell();
      moveTo(cell[0], cell[1]);
      press(SOFT_RIGHT);
      assertEquals(1, GameScreen.savedPuzzles & 1);
      // Cheats add entries to the pause menu, e.g. 155, 156 and 175 used below.
      assertArrayEquals(new int[]{8, 175, 176, 155, 156, 9, 3, 127, 151, 130}, GameScreen.menuItems);
      choose(155);
      assertEquals(SudokuGame.solution[cell[0]][cell[1]], SudokuGame.cellValues[cell[0]][cell[1]]);
      press(SOFT_RIGHT);
      choose(176);
      assertEquals(SudokuGame.presetMinutes, SudokuGame.elapsedMinutes);
      press(SOFT_RIGHT);
      choose(127);
      answer(true);
      frames(2);
      assertEquals(0, SudokuGame.cellValues[cell[0]][cell[1]]);
      assertEquals(0, SudokuGame.elapsedMinutes);
      assertEquals(0, SudokuGame.cursorX);
      cell = emptyCell();
      moveTo(cell[0], cell[1]);
      // solution % 9 + 1 always differs from the solution (9 gives 1, 4 gives 5), so this enters
      // one wrong value.
      press('0' + SudokuGame.solution[cell[0]][cell[1]] % 9 + 1);
      press(SOFT_RIGHT);
      choose(156);
      press(SOFT_RIGHT);
      choose(175);
      leaveResults();
      assertEquals(85, SudokuGame.percent);
      assertEquals(16, GameScreen.screenId);
      press(Canvas.FIRE);
      waitFor("the puzzle", () -> SudokuGame.screenState == 2);
      press(SOFT_RIGHT);
      choose(130);
      answer(true);
      frames(2);
      assertEquals(1, GameScreen.screenId);
      assertEquals(0, GameScreen.savedPuzzles & 1);
   }
}
