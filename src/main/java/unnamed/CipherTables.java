/*
 * Holds numeric settings and small tables as public static fields with no methods, so any code in
 * the program can read them and, except for quintWords, reassign them; nothing here ties one field
 * to another.
 */
package unnamed;

public final class CipherTables {

    public static byte primaryShift = 24;
    public static byte secondaryShift = 12;
    public static byte tertiaryShift = 24;
    public static byte quaternaryShift = 12;

    public static byte rotationStep = 18;
    public static byte mixStep = 9;

    public static short seedOffset = 126;
    public static short seedMask = 159;

    /**
     * Nine rows of two values each; the array reference is not final, so other code can swap the
     * whole table.
     */
    public static short[][] pointPairs = {
            {0x0021, 0x0077}, {0x0036, 0x007B}, {0x003C, 0x006E}, {0x006B, 0x0060},
            {0x0055, 0x0083}, {0x0055, 0x0081}, {0x0044, 0x0063}, {0x0047, 0x0033},
            {0x0011, 0x0071}
    };

    public static byte rowCount = 15;
    public static byte columnCount = 9;
    public static byte laneCount = 5;

    /**
     * Six rows of four values each.
     */
    public static short[][] quadWords = {
            {0x003D, 0x004A, 0x0071, 0x0081}, {0x008F, 0x005F, 0x00AA, 0x008D},
            {0x0017, 0x0007, 0x003D, 0x002F}, {0x0048, 0x0009, 0x0074, 0x0035},
            {0x007F, 0x0006, 0x00A5, 0x002E}, {0x004B, 0x0097, 0x006D, 0x00BB}
    };

    /**
     * Six rows of five values each; final fixes only the reference, so the entries stay writable.
     */
    public static final short[][] quintWords = {
            {0, 45, 72, 55, 94}, {0, 98, 122, 50, 135}, {0, 138, 164, 55, 174},
            {176, 45, 72, 121, 94}, {176, 98, 122, 126, 135}, {176, 138, 164, 121, 174}
    };
}
