/*
 * A vertical menu of text rows that tracks a cursor and skips disabled rows. It can show a wrapped
 * header label above the rows and a cycling sub label to the right of chosen rows. Row widths
 * gathered in the constructor and in setSubItems decide the horizontal layout. setOffset fixes the
 * vertical position from getHeight, so the header should be attached before it is called. draw
 * paints the header, the cursor marker and every enabled row, and consumes KeyInput touches to
 * move or confirm the cursor. Cursor moves stamp Midlet.frameStart so that isRecentlyMoved can
 * report a move within 400 ms.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import phone.Midlet;

public final class ItemList {
   private TextLabel[] items = null;
   private boolean[] enabled = null;
   private boolean[] expanded = null;
   private TextLabel[][] subItems = null;
   private byte[] subIndex = null;
   private short[] itemX = null;
   public short cursor;
   public short offsetX = -1;
   public short offsetY = -2;
   private TextLabel attached = null;
   public int attachedHeight = 0;
   public int attachedWrapWidth = 0;
   public int subWidth = 0;
   public int widestIndex = 0;
   private int maxWidth = 0;
   private int maxExtent = 0;
   private int itemsHeight = 0;
   private int attachedLinesHeight = 0;
   /**
    * Shared by every list. When it is null, draw paints filled bars around the cursor row instead.
    */
   private static Sprite cursorSprite = null;
   private long lastMoveTime;

   public ItemList(TextLabel[] items) {
      this.items = items;
      this.enabled = new boolean[this.items.length];
      this.expanded = new boolean[this.items.length];
      this.subItems = new TextLabel[this.items.length][];
      this.subIndex = new byte[this.items.length];
      this.itemX = new short[this.items.length];
      this.cursor = 0;
      // Rows are walked from last to first, and only a strictly wider row replaces widestIndex, so
      // on equal widths the highest index stays widest.
      this.itemsHeight = this.items.length * TextLabel.lineHeight;
      int index = this.items.length;

      while(true) {
         --index;
         if (index < 0) {
            this.lastMoveTime = 0L;
            return;
         }

         short width = this.items[index] == null ? 0 : this.items[index].width;
         // Centres the row, since the subtraction binds before the shift: a 100-wide label on a
         // 240-wide screen gets x 70. A null row counts as width 0.
         this.itemX[index] = (short)(GameConfig2.screenWidth - width >> 1);
         this.enabled[index] = true;
         this.expanded[index] = false;
         this.subItems[index] = null;
         this.subIndex[index] = 0;
         if (this.maxWidth < width) {
            this.maxWidth = width;
            this.widestIndex = index;
         }
      }
   }

   public static void setCursorSprite(Sprite sprite) {
      cursorSprite = sprite;
      if (cursorSprite != null) {
         cursorSprite.setOffset((short)0, (short)0);
      }

   }

   public final void setAttached(TextLabel label) {
      this.attached = label;
      this.attachedHeight = TextLabel.lineHeight;
      this.attachedWrapWidth = GameConfig2.screenWidth - (TextLabel.spacing << 1);
      this.attached.layout(this.attachedWrapWidth, 0);
      // The second layout rewraps at the width the first pass reported in layoutWidth. The line
      // count read afterwards sets the header height.
      this.attached.layout(this.attached.layoutWidth, 0);
      this.attachedLinesHeight = this.attached.lineCount * TextLabel.lineHeight;
   }

   public final int getHeight() {
      // Example: 4 rows at lineHeight 20 with a 2-line header give 80 + 40 + 20 = 120, where the
      // last 20 is attachedHeight, which equals one line.
      return this.itemsHeight + this.attachedLinesHeight + (this.attached != null ? this.attachedHeight : 0);
   }

   public final void setEnabled(int index, boolean value) {
      this.enabled[index] = value;
   }

   public final void setSubItems(int index, TextLabel[] labels) {
      // subWidth only grows across calls, and maxExtent keeps the largest row width plus the
      // subWidth known at that call.
      this.expanded[index] = true;
      this.subItems[index] = labels;
      this.subIndex[index] = 0;
      short widest = 0;

      for(byte j = 0; j < labels.length; ++j) {
         if (labels[j].width > widest) {
            widest = labels[j].width;
         }
      }

      if (this.subWidth < widest + TextLabel.spacing) {
         this.subWidth = widest + TextLabel.spacing;
      }

      if (this.items[index].width + this.subWidth > this.maxExtent) {
         this.maxExtent = this.items[index].width + this.subWidth;
      }

      if (this.items[index].width + this.subWidth > this.maxWidth) {
         this.widestIndex = index;
      }

   }

   // Advances the sub item of the given row, wrapping to the first one
   public final byte nextSubIndex(int index) {
      if (this.expanded[index]) {
         // With 3 labels the index goes 0, 1, 2 and back to 0. A row without sub labels returns
         // -1.
         if (this.subIndex[index] + 1 >= this.subItems[index].length) {
            this.subIndex[index] = 0;
         } else {
            ++this.subIndex[index];
         }

         return this.subIndex[index];
      } else {
         return -1;
      }
   }

   public final void setSubSelection(int index, int selection) {
      // A selection past the last label is ignored, as is any row without sub labels.
      if (this.expanded[index] && selection < this.subItems[index].length) {
         this.subIndex[index] = (byte)selection;
      }

   }

   public final boolean selectFrom(int index) {
      // Wraps an out-of-range start, so -1 becomes the last row and length becomes 0. It then
      // steps forward to the first enabled row and always returns true.
      if (index < 0) {
         index = this.items.length - 1;
      } else if (index >= this.items.length) {
         index = 0;
      }

      while(!this.enabled[index]) {
         ++index;
         if (index >= this.items.length) {
            index = 0;
         }
      }

      this.cursor = (short)index;
      return true;
   }

   public final void moveNext() {
      // isRecentlyMoved compares against this stamp.
      this.lastMoveTime = Midlet.frameStart;
      if (this.cursor == -1) {
         this.cursor = 0;
      } else {
         short start = this.cursor;

         while(true) {
            ++this.cursor;
            if (this.cursor > this.items.length - 1) {
               this.cursor = 0;
            }

            if (this.cursor < 0) {
               this.cursor = (short)(this.items.length - 1);
            }

            // Stops on the next enabled row. If every other row is disabled it stops back at the
            // starting row, even when that row is itself disabled.
            if (!this.enabled[this.cursor] && start != this.cursor) {
               continue;
            }
            break;
         }

      }
   }

   public final void movePrev() {
      this.lastMoveTime = Midlet.frameStart;
      if (this.cursor == -1) {
         this.cursor = 0;
      } else {
         short start = this.cursor;

         while(true) {
            --this.cursor;
            if (this.cursor > this.items.length - 1) {
               this.cursor = 0;
            }

            // Stepping back from row 0 gives -1, which wraps here to the last row.
            if (this.cursor < 0) {
               this.cursor = (short)(this.items.length - 1);
            }

            if (!this.enabled[this.cursor] && start != this.cursor) {
               continue;
            }
            break;
         }

      }
   }

   public final void setOffset(int x, int y) {
      if (x == -1) {
         this.offsetX = 0;
      } else {
         this.offsetX = (short)x;
      }

      // -2 centres the list vertically
      if (y == -2) {
         // For example, a screen height of 320 and a getHeight of 120 give offsetY 100.
         this.offsetY = (short)(GameConfig2.screenHeight - this.getHeight() >> 1);
      } else {
         this.offsetY = (short)y;
      }

   }

   public final void draw(Graphics graphics) {
      this.draw(graphics, true);
   }

   public final void draw(Graphics graphics, boolean handleTouch) {
      int headerHeight = 0;
      int rowY = 0;
      // left is where the widest block starts when centred. If the widest row is expanded,
      // maxExtent is used so that its sub label column fits.
      short left = (short)(GameConfig2.screenWidth - (this.expanded[this.widestIndex] ? this.maxExtent : this.maxWidth) >> 1);
      if (this.attached != null) {
         this.attached.drawWrapped(graphics, GameConfig2.screenWidth - this.attached.layoutWidth >> 1, this.offsetY, this.attached.layoutWidth, true);
         headerHeight = this.attachedHeight + this.attachedLinesHeight;
      }

      if (cursorSprite != null) {
         // The cursor row's y includes the header height. Frame 9 is painted twice, at left minus
         // scoreBarWidth and at the position symmetric to it across the screen centre, the second
         // time with transform 2.
         rowY = this.offsetY + this.cursor * TextLabel.lineHeight + headerHeight;
         cursorSprite.setFrame(9);
         cursorSprite.transform = 0;
         cursorSprite.setPosition((short)(left - GameManager.scoreBarWidth), (short)(rowY + (TextLabel.margin >> 1)));
         cursorSprite.paint(graphics);
         cursorSprite.transform = 2;
         cursorSprite.setPosition((short)(GameConfig2.screenWidth - left + GameManager.scoreBarWidth), (short)(rowY + (TextLabel.margin >> 1)));
         cursorSprite.paint(graphics);
      } else {
         rowY = this.offsetY + this.cursor * TextLabel.lineHeight + headerHeight;
         graphics.setColor(10611192);
         graphics.fillRect(TextLabel.margin, rowY, GameConfig2.screenWidth - (TextLabel.margin << 1), TextLabel.lineHeight);
         graphics.setColor(56294);
         graphics.fillRect(0, rowY, TextLabel.margin, TextLabel.lineHeight);
         graphics.fillRect(GameConfig2.screenWidth - TextLabel.margin, rowY, TextLabel.margin, TextLabel.lineHeight);
      }

      int index = this.items.length;

      while(true) {
         nextItem:
         while(true) {
            --index;
            if (index < 0) {
               return;
            }

            // Disabled rows are neither drawn nor tested for touch. Rows are visited from last to
            // first.
            if (this.enabled[index]) {
               rowY = this.offsetY + index * TextLabel.lineHeight + headerHeight;
               if (this.items[index] != null) {
                  if (this.expanded[index]) {
                     // Places the label so that it ends subWidth before left + maxExtent, and the
                     // sub label starts spacing after the x that the label's draw returns. When
                     // the widest row is not expanded, the block shifts by half of maxWidth -
                     // maxExtent.
                     int x = left + (this.maxExtent - this.subWidth - this.items[index].width);
                     if (!this.expanded[this.widestIndex]) {
                        x += this.maxWidth - this.maxExtent >> 1;
                     }

                     x = this.items[index].draw(graphics, x, rowY);
                     this.subItems[index][this.subIndex[index]].draw(graphics, x + TextLabel.spacing, rowY);
                  } else {
                     this.items[index].draw(graphics, this.offsetX + this.itemX[index], rowY);
                  }

                  if (GameConfig2.touchInput && handleTouch) {
                     switch(KeyInput.touchMode) {
                     case 1:
                     case 3:
                        // A press or drag strictly inside the row moves the cursor there.
                        // Resetting touchMode consumes the touch, so no later row in this pass
                        // reacts.
                        if (KeyInput.touchY > rowY && KeyInput.touchY < rowY + TextLabel.lineHeight) {
                           KeyInput.touchMode = 0;
                           this.selectFrom(index);
                        }
                        continue nextItem;
                     case 2:
                        // Releasing on a row selects and confirms it
                        if (KeyInput.touchY > rowY && KeyInput.touchY < rowY + TextLabel.lineHeight) {
                           KeyInput.touchMode = 0;
                           this.selectFrom(index);
                           KeyInput.pauseHeld = true;
                           KeyInput.confirmHeld = true;
                        }
                     default:
                        continue nextItem;
                     }
                  } else {
                     continue nextItem;
                  }
               }
            }
         }
      }
   }

   public final boolean isRecentlyMoved() {
      // Measures against the current frame's start time, not the wall clock.
      if (Midlet.frameStart - this.lastMoveTime < 400L) {
         return true;
      } else {
         return false;
      }
   }
}
