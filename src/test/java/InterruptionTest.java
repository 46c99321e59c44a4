/*
 * Checks that hiding the canvas pauses the game. An overlay opens over the main menu and ignores
 * cursor keys until FIRE closes it. A quit started from screen 100 stays pending while another
 * screen is current, and it finishes once the canvas is shown again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import org.junit.Test;

public class InterruptionTest extends GameDriver {
   @Test
   public void hiddenGameShowsPausedUntilSelect() {
      mainMenu();
      between(() -> canvas.hideNotify());
      assertTrue(GameScreen.overlayOpen);
      press(Canvas.DOWN);
      // The cursor stays at 0 because the key went to the overlay; the same DOWN after closing
      // moves it to 1.
      assertEquals(0, GameScreen.cursorIndex);
      press(Canvas.FIRE);
      assertFalse(GameScreen.overlayOpen);
      assertEquals(1, GameScreen.screenId);
      press(Canvas.DOWN);
      assertEquals(1, GameScreen.cursorIndex);
      // Hidden during the outro: it waits, and ends once the game is shown again.
      choose(21);
      choose(12);
      assertEquals(100, GameScreen.screenId);
      Display display = Display.getDisplay(Engine.midlet);
      between(() -> display.setCurrent(new Form("call")));
      sleep(2100);
      assertTrue(SudokuGame.running);
      between(() -> display.setCurrent(canvas));
      waitFor("the quit", () -> !SudokuGame.running);
   }
}
