/*
 * Holds six 32-bit header words and a set of shared integer constants; the constructor reads the
 * words from a cursor.
 */
package cc.sysavik;

public class FrameHeader {

    // Header Magic Constants
    public static int VALUE_UNSET = -1;
    public static int VALUE_ZERO = 0;
    public static int VALUE_ONE = 1;
    public static int VALUE_THREE = 3;
    public static int VALUE_FOUR = 4;
    public static int VALUE_EIGHT = 8;
    public static int VALUE_SIXTEEN = 16;
    public static int VALUE_THIRTY_TWO = 32;
    public static int VALUE_256 = 256;
    public static int VALUE_512 = 512;
    public static int VALUE_8192 = 8192;

    // End Magic Constants

    int headerWord0;
    int headerWord1;
    int headerWord2;
    int headerWord3;
    int headerWord4;
    int headerWord5;
    public static int VALUE_24 = 24;

    public FrameHeader() {}

    /**
     * Reads six consecutive little-endian ints, the 24 bytes starting at the cursor's position,
     * and leaves the cursor where it was.
     */
    public FrameHeader(ByteCursor src) {
        headerWord0 = src.peekIntAt(0);
        headerWord1 = src.peekIntAt(1);
        headerWord2 = src.peekIntAt(2);
        headerWord3 = src.peekIntAt(3);
        headerWord4 = src.peekIntAt(4);
        headerWord5 = src.peekIntAt(5);
    }
}
