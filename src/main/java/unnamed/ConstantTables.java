/*
 * Holds shared numeric constants as public static fields and arrays with no methods, read directly
 * by other code; every field except quintTable can be reassigned from anywhere.
 */
package unnamed;

public final class ConstantTables {
    /**
     * Each byte value here is below 0x80, so the cast keeps it positive.
     */
    public static byte firstByte = (byte) 0x18;
    public static byte secondByte = (byte) 0x0C;
    public static byte thirdByte = (byte) 0x18;
    public static byte fourthByte = (byte) 0x0C;
    public static byte fifthByte = (byte) 0x12;
    public static byte sixthByte = (byte) 0x09;

    /**
     * Stored as short because values such as 0x9F (159) exceed the signed byte maximum of 127.
     */
    public static short firstShort = (short) 0x7E;
    public static short secondShort = (short) 0x9F;
    /**
     * Nine rows of exactly two entries, indexed as pairTable[0..8][0..1].
     */
    public static short pairTable[][] = {
            {33, 119}, {54, 123},
            {60, 110}, {107, 96},
            {85, 131}, {85, 129},
            {68, 99}, {71, 51},
            {17, 113}
    };
    public static byte seventhByte = (byte) 0x0F;
    public static byte eighthByte = (byte) 0x09;
    public static byte ninthByte = (byte) 0x05;
    /**
     * Six rows of four entries each, indexed as quadTable[0..5][0..3].
     */
    public static short quadTable[][] = {
            {74, 66, 132, 117}, {167, 82, 201, 128},
            {34, 5, 77, 43}, {91, 7, 137, 49},
            {153, 8, 195, 46}, {88, 137, 126, 172}
    };

    /**
     * final fixes only the array reference, so its elements stay writable. There are six rows of
     * five entries; the first column is 0x00 in rows 0 to 2 and 0xD0 (208) in rows 3 to 5.
     */
    public static final short[][] quintTable = {
            {0x00, 0x28, 0x4A, 0x46, 0x5A},
            {0x00, 0x5E, 0x7E, 0x41, 0x87},
            {0x00, 0x84, 0xA6, 0x44, 0xAE},
            {0xD0, 0x28, 0x4A, 0x8A, 0x5A},
            {0xD0, 0x5E, 0x7E, 0x8F, 0x87},
            {0xD0, 0x84, 0xA6, 0x8D, 0xAE}
    };


}
