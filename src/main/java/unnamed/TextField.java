/*
 * Single-line text input driven by a phone keypad with multi-tap letters, or by an on-screen
 * keyboard on touch devices. update() polls KeyInput each frame: pressKey() picks the character
 * for a digit key, cycling through that key's letters while the same key is pressed again within
 * 1500 ms, and consumePending() tells update() whether to append a new character or replace the
 * last one. paint() draws the frame, a blinking cursor or a highlight behind the character being
 * cycled, and toggles the static keyboardOpen flag when the keyboard icon is tapped.
 * paintKeyboard() both draws the virtual keyboard and handles taps on its keys. The text label is
 * rebuilt after every change, so width limits always use the current text width.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import phone.Midlet;

public final class TextField {

   public static TextLabel keyboardIcon = null;
   public String text = null;
   /**
    * Row index is the digit; the last entry in each row is the digit itself, which numeric mode
    * always types.
    */
   private char[][] multiTapKeys = new char[][]{{' ', '0'}, {'.', ',', '-', '?', '@', '1'}, {'a', 'b', 'c', '2'}, {'d', 'e', 'f', '3'}, {'g', 'h', 'i', '4'}, {'j', 'k', 'l', '5'}, {'m', 'n', 'o', '6'}, {'p', 'q', 'r', 's', '7'}, {'t', 'u', 'v', '8'}, {'w', 'x', 'y', 'z', '9'}};
   private boolean numericMode = false;
   public int width = 64;
   public int maxLength = 10;
   /**
    * Time of the last digit press; setting it to zero makes the gap to Midlet.frameStart large, so
    * the next update() ends the current cycle.
    */
   private long lastKeyTime;
   private long lastBlinkTime;
   private int lastKey;
   private int charIndex;
   /**
    * Set when a press starts a new cycle and consumed once, so the first press appends and later
    * presses of the same key replace.
    */
   private boolean pendingChar;
   /**
    * True when the next digit starts a new character and a blinking cursor line is shown; false
    * while a cycle is open and the last character is highlighted.
    */
   private boolean startNewChar;
   /**
    * Pixel width of the last glyph, used as the width of the highlight behind it.
    */
   private int selectWidth = 0;
   private TextLabel textSprite = null;
   private int cursorX = 0;
   /**
    * One-element array reused to measure a single glyph with TextLabel.widthOf.
    */
   private short[] widthBuffer = new short[1];
   private boolean cursorVisible = true;
   /**
    * Static, so one open keyboard is shared by every field.
    */
   private static boolean keyboardOpen = false;
   /**
    * Stays -1 until paintKeyboard() measures the widest QWERTY glyph; that width sizes the keys of
    * both layouts.
    */
   private static short maxCharWidth = -1;
   /**
    * In each layout the last cell of the second-to-last row is the backspace key, and the last two
    * cells of the last row form the enter key.
    */
   private static char[][] qwertyKeys = new char[][]{{'1', '2', '3', '4', '5', '6', '7', '8', '9', '0'}, {'q', 'w', 'e', 'r', 't', 'y', 'u', 'i', 'o', 'p'}, {'a', 's', 'd', 'f', 'g', 'h', 'j', 'k', 'l', ' '}, {'z', 'x', 'c', 'v', 'b', 'n', 'm', ' ', '\\', '\\'}};
   private static TextLabel[][] qwertySprites = null;
   private static char[][] numericKeys = new char[][]{{'1', '2', '3', '\\'}, {'4', '5', '6', '\\'}, {'7', '8', '9', ' '}, {'0', ' ', '\\', '\\'}};
   private static TextLabel[][] numericSprites = null;

   /**
    * lastKey -1 means no key yet, so the first digit always starts a new cycle. text must not be
    * null, since refreshSprite() and update() use it at once; refreshSprite() also makes
    * textSprite non-null before update() reads its width.
    */
   public TextField( String text , int width , int maxLength , boolean numericMode ) {
      this.text = text;
      this.width = width;
      this.maxLength = maxLength;
      this.numericMode = numericMode;
      this.lastKey = -1;
      this.resetCycle();
      this.pendingChar = false;
      this.lastKeyTime = 0L;
      this.lastBlinkTime = 0L;
      this.startNewChar = true;
      this.refreshSprite();
   }

   public final void setText( String text ) {
      this.text = text;
      this.refreshSprite();
   }

    public static boolean isKeyboardOpen() {
        return keyboardOpen;
    }

    public final void update() {
      // A cycle stays open for 1500 ms after the last digit press.
      if(Midlet.frameStart - this.lastKeyTime > 1500L) {
          this.startNewChar = true;
      } else {
          this.startNewChar = false;
      }

      // Cursor blink toggles every 500 ms.
      if(Midlet.frameStart - this.lastBlinkTime > 500L) {
         this.cursorVisible = !this.cursorVisible;
         this.lastBlinkTime = Midlet.frameStart;
      }

      if(KeyInput.anyPressed) {
         // Key codes 48 to 57 are the characters '0' to '9', so subtracting 48 gives the row of
         // multiTapKeys.
         if(KeyInput.lastKey >= 48 && KeyInput.lastKey <= 57) {
            KeyInput.flushKeys();
            // Allowed when a cycle is open, since replacing does not grow the text, or when both
            // the pixel width and maxLength (-1 means no limit) leave room.
            if(!this.startNewChar || this.textSprite.width < this.width && (this.maxLength == -1 || this.text.length() < this.maxLength)) {
               char typed = this.pressKey(KeyInput.lastKey - 48);
               // Example: pressing 2 appends 'a'; pressing 2 again within 1500 ms advances
               // charIndex to 1 and 'b' replaces the 'a'. Numeric mode always appends.
               if(this.consumePending() || this.numericMode) {
                  // The append also needs a set width, the current width plus padding under it,
                  // and the length under maxLength.
                  if(this.width != -1 && this.textSprite.width + TextLabel.padding < this.width && (this.maxLength != -1 && this.text.length() < this.maxLength || this.maxLength == -1)) {
                     this.text = new StringBuffer().append(this.text).append(typed).toString();
                  }
               } else {
                  // pressing the same key again cycles the last character
                  int lastIndex;
                  // On empty text the character is simply the new text.
                  if((lastIndex = this.text.length() - 1) < 0) {
                     this.text = new StringBuffer().append("").append(typed).toString();
                  } else {
                     this.text = new StringBuffer().append(this.text.substring(0, lastIndex)).append(typed).toString();
                  }
               }

               // Keeps the highlight on the cycled glyph until the 1500 ms window runs out.
               this.startNewChar = false;
               this.refreshSprite();
               if(!this.numericMode) {
                  // Measures the glyph that was just typed so paint() can highlight exactly that
                  // width.
                  this.widthBuffer[0] = this.textSprite.glyphCodes[this.textSprite.glyphCodes.length - 1];
                  this.selectWidth = TextLabel.widthOf(this.widthBuffer);
               } else {
                  // Numeric mode closes the cycle at once, so every press adds a new digit.
                  this.lastKeyTime = 0L;
               }
            }
         } else if((KeyInput.clearHeld || KeyInput.leftHeld) && this.text.length() > 0) {
            KeyInput.clearHeld = false;
            KeyInput.flushKeys();
            this.deleteChar();
         }
      }

   }

    /**
     * The room check of update(), also while a cycle is open, since an append always grows the
     * text; zeroing lastKeyTime closes any open multi-tap cycle, so the cursor shows as a line again.
     */
    private void appendChar(char typed) {
      if(this.textSprite.width < this.width && (this.maxLength == -1 || this.text.length() < this.maxLength)) {
         this.text = new StringBuffer().append(this.text).append(typed).toString();
         this.refreshSprite();
         this.lastKeyTime = 0L;
      }
   }

   private void deleteChar() {
      if(this.text.length() > 0) {
         this.text = this.text.substring(0, this.text.length() - 1);
         this.resetCycle();
         // Forces the next digit to start a new character rather than overwrite the one before the
         // deleted one.
         this.startNewChar = true;
         this.refreshSprite();
      }

   }

    public final void paint(Graphics graphics, int x, int y, boolean focused) {
        paint(graphics, true, x, y, focused);
    }

    /**
     * setColor takes 0xRRGGBB: a white frame when visible and a red outer frame when focused.
     * While a cycle is open a grey box covers the last glyph, otherwise a cursor line blinks at
     * the end of the text.
     */
    public final void paint(Graphics graphics, boolean visible, int x, int y, boolean focused) {
      if(visible) {
         graphics.setColor(16777215);
         graphics.drawRect(x - 2, y - 2, this.width + 3, TextLabel.height + 3);
      }

      if(focused) {
         if(visible) {
            graphics.setColor(16711680);
            graphics.drawRect(x - 3, y - 3, this.width + 5, TextLabel.height + 5);
            graphics.setColor(13158600);
            if(!this.startNewChar) {
               // The box ends at cursorX, the right edge of the text, and reaches selectWidth to
               // the left.
               graphics.fillRect(x + this.cursorX - this.selectWidth, y, this.selectWidth, TextLabel.height);
            } else if(this.cursorVisible) {
               graphics.drawLine(x + this.cursorX, y, x + this.cursorX, y + TextLabel.height - 1);
            }
         }

         // The keyboard icon sits 5 pixels right of the field and is created on first use.
         if(GameConfig2.touchInput && visible) {
            if(keyboardIcon == null) {
               keyboardIcon = new TextLabel("vk");
            }

            keyboardIcon.draw(graphics, x + this.width + 5, y);
         }

         if(GameConfig2.touchInput) {
            // Only touch mode 2 reacts here: a touch inside the icon toggles keyboardOpen and
            // resets touchMode to 0, so the same touch is not handled again.
            switch(KeyInput.touchMode) {
            case 2:
               if(KeyInput.touchX > x + this.width + 5 && KeyInput.touchX < x + this.width + 5 + keyboardIcon.width && KeyInput.touchY > y && KeyInput.touchY < y + TextLabel.height) {
                  KeyInput.touchMode = 0;
                  keyboardOpen = !keyboardOpen;
               }
            }
         }
      }

      if(visible) {
         // Text is drawn last, on top of the highlight.
         this.textSprite.draw(graphics, x, y);
      }

   }

    /**
     * A different key, or the same key after its window ran out, restarts at index 0 and marks a
     * pending character; a repeat within the window advances and wraps. Example for key 7 (p, q,
     * r, s, 7): the fifth press gives '7' and the sixth wraps to 'p'. The press time is stored so
     * the window restarts from now.
     */
    private char pressKey(int key) {
      if(this.lastKey != key) {
         this.resetCycle();
         this.lastKey = key;
         this.pendingChar = true;
      } else if(this.startNewChar) {
         this.resetCycle();
         this.lastKey = key;
         this.pendingChar = true;
      } else {
         ++this.charIndex;
         if(this.charIndex >= this.multiTapKeys[key].length) {
            this.charIndex = 0;
         }
      }

      this.lastKeyTime = Midlet.frameStart;
      return this.numericMode?this.multiTapKeys[key][this.multiTapKeys[key].length - 1]:this.multiTapKeys[key][this.charIndex];
   }

   private void resetCycle() {
      this.charIndex = 0;
      this.lastKeyTime = 0L;
   }

    /**
     * Returns the pending flag once and clears it; gives false while no key has been pressed.
     */
    private boolean consumePending() {
      if(this.lastKey >= 0) {
         boolean pending = this.pendingChar;
         this.pendingChar = false;
         return pending;
      } else {
         return false;
      }
   }

   private void refreshSprite() {
      this.textSprite = new TextLabel(this.text);
      // The cursor is always at the end of the text.
      this.cursorX = this.textSprite.width;
   }

   public final void paintKeyboard( Graphics graphics , int fieldY ) {
      // Measured once and kept for every later call.
      if(maxCharWidth == -1) {
         for(int row = 0; row < qwertyKeys.length; ++row) {
            for(int col = 0; col < qwertyKeys[0].length; ++col) {
               TextLabel glyph = new TextLabel(new StringBuffer().append("").append(qwertyKeys[row][col]).toString());
               if(maxCharWidth < glyph.width) {
                  maxCharWidth = glyph.width;
               }
            }
         }
      }

      // Each key is keyWidth + 2 pixels wide with 2-pixel gaps. Example: numeric layout with
      // maxCharWidth 8 gives keyWidth 10 and boardWidth 2 + 12 * 4 + 2 * 5 = 60.
      short keyWidth = (short)(maxCharWidth + 2);
      short keyHeight = (short)(TextLabel.height);
      short boardWidth;
      short boardHeight;
      if(this.numericMode) {
         boardWidth = (short)(2 + (keyWidth + 2) * numericKeys[0].length + 2 * (numericKeys[0].length + 1));
         boardHeight = (short)(2 + (keyHeight + 2) * numericKeys.length + 2 * (numericKeys.length + 1));
      } else {
         boardWidth = (short)(2 + (keyWidth + 2) * qwertyKeys[0].length + 2 * (qwertyKeys[0].length + 1));
         boardHeight = (short)(2 + (keyHeight + 2) * qwertyKeys.length + 2 * (qwertyKeys.length + 1));
      }

      // Centred horizontally; by default opens just below the field.
      short boardX = (short)(GameConfig2.screenWidth - boardWidth >> 1);
      short boardY = (short)(fieldY + TextLabel.height + 2);
      // open above the field when there is no room below it
      if(boardY + boardHeight > GameConfig2.screenHeight) {
         boardY = (short)(fieldY - boardHeight - 2);
      }

      graphics.setColor(11184810);
      graphics.fillRect(boardX, boardY, boardWidth, boardHeight);
      graphics.setColor(16777215);
      graphics.drawRect(boardX, boardY, boardWidth - 1, boardHeight - 1);
      // Both sprite grids are built once, are static and are shared by all fields.
      if(qwertySprites == null) {
         qwertySprites = new TextLabel[qwertyKeys.length][qwertyKeys[0].length];

         for(int row = 0; row < qwertyKeys.length; ++row) {
            for(int col = 0; col < qwertyKeys[0].length; ++col) {
               qwertySprites[row][col] = new TextLabel(new StringBuffer().append("").append(qwertyKeys[row][col]).toString());
            }
         }
      }

      if(numericSprites == null) {
         numericSprites = new TextLabel[numericKeys.length][numericKeys[0].length];

         for(int row = 0; row < numericKeys.length; ++row) {
            for(int col = 0; col < numericKeys[0].length; ++col) {
               numericSprites[row][col] = new TextLabel(new StringBuffer().append("").append(numericKeys[row][col]).toString());
            }
         }
      }

      char[][] keys;
      TextLabel[][] sprites;
      if(this.numericMode) {
         keys = numericKeys;
         sprites = numericSprites;
      } else {
         keys = qwertyKeys;
         sprites = qwertySprites;
      }

      // First row starts inside the 1-pixel border plus a 2-pixel gap.
      short keyY = (short)(boardY + 1 + 2);

      for(int row = 0; row < keys.length; ++row) {
         short keyX = (short)(boardX + 1 + 2);
         int col = 0;

         while(col < keys[0].length) {
            boolean highlighted = false;
            // '\\' marks an empty cell
            if(keys[row][col] != '\\') {
               if(GameConfig2.touchInput) {
                  // Touch modes 1 and 3 only highlight the key under the touch; mode 2 acts on it
                  // and resets touchMode so the touch is used once.
                  switch(KeyInput.touchMode) {
                  case 1:
                  case 3:
                     if(KeyInput.touchX > keyX && KeyInput.touchX < keyX + keyWidth + 2 && KeyInput.touchY > keyY && KeyInput.touchY < keyY + keyHeight + 2) {
                        highlighted = true;
                     }
                     break;
                  case 2:
                     if(KeyInput.touchX > keyX && KeyInput.touchX < keyX + keyWidth + 2 && KeyInput.touchY > keyY && KeyInput.touchY < keyY + keyHeight + 2) {
                        KeyInput.touchMode = 0;
                        boolean typeChar = true;
                        // The backspace cell deletes instead of typing its space character.
                        if(row == keys.length - 2 && col == keys[0].length - 1) {
                           typeChar = false;
                           this.deleteChar();
                        }

                        if(row == keys.length - 1 && (col == keys[0].length - 1 || col == keys[0].length - 2)) {
                           typeChar = false;
                        }

                        if(typeChar) {
                           this.appendChar(keys[row][col]);
                        }
                     }
                     break;
                  default:
                     break;
                  }
               }

               if(highlighted) {
                  graphics.setColor(16777215);
               } else {
                  graphics.setColor(11184810);
               }

               graphics.fillRect(keyX, keyY, keyWidth + 2, keyHeight + 2);
               graphics.setColor(16777215);
               graphics.drawRect(keyX, keyY, keyWidth + 2 - 1, keyHeight + 2 - 1);
               short glyphOffset;
               // Centres the glyph in the key, clamped to 0 when the glyph is wider than the key.
               if((glyphOffset = (short)(keyWidth - sprites[row][col].width >> 1)) < 0) {
                  glyphOffset = 0;
               }

               sprites[row][col].draw(graphics, keyX + 1 + glyphOffset, keyY + 1);
            }

            // backspace arrow
            if(row == keys.length - 2 && col == keys[0].length - 1) {
               short arrowX = (short)(keyX + 2);
               short arrowY = (short)(keyY + 1 + (keyHeight >> 1));
               short arrowLength = (short)(keyWidth - 4);
               graphics.setColor(16777215);
               graphics.drawLine(arrowX + 1, arrowY, arrowX + arrowLength - 1, arrowY);
               graphics.drawLine(arrowX + 2, arrowY - 1, arrowX + 2, arrowY + 1);
               graphics.setColor(0);
               graphics.drawLine(arrowX, arrowY, arrowX + 3, arrowY - 3);
               graphics.drawLine(arrowX, arrowY, arrowX + 3, arrowY + 3);
               graphics.drawLine(arrowX + 3, arrowY - 3, arrowX + 3, arrowY - 1);
               graphics.drawLine(arrowX + 3, arrowY + 3, arrowX + 3, arrowY + 1);
               graphics.drawLine(arrowX + 3, arrowY - 1, arrowX + arrowLength, arrowY - 1);
               graphics.drawLine(arrowX + 3, arrowY + 1, arrowX + arrowLength, arrowY + 1);
               graphics.drawLine(arrowX + arrowLength, arrowY - 1, arrowX + arrowLength, arrowY + 1);
            }

            // Moves to the next cell; on reaching the second-to-last cell of the last row the
            // enter key is drawn instead, so the last cell is never visited.
            if(row != keys.length - 1 || col != keys[0].length - 2) {
               keyX += keyWidth + 2 + 2;
               ++col;
               continue;
            }

            // enter key, two cells wide, closes the keyboard
            int enterHighlight = 0;
            if(GameConfig2.touchInput) {
               switch(KeyInput.touchMode) {
               case 1:
               case 3:
                  // The enter key spans two cells and the gap between them: 2 * (keyWidth + 2) + 2
                  // = 2 * keyWidth + 6.
                  if(KeyInput.touchX > keyX && KeyInput.touchX < keyX + (keyWidth << 1) + 2 + 4 && KeyInput.touchY > keyY && KeyInput.touchY < keyY + keyHeight + 2) {
                     enterHighlight = 1;
                  }
                  break;
               case 2:
                  if(KeyInput.touchX > keyX && KeyInput.touchX < keyX + (keyWidth << 1) + 2 + 4 && KeyInput.touchY > keyY && KeyInput.touchY < keyY + keyHeight + 2) {
                     KeyInput.touchMode = 0;
                     // Closes the keyboard for every field, since the flag is static.
                     keyboardOpen = false;
                  }
                  break;
               default:
                  break;
               }
            }

            if(enterHighlight != 0) {
               graphics.setColor(16777215);
            } else {
               graphics.setColor(11184810);
            }

            graphics.fillRect(keyX, keyY, (keyWidth << 1) + 2 + 4, keyHeight + 2);
            graphics.setColor(16777215);
            graphics.drawRect(keyX, keyY, (keyWidth << 1) + 2 + 4 - 1, keyHeight + 2 - 1);
            short arrowX = (short)(keyX + 2);
            short arrowY = (short)(keyY + 1 + (keyHeight >> 1));
            short arrowLength = (short)((keyWidth << 1) + 2 + 4 - 4);
            graphics.setColor(16777215);
            graphics.drawLine(arrowX + 1, arrowY, arrowX + arrowLength - 1, arrowY);
            graphics.drawLine(arrowX + 2, arrowY - 1, arrowX + 2, arrowY + 1);
            graphics.drawLine(arrowX + arrowLength - 2, arrowY, arrowX + arrowLength - 2, arrowY - 3);
            graphics.setColor(0);
            graphics.drawLine(arrowX, arrowY, arrowX + 3, arrowY - 3);
            graphics.drawLine(arrowX, arrowY, arrowX + 3, arrowY + 3);
            graphics.drawLine(arrowX + 3, arrowY - 3, arrowX + 3, arrowY - 1);
            graphics.drawLine(arrowX + 3, arrowY + 3, arrowX + 3, arrowY + 1);
            graphics.drawLine(arrowX + 3, arrowY - 1, arrowX + arrowLength - 3, arrowY - 1);
            graphics.drawLine(arrowX + 3, arrowY + 1, arrowX + arrowLength - 1, arrowY + 1);
            graphics.drawLine(arrowX + arrowLength - 1, arrowY - 4, arrowX + arrowLength - 1, arrowY + 1);
            graphics.drawLine(arrowX + arrowLength - 3, arrowY - 1, arrowX + arrowLength - 3, arrowY - 4);
            graphics.drawLine(arrowX + arrowLength - 1, arrowY - 4, arrowX + arrowLength - 3, arrowY - 4);
            // Ends the last row after the enter key.
            break;
         }

         keyY += keyHeight + 2 + 2;
      }

   }
}
