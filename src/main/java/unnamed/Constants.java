/*
 * Holds shared numeric settings as public static fields. Every field except layoutTable is
 * non-final, so any code can reassign it at run time.
 */
package unnamed;

public final class Constants {
    public static byte cellWidth = 32;
    public static byte cellHeight = 16;
    
    public static byte gridWidth = 32;
    public static byte gridHeight = 16;
    
    public static byte offsetX = 26;
    public static byte offsetY = 13;
    
    /**
     * These two are shorts rather than bytes because 182 and 218 exceed the byte maximum of 127.
     */
    public static short thresholdX = 182;
    public static short thresholdY = 218;
    
    // Nine x,y pairs
    public static short[][] coordPairs = new short[][]{
        {45, 166}, {74, 165}, {84, 153}, {148, 131}, { 126, 177 }, { 126, 178 }, {95, 137}, {100, 70}, {24, 157}
    };
    
    public static byte spanX = 18;
    public static byte spanY = 16;
    
    public static byte stepCount = 6;

    // Six rows of four values each
    public static short[][] colorTable = new short[][]{
        { 82, 82, 153, 153 }, { 190, 103, 235, 162 }, { 41, 7, 90, 55 }, { 106, 8, 161, 62 },{ 178, 9, 229, 58 }, { 101, 171, 150, 219 }
    };
    // Six rows of five values each
    public static final short[][] layoutTable;

    static {
        // Being final only fixes the array reference; the inner arrays and their elements can
        // still be overwritten.
        layoutTable = new short[][] {
                { 0x0000, 0x0028, 0x004D, 0x0050, 0x0061 },
                { 0x0000, 0x006D, 0x008D, 0x0042, 0x009D },
                { 0x0000, 0x00A7, 0x00CA, 0x0046, 0x00D9 },
                { 0x00F0, 0x0028, 0x004D, 0x00A0, 0x0061 },
                { 0x00F0, 0x006D, 0x008D, 0x00AE, 0x009D },
                { 0x00F0, 0x00A7, 0x00CA, 0x00AA, 0x00D9 }
        };
    }
}
