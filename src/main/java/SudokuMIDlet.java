/*
 * startApp sets things up only on its first call, since later calls find the canvas made. It ties
 * Engine to this MIDlet, shows the canvas full screen and reads its size before SudokuGame.init,
 * then starts the frame thread. destroyApp only clears running; the loop then calls quit.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class SudokuMIDlet extends MIDlet {
   private SudokuGame canvas;

   protected void startApp() {
      if (canvas != null) {
         return;
      }
      Engine.midlet = this;
      canvas = new SudokuGame();
      canvas.setFullScreenMode(true);
      Display.getDisplay(this).setCurrent(canvas);
      Engine.screenWidth = canvas.getWidth();
      Engine.screenHeight = canvas.getHeight();
      GameScreen.loadFont(0);
      SudokuGame.init();
      GameScreen.ensureSprite(9);
      GameScreen.init();
      GameScreen.loadSave(-1);
      GameScreen.setOutroShowing(false);
      new Thread(canvas).start();
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
      SudokuGame.running = false;
   }

   void quit() {
      try {
         if (GameScreen.exitUrl != null) {
            platformRequest(GameScreen.exitUrl);
         }
      } catch (Exception e) {
      }
      notifyDestroyed();
   }
}
