/*
 * Drives the awards, options, help and about screens from the main menu. It checks cursor
 * movement, the texts each screen lists, and the return to screen 1 on SOFT_RIGHT. The options
 * test also resets progress, so music, vibration and stored statistics all return to their
 * defaults.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class MenuScreensTest extends GameDriver {
   @Test
   public void awardsGridMovesAndANewAwardIsShown() {
      mainMenu();
      choose(210);
      assertEquals(22, GameScreen.screenId);
      // The indices fit a four-wide grid that wraps within its row and column. RIGHT then DOWN
      // from 0 gives 5, two LEFTs go 5, 4, then wrap to 7, and two UPs go 7, 3, then wrap to 15.
      press(Canvas.RIGHT);
      press(Canvas.DOWN);
      assertEquals(5, GameScreen.cursorIndex);
      press(Canvas.LEFT, 2);
      assertEquals(7, GameScreen.cursorIndex);
      press(Canvas.UP, 2);
      assertEquals(15, GameScreen.cursorIndex);
      press(SOFT_RIGHT);
      assertEquals(1, GameScreen.screenId);
      assertEquals(210, GameScreen.menuItems[GameScreen.cursorIndex]);

      between(() -> {
         GameScreen.unlockAward(6);
         GameScreen.returnTo(1, 183);
      });
      frames(2);
      assertEquals(22, GameScreen.screenId);
      assertEquals(6, GameScreen.menuMode);
      // Award 6 sets bit 5, so the n-th award is bit n - 1 and the flags read 32.
      assertEquals(1 << 5, GameScreen.awardFlags);
      press(Canvas.FIRE);
      assertEquals(1, GameScreen.screenId);
   }

   @Test
   public void optionsToggleMusicAndVibrationAndResetProgress() {
      mainMenu();
      choose(9);
      // Each toggle swaps its row's text id, so the list is the visible state: 10 becomes 11 with
      // music off, 148 becomes 149 with vibration off.
      assertArrayEquals(new int[]{10, 148, 160}, GameScreen.menuItems);
      press(Canvas.RIGHT);
      assertFalse(GameScreen.musicOn);
      press(Canvas.DOWN);
      press(Canvas.LEFT);
      assertFalse(GameScreen.vibrateOn);
      assertArrayEquals(new int[]{11, 149, 160}, GameScreen.menuItems);
      between(() -> GameScreen.statsTable[0][0] = 5);
      press(Canvas.DOWN);
      press(Canvas.FIRE);
      answer(true);
      frames(2);
      assertTrue(GameScreen.musicOn);
      assertTrue(GameScreen.vibrateOn);
      assertEquals(0, GameScreen.statsTable[0][0]);
      assertEquals(160, GameScreen.menuItems[GameScreen.cursorIndex]);
      press(SOFT_RIGHT);
      assertEquals(1, GameScreen.screenId);
   }

   @Test
   public void helpTopicsOpenPagesThatScroll() {
      mainMenu();
      choose(3);
      assertEquals(15, GameScreen.screenId);
      choose(144);
      assertEquals(2, GameScreen.screenId);
      assertTrue(GameScreen.lineCount > 6);
      press(Canvas.DOWN);
      assertTrue(GameScreen.topLine > 0);
      press(SOFT_RIGHT);
      assertEquals(15, GameScreen.screenId);
      assertEquals(3, GameScreen.cursorIndex);
      press(SOFT_RIGHT);
      assertEquals(1, GameScreen.screenId);
   }

   @Test
   public void aboutTakesTheDigitCodeOnlyWhole() {
      mainMenu();
      choose(4);
      assertEquals(4, GameScreen.screenId);
      // The extra 0 in this run keeps cheats off, so only the six digits typed in order without a
      // stray key switch them on.
      for (char c : "4628703".toCharArray()) {
         press(c);
      }
      assertFalse(SudokuGame.cheatsEnabled);
      for (char c : "462873".toCharArray()) {
         press(c);
      }
      assertTrue(SudokuGame.cheatsEnabled);
      assertEquals(31, GameScreen.unlockFlags);
      press(SOFT_RIGHT);
      assertEquals(1, GameScreen.screenId);
   }
}
