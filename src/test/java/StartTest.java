/*
 * Checks the start sequence, the text language and fonts it leaves behind, and the main menu items
 * in the demo and full versions.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class StartTest extends GameDriver {
   @Test
   public void startGoesFromSplashThroughLanguageAndSoundToMainMenu() {
      start();
      // Screen ids in the order visited, from the splash through language and sound to the main
      // menu.
      assertEquals("100 102 101 103 1", startPath);
      assertEquals("New game", Engine.text(183));
      assertTrue(GameScreen.musicOn);
      for (int i = 1; i < 4; i++) {
         assertTrue("font " + i, GameScreen.fonts[i].stringWidth("Sudoku") > 0);
      }
   }

   @Test
   public void mainMenuScrollsAndSelects() {
      mainMenu();
      assertArrayEquals(new int[]{183, 113, 210, 9, 3, 4, 21}, GameScreen.menuItems);
      press(Canvas.UP);
      assertEquals(6, GameScreen.cursorIndex);
      press(Canvas.DOWN, 4);
      assertEquals(3, GameScreen.cursorIndex);
      press(Canvas.FIRE);
      assertEquals(3, GameScreen.screenId);

      SudokuGame.fullVersion = true;
      mainMenu();
      assertArrayEquals(new int[]{183, 44, 45, 113, 210, 47, 9, 3, 4, 21}, GameScreen.menuItems);
      // The flag is static and shared by the tests of this class, so it is put back to the demo.
      SudokuGame.fullVersion = false;
   }
}
