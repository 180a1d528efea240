/*
 * Full-screen canvas that forwards key and pointer events to KeyInput, turns visibility changes
 * into game pause and resume, and paints each frame through GameManager. Entries 0 and 1 of
 * KeyInput.sequenceToggled enable two debug overlays, a frame-rate line and a loader status line,
 * each drawn over a 24-pixel strip at the top. paint always clears repaintPending, which
 * Midlet.repaintCanvas waits on.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import phone.Midlet;

public final class GameCanvas extends Canvas {
   public static boolean repaintPending = false;
   public static boolean useRgb = false;
   private static int fpsFrames = -1;
   private static long fpsStart = 0L;
   private static String fpsText = "fps: ?";

   public GameCanvas(GameManager manager) {
      this.setFullScreenMode(true);
      // The screen size is read once here and cast to short into GameConfig2, where layout code
      // such as ItemList reads it.
      GameConfig2.screenWidth = (short)this.getWidth();
      GameConfig2.screenHeight = (short)this.getHeight();
   }

   public final void paint(Graphics graphics) {
      try {
         // Nothing is drawn while paused or before GameManager reports initialization, but
         // repaintPending is still cleared.
         if (!Midlet.paused && GameManager.initialized) {
            GameManager.paintScreen(graphics);
            if (KeyInput.sequenceToggled[0]) {
               String text = updateFps();
               graphics.setClip(0, 0, GameConfig2.screenWidth, 24);
               graphics.setColor(0);
               graphics.fillRect(0, 0, GameConfig2.screenWidth, 24);
               graphics.setColor(16777215);
               graphics.drawString(text, 2, 2, 0);
            }

            // Both overlays use the same strip, so with both enabled the status text covers the
            // frame rate.
            if (KeyInput.sequenceToggled[1]) {
               String text = Loader.getStatusText();
               graphics.setClip(0, 0, GameConfig2.screenWidth, 24);
               graphics.setColor(0);
               graphics.fillRect(0, 0, GameConfig2.screenWidth, 24);
               graphics.setColor(16777215);
               graphics.drawString(text, 2, 2, 0);
            }
         }
      } finally {
         // This runs in finally so that a throwing paint still releases the wait loop in
         // Midlet.repaintCanvas.
         repaintPending = false;
      }

   }

   public final void keyPressed(int keyCode) {
      KeyInput.onKey(keyCode, true);
   }

   public final void keyReleased(int keyCode) {
      KeyInput.onKey(keyCode, false);
   }

   public final void pointerPressed(int x, int y) {
      KeyInput.pointerDown(x, y);
   }

   public final void pointerDragged(int x, int y) {
      KeyInput.pointerDrag(x, y);
   }

   public final void pointerReleased(int x, int y) {
      KeyInput.pointerUp(x, y);
   }

   public final void hideNotify() {
      Midlet.pauseGame();
   }

   public final void showNotify() {
      Midlet.resumeGame();
   }

   // Counts frames and refreshes the text once per second
   private static String updateFps() {
      // Counts only paints with the overlay on. For example, 25 calls within a window of at least
      // 1000 ms give "fps: 25", and the -1 then restarts the window on the next call.
      if (fpsFrames == -1) {
         fpsStart = System.currentTimeMillis();
         fpsFrames = 1;
      } else {
         ++fpsFrames;
         if (System.currentTimeMillis() - fpsStart >= 1000L) {
            fpsText = new StringBuffer().append("fps: ").append(fpsFrames).toString();
            fpsFrames = -1;
         }
      }

      return fpsText;
   }

   public static void drawRgb(Graphics graphics, int[] rgbData, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha) {
      // useRgb is set by Midlet.startApp. Without it the area is filled with colour 0 instead.
      if (useRgb) {
         graphics.drawRGB(rgbData, offset, scanLength, x, y, width, height, processAlpha);
      } else {
         graphics.setColor(0);
         graphics.fillRect(x, y, width, height);
      }

   }

   public static void drawImageRegion(Graphics graphics, Image image, int xSrc, int ySrc, int width, int height, int transform, int xDest, int yDest, int anchor) {
      graphics.drawRegion(image, xSrc, ySrc, width, height, transform, xDest, yDest, anchor);
   }
}
