/*
 * Checks saving and loading. In the demo, leaving options writes no record 0. In the full version,
 * leaving options writes settings, statistics and unlocks, and loadSave(-1) later restores them
 * over values changed in memory.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class SavingTest extends GameDriver {
   @Test
   public void fullVersionSavesSettingsAndProgressAndLoadsThemAgain() {
      mainMenu();
      choose(9);
      press(Canvas.RIGHT);
      press(SOFT_RIGHT);
      assertNull("the demo saves nothing", Engine.loadRecord(0));

      SudokuGame.fullVersion = true;
      choose(9);
      press(Canvas.DOWN);
      press(Canvas.RIGHT);
      between(() -> {
         GameScreen.statsTable[1][4] = 3;
         GameScreen.unlockFlags = 5;
      });
      press(SOFT_RIGHT);
      assertNotNull(Engine.loadRecord(0));
      between(() -> {
         GameScreen.musicOn = true;
         GameScreen.vibrateOn = true;
         GameScreen.statsTable[1][4] = 0;
         GameScreen.unlockFlags = 0;
         GameScreen.loadSave(-1);
      });
      // Music was switched off on the first options visit and vibration on the second, and both
      // come back off from the record.
      assertFalse(GameScreen.musicOn);
      assertFalse(GameScreen.vibrateOn);
      assertEquals(3, GameScreen.statsTable[1][4]);
      assertEquals(5, GameScreen.unlockFlags);
   }
}
