/*
 * Opens today in the calendar and starts its puzzle from the second option. It checks the type,
 * level and seed, then solves with the last two entries by key and no mistakes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class DailyTest extends PuzzleDriver {
   @Test
   public void todaysPuzzleScoresInTheCalendarAndTheMonthTotal() {
      SudokuGame.fullVersion = true;
      mainMenu();
      choose(44);
      assertEquals(18, GameScreen.screenId);
      int today = GameScreen.dayNow;
      assertEquals(today, GameScreen.selectedDay);
      press(Canvas.FIRE);
      assertEquals(21, GameScreen.screenId);
      press(Canvas.RIGHT);
      press(Canvas.FIRE);
      waitFor("the puzzle", () -> SudokuGame.screenState == 2);
      assertEquals(3, SudokuGame.mode);
      assertEquals(1, SudokuGame.puzzleType);
      // The level sits from bit 12 up and the seed in the low 12 bits.
      assertEquals(GameScreen.dayPuzzles[today] >> 12, SudokuGame.level);
      assertEquals(GameScreen.dayPuzzles[today] & 0xfff, SudokuGame.puzzleSeed);
      assertEquals(17186, GameScreen.dayStates[today]);
      solve(2);
      waitFor("the results", () -> GameScreen.screenId == 6);
      int seconds = SudokuGame.elapsedMinutes * 60 + SudokuGame.elapsedSeconds;
      assertEquals(1800 - seconds, SudokuGame.timePoints);
      assertEquals(1000, SudokuGame.percentPoints);
      // A perfect run gives 1000 percent points, and with the day's 1000 bonus the score is 2000
      // above the time points.
      assertEquals(1800 - seconds + 2000, SudokuGame.dayScore);
      leaveResults();
      assertEquals(18, GameScreen.screenId);
      assertEquals(SudokuGame.dayScore, GameScreen.dayStates[today]);
      assertEquals(SudokuGame.dayScore, GameScreen.pointTotal);
      assertTrue((GameScreen.awardFlags & 1 << 6) != 0);
   }
}
