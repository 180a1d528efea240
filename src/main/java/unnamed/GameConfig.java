/*
 * Holds mutable static layout numbers: sizes with their halves, coordinate pairs, four-value boxes
 * and five-value rows. Nothing here derives one value from another.
 */
package unnamed;

public final class GameConfig {
   public static byte cellWidth = 32;
   /**
    * Equals half of cellWidth, as each half below equals half its partner. Nothing recomputes
    * them, so change both together.
    */
   public static byte cellHalf = 16;
   public static byte tileWidth = 32;
   public static byte tileHalf = 16;
   public static byte iconSize = 26;
   public static byte iconHalf = 13;
   public static short baseWidth = 182;
   public static short baseHeight = 218;
   public static short[][] baseOffsets = new short[][]{
           {45, 166}, {74, 165}, {84, 153}, {148, 131},
           {126, 177}, {126, 178}, {95, 137}, {100, 70},
           {24, 157}
   };
   public static byte padX = 18;
   public static byte padY = 16;
   public static byte gap = 6;
   public static short[][] baseHotspots = new short[][]{
           {122, 138, 225, 240}, {280, 172, 340, 260}, {43, 9, 122, 86},
           {141, 15, 230, 100}, {245, 9, 325, 86}, {140, 280, 213, 350}
   };
   /**
    * final fixes only the array reference; its rows remain writable.
    */
   public static final short[][] lanePaths = new short[][]{
           {0, 40, 104, 130, 134},
           {0, 109, 170, 126, 190},
           {0, 164, 228, 132, 244},
           {352, 40, 104, 226, 134},
           {352, 109, 170, 232, 190},
           {352, 164, 228, 228, 244}
   };
}
