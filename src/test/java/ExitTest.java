/*
 * Walks into the exit menu and back, then exits for real: the outro screen shows, the loop stops
 * so the frame counter stays still, and without a buy URL no exit URL is set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest extends GameDriver {
   @Test
   public void exitShowsTheOutroAndQuits() {
      mainMenu();
      choose(21);
      assertEquals(5, GameScreen.screenId);
      choose(13);
      assertEquals(1, GameScreen.screenId);
      choose(21);
      choose(12);
      assertEquals(100, GameScreen.screenId);
      assertTrue(SudokuGame.running);
      waitFor("the quit", () -> !SudokuGame.running);
      int last = SudokuGame.frameCounter;
      sleep(300);
      assertEquals("the loop has ended", last, SudokuGame.frameCounter);
      assertNull(GameScreen.exitUrl);
   }
}
