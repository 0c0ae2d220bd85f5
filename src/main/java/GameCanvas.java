/*
 * A Nokia full-screen canvas that drives the game loop: each pass updates the game, runs any
 * pending work, then repaints and waits for the paint to finish before sleeping so passes start at
 * least 100 ms apart. Key events go to the game with its repeat flag set first. The canvas size
 * becomes the game's screen and view size at construction. Clearing running ends the loop, while
 * updating gates logic and drawing.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas implements Runnable {
   public boolean running = true;
   public boolean updating = true;
   private boolean fullScreen = false;
   private Townsmen5 game = null; //instance of the main class
   /**
    * Starting at 0 makes the first elapsed time huge, so the first pass never sleeps.
    */
   private long frameStartTime = 0;

   public GameCanvas(Townsmen5 mainClass, int sizeX, int sizeY) {
      this.game = mainClass;
      Townsmen5.screenWidth = getWidth();
      Townsmen5.screenHeight = getHeight();
      mainClass.viewWidth = Townsmen5.screenWidth;
      mainClass.viewHeight = Townsmen5.screenHeight;
   }

   public void paint(Graphics g) {
      if (!fullScreen) {
         setFullScreenMode(true);
         fullScreen = true;
      }
      game.render(g); //send graphics context to the render method
   }

   protected void keyPressed(int keyCode) {
      // Cleared before handling so the game can tell a fresh press from an auto-repeat.
      game.keyRepeating = false;
      game.handleKeyPress(keyCode);
   }

   protected void keyRepeated(int keyCode) {
      // Ignore auto-repeats for select, both soft keys, 5, 0 and *
      if (keyCode != -5 && keyCode != -6 && 
          keyCode != -7 && keyCode != Canvas.KEY_NUM5 && 
          keyCode != Canvas.KEY_NUM0 && keyCode != Canvas.KEY_STAR) {
          
          game.keyRepeating = true;
          game.handleKeyPress(keyCode);
      }
   }

   protected void keyReleased(int keyCode) {
      game.handleKeyRelease(keyCode);
   }

   public void run() {
      while (true) {
         if (this.updating) {
            game.updateGame(); //perform game logic
            if (Townsmen5.hasPendingWork) {
               Townsmen5.processPendingWork();
            }
            repaint(); //flag draw request
            try {
               serviceRepaints();
            } catch (Exception e) {}
         } //sleep to keep ~10 fps
         // If update and paint took 30 ms, the loop sleeps 70 ms; at 100 ms or more it sleeps not
         // at all.
         long frameTime = System.currentTimeMillis() - frameStartTime;
         if (frameTime < 100) {
            try {
               Thread.sleep(100 - frameTime);
            } catch (Exception e) {}
         }
         frameStartTime = System.currentTimeMillis();
         // Checked only after the sleep, so stopping takes effect at the end of the current pass.
         if (!this.running) break;
      }
   }

   public void hideNotify() {
      game.pauseApp();
   }

   public void showNotify() {
      this.updating = true;
   }
}
