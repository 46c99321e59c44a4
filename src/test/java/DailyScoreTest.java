/*
 * Plays today's daily puzzle twice and checks that the replay keeps today's score. Where a
 * yesterday exists, it plays that day too, leaving and continuing it first, and checks that it
 * gets no bonus and that the month total adds both days.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class DailyScoreTest extends PuzzleDriver {
   static void playDay(boolean yesterday, boolean quitFirst) {
      mainMenu();
      choose(44);
      // Yesterday is one step left, or from the first column one row up and six steps right.
      if (yesterday && GameScreen.cursorCol > 0) {
         press(Canvas.LEFT);
      } else if (yesterday) {
         press(Canvas.UP);
         press(Canvas.RIGHT, 6);
      }
      press(Canvas.FIRE);
      press(Canvas.FIRE);
      waitFor("the puzzle", () -> SudokuGame.screenState == 2);
      if (quitFirst) {
         press(SOFT_RIGHT);
         mainMenu();
         choose(44);
         answer(true);
         waitFor("the saved puzzle", () -> SudokuGame.screenState == 2);
      }
      solve(0);
      leaveResults();
   }

   @Test
   public void aDayKeepsItsFirstScoreAndTheMonthAddsTheDaysUp() {
      SudokuGame.fullVersion = true;
      int today = GameScreen.dayNow;
      playDay(false, false);
      int first = GameScreen.dayStates[today];
      playDay(false, false);
      assertEquals("a replay keeps the first score", first, GameScreen.dayStates[today]);
      if (today > 0) {
         playDay(true, true);
         int earlier = GameScreen.dayStates[today - 1];
         assertEquals("a continued day has no bonus", SudokuGame.timePoints + SudokuGame.percentPoints, earlier);
         assertEquals(first + earlier, GameScreen.pointTotal);
      }
   }
}
