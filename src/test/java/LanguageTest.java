/*
 * Picks language 2 before the menu starts, then checks that single texts and the help page held in
 * textPack are the German ones.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LanguageTest extends GameDriver {
   @Test
   public void aPickedLanguageShowsItsOwnTexts() {
      language = 2;
      mainMenu();
      assertEquals(2, Engine.textLanguage);
      assertEquals("Neues Spiel", Engine.text(183));
      assertEquals("Zurück", Engine.text(25));
      choose(3);
      choose(144);
      assertEquals("REGELN", new String(GameScreen.textPack, 0, 6));
   }
}
