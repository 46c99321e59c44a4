/*
 * Starts the first level 0 game, which runs as a tutorial in mode 6 with four hints in order and a
 * two-item pause menu. Solving it unlocks level 0, and the next game there is a plain mode 0
 * puzzle with no hints.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class TutorialTest extends PuzzleDriver {
   @Test
   public void aFirstGameAtALevelPlaysTheTutorialFirst() {
      mainMenu();
      choose(183);
      press(Canvas.RIGHT);
      assertEquals(52, GameScreen.menuItems[0]);
      press(Canvas.LEFT);
      press(Canvas.FIRE);
      waitFor("the tutorial", () -> SudokuGame.screenState == 2);
      assertEquals(6, SudokuGame.mode);
      for (int id = 66; id <= 69; id++) {
         assertEquals(1, GameScreen.transitionState);
         // textPack holds the wrapped hint, so its line breaks turn back into spaces to match the
         // text.
         assertEquals(Engine.text(id), new String(GameScreen.textPack).replace('\n', ' '));
         press(Canvas.FIRE);
      }
      frames(10);
      assertEquals(0, GameScreen.transitionState);
      press(SOFT_RIGHT);
      assertArrayEquals(new int[]{8, 23}, GameScreen.menuItems);
      press(Canvas.FIRE);
      solve(2);
      leaveResults();
      assertEquals(16, GameScreen.screenId);
      assertEquals(1, GameScreen.unlockFlags & 7);
      press(Canvas.FIRE);
      waitFor("the puzzle", () -> SudokuGame.screenState == 2);
      assertEquals(0, SudokuGame.mode);
      assertEquals(0, GameScreen.transitionState);
   }
}
