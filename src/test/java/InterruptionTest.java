import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class InterruptionTest extends GameDriver {
   @Test
   public void hiddenGameShowsPausedUntilSelect() {
      mainMenu();
      between(() -> canvas.hideNotify());
      assertTrue(GameScreen.overlayOpen);
      press(Canvas.DOWN);
      assertEquals(0, GameScreen.cursorIndex);
      press(Canvas.FIRE);
      assertFalse(GameScreen.overlayOpen);
      assertEquals(1, GameScreen.screenId);
      press(Canvas.DOWN);
      assertEquals(1, GameScreen.cursorIndex);
   }
}
