/*
 * Holds int counters, a long, a three-entry long history and a 32-byte window, all set to zero by
 * the constructor; the static values are public and not final.
 */
package cc.sysavik;

public class RangeWorkspace {
    public static int PRIME = 13298701;
    public static int BUFFER_SIZE = 16384;
    public static int SHIFT_BITS = 7;
    public static int CACHE_BITS = 8;

    int flushCount;
    int pending;
    int cacheSize;
    int range;
    int code;
    int bitCount;
    long lowBits;
    long[] history = new long[3];
    byte[] window = new byte[32];

    public RangeWorkspace() {
        this.flushCount = 0;
        this.pending = 0;
        this.cacheSize = 0;
        this.range = 0;
        this.code = 0;
        this.bitCount = 0;
        this.lowBits = 0;
        for (int idx = 0; idx < history.length; idx++) {
            history[idx] = 0;
        }
        for (int idx = 0; idx < window.length; idx++) {
            window[idx] = 0;
        }
    }
}
