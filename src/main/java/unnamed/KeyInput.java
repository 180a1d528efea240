/*
 * Translates key codes and pointer events into static flags that the rest of the game polls. onKey
 * sets or clears flags on press and release, mapping the number pad, soft keys from GameConfig2
 * and the canvas's game actions. A press also records lastKey so that flushKeys can release it
 * later. Digit presses also advance a set of key code sequences, and completing one flips its
 * sequenceToggled entry. Pointer handlers store the position with touchMode 1 for press, 3 for
 * drag and 2 for release. ItemList.draw reads touchMode and resets it to 0.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class KeyInput {
   /**
    * setCanvas must assign this before onKey reaches its game action fallback, which calls it.
    */
   public static GameCanvas canvas = null;
   public static boolean confirmHeld = false;
   public static boolean upHeld = false;
   public static boolean downHeld = false;
   public static boolean leftHeld = false;
   public static boolean rightHeld = false;
   public static boolean starHeld = false;
   public static boolean leftSoftHeld = false;
   public static boolean rightSoftHeld = false;
   public static boolean pauseHeld = false;
   public static boolean cancelHeld = false;
   public static boolean clearHeld = false;
   public static boolean anyPressed = false;
   public static int lastKey = 0;
   public static byte touchMode = 0;
   public static int touchX = 0;
   public static int touchY = 0;
   // Typing one of these key code sequences toggles the matching flag in sequenceToggled
   private static final short[][] digitKeys = new short[][]{{57, 49, 49}, {49, 57, 57}, {55, 56, 57}, {48, 48, 50}, {48, 48, 55}, {48, 48, 56}, {48, 48, 57}};
   public static final boolean[] sequenceToggled = new boolean[digitKeys.length];
   /**
    * Holds, for each sequence, how many of its keys have matched so far.
    */
   private static final byte[] sequenceProgress = new byte[digitKeys.length];
   private static final int lastSequence;

   public static void resetKeys() {
      confirmHeld = false;
      upHeld = false;
      downHeld = false;
      leftHeld = false;
      rightHeld = false;
      starHeld = false;
      leftSoftHeld = false;
      rightSoftHeld = false;
      pauseHeld = false;
      cancelHeld = false;
      clearHeld = false;
      anyPressed = false;
      lastKey = 0;
   }

   public static void onKey(int key, boolean pressed) {
      if (pressed) {
         lastKey = key;
         anyPressed = true;
      }

      if (pressed && key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
         // Each sequence compares the key with its next expected code. For example, after two
         // matches in a three-key sequence, a third match flips its flag and resets progress to 0,
         // while any other digit also resets progress to 0.
         int seq = lastSequence;

         while(true) {
            while(seq >= 0) {
               if (digitKeys[seq][sequenceProgress[seq]] == key) {
                  ++sequenceProgress[seq];
                  if (sequenceProgress[seq] == digitKeys[seq].length) {
                     sequenceProgress[seq] = 0;
                     sequenceToggled[seq] = !sequenceToggled[seq];
                  }
               } else {
                  sequenceProgress[seq] = 0;
               }

               --seq;
            }
            break;
         }
      }

      // The centre key counts as both pause and confirm. The configured soft and delete codes are
      // tested before the remaining number keys.
      if (key == Canvas.KEY_NUM5) {
         pauseHeld = pressed;
         confirmHeld = pressed;
      } else if (key == GameConfig2.softkey1Code || key == GameConfig2.softkey11Code || key == GameConfig2.softkey3Code) {
         pauseHeld = pressed;
         leftSoftHeld = pressed;
      } else if (key == GameConfig2.softkey2Code || key == GameConfig2.softkey22Code) {
         cancelHeld = pressed;
         rightSoftHeld = pressed;
      } else if (key == GameConfig2.deleteKeyCode) {
         cancelHeld = pressed;
         clearHeld = pressed;
      } else {
         if (key == Canvas.KEY_NUM2) {
            upHeld = pressed;
            return;
         }

         if (key == Canvas.KEY_NUM4) {
            leftHeld = pressed;
            return;
         }

         if (key == Canvas.KEY_NUM6) {
            rightHeld = pressed;
            return;
         }

         if (key == Canvas.KEY_NUM8) {
            downHeld = pressed;
            return;
         }

         // Keys 1, 3, 7 and 9 set no flag.
         if (key == Canvas.KEY_NUM1) {
            return;
         }

         if (key == Canvas.KEY_NUM3) {
            return;
         }

         if (key == Canvas.KEY_NUM7) {
            return;
         }

         if (key == Canvas.KEY_NUM9) {
            return;
         }

         if (key == Canvas.KEY_STAR) {
            pauseHeld = pressed;
            starHeld = pressed;
            return;
         }

         if (key == Canvas.KEY_POUND) {
            cancelHeld = pressed;
         } else {
            // Keys not matched above fall back to the canvas's game action mapping.
            switch(canvas.getGameAction(key)) {
            case Canvas.UP:
               upHeld = pressed;
               break;
            case Canvas.LEFT:
               leftHeld = pressed;
               break;
            default:
               break;
            case Canvas.RIGHT:
               rightHeld = pressed;
               break;
            case Canvas.DOWN:
               downHeld = pressed;
               break;
            case Canvas.FIRE:
               pauseHeld = pressed;
               confirmHeld = pressed;
            }
         }
      }

   }

   public static void setCanvas(GameCanvas gameCanvas) {
      canvas = gameCanvas;
   }

   public static void flushKeys() {
      anyPressed = false;
      // Replays the last pressed key as a release, so only the flags that key set are cleared and
      // other held flags stay set.
      onKey(lastKey, false);
   }

   public static void pointerDown(int x, int y) {
      touchMode = 1;
      touchX = x;
      touchY = y;
      // Each pointer handler also sets GameManager.needsRedraw.
      GameManager.needsRedraw = true;
   }

   public static void pointerDrag(int x, int y) {
      touchMode = 3;
      touchX = x;
      touchY = y;
      GameManager.needsRedraw = true;
   }

   public static void pointerUp(int x, int y) {
      touchMode = 2;
      touchX = x;
      touchY = y;
      GameManager.needsRedraw = true;
   }

   static {
      // Index of the last sequence, where onKey starts its backward scan.
      lastSequence = digitKeys.length - 1;
   }
}
