import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class DailyScoreTest extends PuzzleDriver {
   static void playDay(int moveLeft, boolean quitFirst) {
      mainMenu();
      choose(44);
      press(Canvas.LEFT, moveLeft);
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
      playDay(0, false);
      int first = GameScreen.dayStates[today];
      playDay(0, false);
      assertEquals("a replay keeps the first score", first, GameScreen.dayStates[today]);
      if (today > 0) {
         playDay(1, true);
         int earlier = GameScreen.dayStates[today - 1];
         assertEquals("a continued day has no bonus", SudokuGame.totalGames + SudokuGame.totalWins, earlier);
         assertEquals(first + earlier, GameScreen.pointTotal);
      }
   }
}
