/*
 * Holds a text as an array of 16-bit codes, measures it with a large bold proportional system font
 * and draws it in white over a one-pixel black shadow. The character-set files loaded by loadFonts
 * or loadFont only decide which characters may be drawn; once any set is loaded, other codes are
 * shown as '?'. layout splits the codes into lines at explicit breaks and by word wrap, keeping
 * each line's start, end and width, and drawWrapped and scroll then show a window of those lines;
 * draw prints all the codes on a single line. The static metrics are derived from the font in
 * setMetrics and are shared by every label.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text made of glyph codes (one code = one UTF-16 char value). Glyphs are drawn with the phone's
 * Font; the .fnt files hold the character set of each font slot as plain UTF-8 text. Codes
 * 0xE000+k draw frame k of iconSheet inline; code '\n' (written '^' in a String) breaks the line.
 */
public final class TextLabel {
   /**
    * isIcon accepts 0xE000 to 0xEFFF; the low 12 bits, taken modulo the sheet's sequence length,
    * select the frame.
    */
   public static final short ICON_BASE = (short) 0xE000;
   public static final short LINE_BREAK = 10;

   public static int lineHeight = 16;
   public static int fontHeight = 14;
   public static int height = 16;
   public static int padding = 3;
   public static int spacing = 8;
   public static int margin = 4;
   public static Sprite iconSheet = null;

   private static String[] charSets = null;
   private static Font font = null;

   /**
    * width is recomputed by the constructors, append and layout; the short cast truncates totals
    * above 32767.
    */
   public short width;
   public int lineCount = 0;
   public int layoutWidth = 0;
   public short[] glyphCodes;

   private int wrapWidth = 0;
   private int visibleLines = 0;
   private int firstLine = 0;
   /**
    * Set only by layout; a lineCount of 0 makes drawWrapped lay the text out first.
    */
   private int[] lineStart = null;
   private int[] lineEnd = null;
   private int[] lineWidth = null;

   public TextLabel(String text) {
      short[] codes = new short[text.length()];
      for (int i = 0; i < codes.length; ++i) {
         char ch = text.charAt(i);
         // Every '^' becomes a break, so a String cannot show a literal caret.
         codes[i] = ch == '^' ? LINE_BREAK : (short) ch;
      }
      this.glyphCodes = codes;
      this.width = (short) widthOf(codes, 0, codes.length);
   }

   public TextLabel(short[] codes) {
      // A null array gives an empty label of width 0.
      this.glyphCodes = codes == null ? new short[0] : codes;
      this.width = (short) widthOf(this.glyphCodes, 0, this.glyphCodes.length);
   }

   // ---------------------------------------------------------------- fonts and metrics

   private static Font font() {
      if (font == null) {
         // The font is cached; setMetrics clears it to fetch it again.
         font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
      }
      return font;
   }

   public static void loadFonts(String[] files, int slots) {
      charSets = new String[slots];
      // Files beyond slots are ignored; slots beyond the files stay null and glyphOf skips them.
      for (int i = 0; i < files.length && i < slots; ++i) {
         charSets[i] = readCharSet(files[i]);
         if (charSets[i] == null) {
            Loader.log("No font: " + files[i]);
         }
      }
      setMetrics();
   }

   public static boolean loadFont(String file) {
      if (charSets == null) {
         // Without loadFonts there are three slots; the new set always replaces the last slot.
         charSets = new String[3];
      }
      String set = readCharSet(file);
      if (set == null) {
         return false;
      }
      charSets[charSets.length - 1] = set;
      setMetrics();
      return true;
   }

   private static void setMetrics() {
      font = null;
      fontHeight = font().getHeight();
      // With fontHeight 16, lineHeight is 16+4+2 = 22 and height is 18.
      lineHeight = fontHeight + (fontHeight >> 2) + 2;
      height = fontHeight + 2;
      padding = 3;
      spacing = font().charWidth('M');
      margin = 4;
   }

   private static String readCharSet(String file) {
      try {
         InputStream in = TextLabel.class.getResourceAsStream("/res/" + file);
         if (in == null) {
            return null;
         }
         byte[] buffer = new byte[1024];
         int length = 0;
         int n;
         // The buffer doubles as soon as it is full (1024 to 2048), so read is never asked for
         // zero bytes, which would end the loop early.
         while ((n = in.read(buffer, length, buffer.length - length)) > 0) {
            length += n;
            if (length == buffer.length) {
               byte[] bigger = new byte[buffer.length << 1];
               System.arraycopy(buffer, 0, bigger, 0, length);
               buffer = bigger;
            }
         }
         in.close();
         String text = new String(buffer, 0, length, "UTF-8");
         StringBuffer set = new StringBuffer();
         for (int i = 0; i < text.length(); ++i) {
            char ch = text.charAt(i);
            // Line breaks are dropped so a set file may span lines; the set is searched with
            // indexOf.
            if (ch != '\n' && ch != '\r') {
               set.append(ch);
            }
         }
         return set.toString();
      } catch (Exception e) {
         return null;
      }
   }

   /** The char drawn for a code: itself when a loaded font holds it (or none is loaded yet), else '?'. */
   private static char glyphOf(short code) {
      char ch = (char) code;
      // A space always passes, even when no set lists it.
      if (charSets == null || ch == ' ') {
         return ch;
      }
      // Searched from the last slot down; a char found in any slot is drawn as itself.
      for (int i = charSets.length - 1; i >= 0; --i) {
         if (charSets[i] != null && charSets[i].indexOf(ch) >= 0) {
            return ch;
         }
      }
      return '?';
   }

   private static boolean isIcon(short code) {
      return (code & 0xF000) == 0xE000;
   }

   private static int codeWidth(short code) {
      if (code == LINE_BREAK) {
         return 0;
      }
      if (isIcon(code)) {
         // Without a sheet an icon still reserves fontHeight pixels, so layout and draw agree.
         return iconSheet != null ? iconSheet.frameWidth : fontHeight;
      }
      return font().charWidth(glyphOf(code));
   }

   public static int widthOf(short[] codes) {
      return widthOf(codes, 0, codes.length);
   }

   /**
    * Sums the widths of codes[from] to codes[to - 1].
    */
   private static int widthOf(short[] codes, int from, int to) {
      int w = 0;
      for (int i = from; i < to; ++i) {
         w += codeWidth(codes[i]);
      }
      return w;
   }

   // ---------------------------------------------------------------- text

   public void append(TextLabel other) {
      // The line data from an earlier layout still describes the old codes until layout runs
      // again.
      short[] codes = new short[this.glyphCodes.length + other.glyphCodes.length];
      System.arraycopy(this.glyphCodes, 0, codes, 0, this.glyphCodes.length);
      System.arraycopy(other.glyphCodes, 0, codes, this.glyphCodes.length, other.glyphCodes.length);
      this.glyphCodes = codes;
      this.width = (short) widthOf(codes, 0, codes.length);
   }

   /** Word-wraps to maxW; maxH is the height of the visible window (0 = no limit). */
   public void layout(int maxW, int maxH) {
      short[] codes = this.glyphCodes;
      this.width = (short) widthOf(codes, 0, codes.length);
      int[] starts = new int[8];
      int[] ends = new int[8];
      int[] widths = new int[8];
      int count = 0;
      int start = 0;
      int i = 0;
      // "<=" keeps an empty last line after a final break: "ab^" lays out as "ab" and "", and an
      // empty text as one empty line.
      while (start <= codes.length) {
         // one line: from start, as many words as fit
         int end = start;
         int w = 0;
         int breakAt = -1;
         int breakWidth = 0;
         // The default of length + 1 ends the outer loop once a line reaches the end of the codes.
         int next = codes.length + 1;
         for (i = start; i < codes.length; ++i) {
            short code = codes[i];
            if (code == LINE_BREAK) {
               end = i;
               next = i + 1;
               break;
            }
            // Remembers the last space and the width before it, as the place to wrap.
            if (code == ' ') {
               breakAt = i;
               breakWidth = w;
            }
            int cw = codeWidth(code);
            // Spaces never force a wrap, and i > start keeps at least one code per line, so even a
            // glyph wider than maxW advances. With 10-pixel chars and maxW 30, "ab cd" reaches 30
            // at the space, then 'c' overflows, so the line ends at the space and the next one
            // starts at 'c'.
            if (w + cw > maxW && code != ' ' && i > start) {
               if (breakAt > start) {
                  end = breakAt;
                  w = breakWidth;
                  next = breakAt + 1;
               } else {
                  // With no space to wrap at, the word is cut and the next line starts at the code
                  // that overflowed.
                  end = i;
                  next = i;
               }
               break;
            }
            w += cw;
            end = i + 1;
         }
         // The scan ran out without a break, so the rest of the codes is the last line.
         if (i >= codes.length) {
            end = codes.length;
            next = codes.length + 1;
         }
         // trailing spaces do not count
         while (end > start && codes[end - 1] == ' ') {
            --end;
         }
         // Recomputed because the wrap point or the trimmed spaces may differ from the running
         // width.
         w = widthOf(codes, start, end);
         if (count == starts.length) {
            starts = grow(starts);
            ends = grow(ends);
            widths = grow(widths);
         }
         starts[count] = start;
         ends[count] = end;
         widths[count] = w;
         ++count;
         // skip the spaces at the start of the next line
         while (next < codes.length && codes[next] == ' ') {
            ++next;
         }
         start = next;
      }
      this.lineStart = starts;
      this.lineEnd = ends;
      this.lineWidth = widths;
      this.lineCount = count;
      int widest = 0;
      for (int j = 0; j < count; ++j) {
         if (widths[j] > widest) {
            widest = widths[j];
         }
      }
      this.layoutWidth = widest;
      this.wrapWidth = maxW;
      // With maxH 100 and lineHeight 22 this gives 4 visible lines; a maxH of 0 shows every line.
      this.visibleLines = maxH > 0 ? Math.max(1, maxH / lineHeight) : count;
      this.firstLine = 0;
   }

   private static int[] grow(int[] a) {
      int[] b = new int[a.length << 1];
      System.arraycopy(a, 0, b, 0, a.length);
      return b;
   }

   /** One line, top-left at (x, y); x == -199 centres it on the screen. Returns the x after the text. */
   public int draw(Graphics g, int x, int y) {
      if (x == -199) {
         // Subtraction binds before the shift: with a screen 176 wide and text 60 wide, x = 116 >>
         // 1 = 58.
         x = GameConfig2.screenWidth - this.width >> 1;
      }
      return drawRun(g, this.glyphCodes, 0, this.glyphCodes.length, x, y);
   }

   public void drawWrapped(Graphics g, int x, int y, boolean centred) {
      this.drawWrapped(g, x, y, this.wrapWidth, centred);
   }

   public void drawWrapped(Graphics g, int x, int y, int w, boolean centred) {
      if (this.lineCount == 0) {
         // Lazy layout to w, or to the screen width, with no height limit.
         this.layout(w > 0 ? w : GameConfig2.screenWidth, 0);
      }
      int last = Math.min(this.lineCount, this.firstLine + this.visibleLines);
      for (int line = this.firstLine; line < last; ++line) {
         int lx = x;
         // Only lines narrower than w are centred, by half the difference.
         if (centred && w > this.lineWidth[line]) {
            lx += w - this.lineWidth[line] >> 1;
         }
         drawRun(g, this.glyphCodes, this.lineStart[line], this.lineEnd[line], lx, y);
         y += lineHeight;
      }
   }

   public void scroll(boolean down) {
      // With 10 lines and 4 visible, firstLine stays within 0 to 6.
      int limit = Math.max(0, this.lineCount - this.visibleLines);
      if (down) {
         if (this.firstLine < limit) {
            ++this.firstLine;
         }
      } else if (this.firstLine > 0) {
         --this.firstLine;
      }
   }

   private static int drawRun(Graphics g, short[] codes, int from, int to, int x, int y) {
      Font f = font();
      int color = g.getColor();
      Font oldFont = g.getFont();
      g.setFont(f);
      for (int i = from; i < to; ++i) {
         short code = codes[i];
         if (code == LINE_BREAK) {
            continue;
         }
         if (isIcon(code)) {
            if (iconSheet != null) {
               // The sheet is shared, so its frame and position are saved here and restored after
               // painting.
               short frame = iconSheet.currentFrame;
               short sx = iconSheet.x;
               short sy = iconSheet.y;
               iconSheet.setFrame((code & 0x0FFF) % iconSheet.sequence.length);
               // Centres the icon vertically on the font height.
               iconSheet.setPosition((short) x, (short) (y + (fontHeight - iconSheet.frameHeight >> 1)));
               iconSheet.paint(g);
               iconSheet.setFrame(frame);
               iconSheet.setPosition(sx, sy);
            }
            x += codeWidth(code);
            continue;
         }
         char ch = glyphOf(code);
         // Spaces are not drawn; they only advance x.
         if (ch != ' ') {
            g.setColor(0x000000);
            g.drawChar(ch, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(0xFFFFFF);
            g.drawChar(ch, x, y, Graphics.TOP | Graphics.LEFT);
         }
         x += f.charWidth(ch);
      }
      // The caller's colour and font are put back.
      g.setColor(color);
      g.setFont(oldFont);
      return x;
   }
}
