/*
 * With a buy URL set, answering no after item 17 keeps the game running. Exiting through items 21
 * and 12 reaches screen 11, where the left soft key quits with the buy URL as the exit URL.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BuyTest extends GameDriver {
   @Test
   public void demoWithBuyUrlOffersTheLinkAndTheBuyScreen() {
      start();
      SudokuGame.buyUrl = "http://localhost/buy";
      SudokuGame.hasExtras = true;
      SudokuGame.hasLink = true;
      mainMenu();
      choose(17);
      answer(false);
      assertTrue(SudokuGame.running);
      choose(21);
      choose(12);
      assertEquals(11, GameScreen.screenId);
      canvas.keyPressed(SOFT_LEFT);
      waitFor("the quit", () -> !SudokuGame.running);
      assertEquals("http://localhost/buy", GameScreen.exitUrl);
   }
}
