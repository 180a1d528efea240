/*
 * Runs the application lifecycle and a game loop on a thread that the constructor starts. Each
 * loop pass updates the game through GameManager, then repaints and waits for the paint, then
 * sleeps so that frames take about 30 ms. pauseGame and resumeGame flip the shared paused flag,
 * which both the loop and GameCanvas.paint read. frameStart is the per-frame clock that other
 * classes compare against. When running turns false the loop ends and calls destroyApp itself.
 */
package phone;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameCanvas;
import unnamed.KeyInput;
import unnamed.GameConfig2;
import unnamed.GameManager;

public class Midlet extends MIDlet implements Runnable {
   public static volatile boolean running = true;
   public static volatile boolean paused = false;
   private static GameManager game = null;
   private static Thread gameThread = null;
   public static GameCanvas canvas = null;
   public static Display display = null;
   public static long frameStart;
   public static Midlet instance = null;

   public Midlet() {
      instance = this;
      game = new GameManager();
      canvas = new GameCanvas(game);
      KeyInput.setCanvas(canvas);
      // The thread starts before startApp has assigned display, and run begins by loading
      // configuration.
      gameThread = new Thread(this);
      gameThread.start();
   }

   public void startApp() throws MIDletStateChangeException {
      display = Display.getDisplay(this);
      if (display.getCurrent() != canvas) {
         display.setCurrent(canvas);
      }
      // RGB drawing is enabled when the display has more than two alpha levels or configuration
      // forces it. Otherwise GameCanvas.drawRgb fills solid rectangles instead.
      if (display.numAlphaLevels() > 2 || GameConfig2.forceAlpha) {
         GameCanvas.useRgb = true;
      }
      resumeGame();
   }

   public void pauseApp() {
      pauseGame();
      this.notifyPaused();
   }

   public static void resumeGame() {
      // The guard makes resume idempotent, as in pauseGame, so repeated platform notifications run
      // the hook once. Keys are flushed so that a key held across the pause is not left pressed.
      if (paused) {
         KeyInput.flushKeys();
         paused = false;
         GameManager.onResume();
      }
   }

   public static void pauseGame() {
      if (!paused) {
         KeyInput.flushKeys();
         paused = true;
         GameManager.checkPause();
      }
   }

   public void destroyApp(boolean unconditional) {
      running = false;
      display.setCurrent(null);
      GameManager.stopMusic();
      this.notifyDestroyed();
   }

   public void run() {
      GameConfig2.loadConfig();
      GameManager.loadAppProperties();

      while (running) {
         if (paused) {
            try {
               Thread.sleep(500L);
            } catch (Exception e) {
            }
         } else {
            frameStart = System.currentTimeMillis();
            GameManager.updateGameState();
            repaintCanvas();
            long elapsed = System.currentTimeMillis() - frameStart;
            // A very long frame means the VM was frozen; cycle pause and resume
            if (GameConfig2.testJvmFreeze && elapsed > 3000L) {
               pauseGame();
               resumeGame();
            }

            // Pads each frame to 30 ms: a 12 ms update and paint sleeps 18 ms. A frame at or over
            // 30 ms still sleeps 10 ms and yields.
            if (elapsed < 30L) {
               try {
                  Thread.sleep(30L - elapsed);
               } catch (Exception e) {
               }
            } else {
               try {
                  Thread.sleep(10L);
               } catch (Exception e) {
               }

               Thread.yield();
            }
         }
      }

      this.destroyApp(false);
   }

   public static void stopRunning() {
      running = false;
   }

   /**
    * Blocks until the frame is painted, because GameCanvas.paint clears repaintPending in its
    * finally block. Either the yield loop waits for that or serviceRepaints forces it.
    */
   public static void repaintCanvas() {
      GameCanvas.repaintPending = true;
      canvas.repaint();
      if (GameConfig2.useManualRepaintWait) {
         while (GameCanvas.repaintPending) {
            Thread.yield();
         }
      } else {
         canvas.serviceRepaints();
      }
   }

   public static final InputStream getResourceStream(String name) {
      return instance.getClass().getResourceAsStream(name);
   }

   public static boolean openPlatformUrl(String url) {
      try {
         return instance.platformRequest(url);
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Returns false when vibration is off in configuration or the platform call throws.
    */
   public static boolean vibrate(int duration) {
      if (GameConfig2.vibrationOn) {
         try {
            return display.vibrate(duration);
         } catch (Exception e) {
            return false;
         }
      } else {
         return false;
      }
   }
}
