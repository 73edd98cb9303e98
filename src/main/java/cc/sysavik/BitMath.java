/*
 * Static integer helpers for the decoders: packing two signed 16-bit halves into one int, clamping
 * both halves to a symmetric range, interleaving their low bytes, and shifts that give 0 for
 * counts of 32 or more.
 */
package cc.sysavik;

public class BitMath {
    /**
     * Java uses only the low five bits of an int shift count, so value << 32 would return value
     * itself; these two methods return 0 in that case.
     */
    public static final int shiftLeftSafe(int value, int shift) {
        return (shift >= 32) ? 0 : (value << shift);
    }

    public static final int shiftRightSafe(int value, int shift) {
        return (shift >= 32) ? 0 : (value >>> shift);
    }

    public static final int negateIfNonZero(int flag, int value) {
        return (flag != 0) ? -value : value;
    }

    public static final int clampPair(int pair, int limit) {
        int lowHalf = clamp16(pair << 16 >> 16, limit);
        int highHalf = clamp16(pair >> 16, limit) << 16;
        return (lowHalf & 0xFFFF) | highHalf;
    }

    public static final int clamp16(int value, int limit) {
        int tmp = (-limit - 1);
        int result = (value > tmp) ? value : tmp;
        int tmp2 = (result < limit) ? result : limit;
        return tmp2 & 0xFFFF;
    }

    public static final int packHalves(int high, int low) {
        return (high << 16) | (low & 0xFFFF);
    }

    public static final int interleaveBytes(int first, int second) {
        return ((first & 0xFF0000) << 8) | ((first & 0xFF) << 16) | ((second & 0xFF0000) >> 8) | (second & 0xFF);
    }

    public static final int replaceHigh16(int value, int source) {
        return (value & 0xFFFF0000) | (source >>> 16);
    }



}
