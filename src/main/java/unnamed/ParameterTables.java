/*
 * Holds shared numeric parameters as public static fields; every field except coordinateTable is
 * non-final, so any caller can reassign it and later readers see the last stored value.
 */
package unnamed;

public final class ParameterTables {
    public static byte primaryWidth = 16;
    public static byte primaryHeight = 8;
    public static byte secondaryWidth = 16;
    public static byte secondaryHeight = 8;
    public static byte tertiarySize = 12;
    public static byte quaternarySize = 6;
    public static short baseLimit = 94;
    public static short maxLimit = 116;
    /**
     * Nine rows, each a pair of values.
     */
    public static short[][] grid = {
            {27, 88},
            {37, 91},
            {43, 80},
            {75, 68},
            {61, 95},
            {65, 94},
            {50, 70},
            {50, 37},
            {14, 82}
    };
    public static byte cellWidth = 8;
    public static byte cellHeight = 6;
    public static byte cellDepth = 3;
    /**
     * Six rows of four values each.
     */
    public static short[][] palette = {
            {45, 53, 84, 98},
            {104, 68, 126, 104},
            {16, 3, 46, 34},
            {53, 6, 85, 39},
            {94, 4, 122, 34},
            {54, 111, 80, 136},
    };
    /**
     * Final fixes only the array reference; the six rows of five entries can still be overwritten.
     */
    public static final short[][] coordinateTable  = {
            {0, 33, 52, 38, 64},
            {0, 71, 89, 36, 96},
            {0, 98, 118, 38, 124},
            {128, 33, 52, 88, 64},
            {128, 71, 89, 90, 96},
            {128, 98, 118, 88, 124},
    };
}
