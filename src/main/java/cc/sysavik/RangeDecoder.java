package cc.sysavik;

public class RangeDecoder {
    public static final int MAX_SYMBOL_COUNT = 1024;
    public static final int LEN_TABLE_SIZE = MAX_SYMBOL_COUNT / 4;

    public static final int DIST_SLOTS = 288;

    public static final int PROB_INIT   = 2100;
    public static final int PROB_LIMIT  = 16384;
    public static final int LIT_CTX_BITS  = 8;
    public static final int POS_STATE_BITS = 9;

    public static final int MODE_OFF = 0;
    public static final int MODE_NONE = 0;
    public static final int MODE_ON = 1;
    public static final int MAX_SHIFT = 14;

    public final static int mixDown(int value, int left, int right) {
        return value - ((left + right + 2) >>> 2);
    }

    public final static int mixUp(int value, int left, int right) {
        return value + ((left + right) >> 1);
    }

    /**
     * Moves bits from the current word into the accumulator until it holds
     * 32 bits, and reduces the bits left in the word accordingly.
     */
    public final static void refillBits(Frame2 frame) {
        int shifted = BitMath.shiftLeftSafe(BitMath.shiftRightSafe(frame.width, 32 - frame.depth),frame.stride);
        frame.height |= shifted;
        frame.depth -= (32 - frame.stride);
        frame.stride = 32;
    }

    /**
     * Refills the accumulator; if the current word runs out, the next word is
     * read from the stream and the refill completed from it.
     */
    public final static void normalizeRange(Frame2 frame) {
        refillBits(frame);
        if (frame.depth <= 0) {
            frame.stride += frame.depth;
            frame.width = frame.palette.readInt();
            frame.depth = 32;
            refillBits(frame);
        }
    }


    /**
     * Looks up the next 14 bits in frame.pixels. The entry's bits above bit 10
     * give the code length, which is consumed from the accumulator; the lower
     * 10 bits are put into frame.offset.
     */
    public final static void loadProbability(Frame2 frame) {
        int entry = frame.pixels[frame.height & 0x3FFF];
        int length = entry >>> 10;
        frame.stride -= length;
        frame.height = frame.height >>> length;
        frame.offset = (entry & ((1 << 10) - 1));
    }


    /**
     * Bit 0 of the code gives the sign, the remaining bits index frame.lookup.
     */
    public final static int decodeSymbol(int code, Frame2 frame) {
        return (BitMath.negateIfNonZero(code & 1, frame.lookup[code >>> 1]));
    }

    /**
     * If bit 8 of frame.offset is set, reads a run length into frame.count
     * and loads the next code.
     */
    public final static void readLongMatch(Frame2 frame) {
        if ((frame.offset & 0x100) != 0) {
            int tmp = frame.offset ^ (1 << 8);
            frame.count = (frame.height & ((1 << tmp) - 1)) | (1 << tmp);
            frame.stride = frame.stride - tmp;
            frame.height >>>= tmp;
            normalizeRange(frame);
            loadProbability(frame);
        }
    }



    /**
     * Returns the next decoded value, or 0 while a run is pending.
     */
    public final static int decodeBit(Frame2 frame) {
        int result = 0;
        if (frame.count == 0) {
            result = decodeSymbol(frame.offset + frame.limit, frame);
            normalizeRange(frame);
            loadProbability(frame);
            readLongMatch(frame);
        } else {
            frame.count--;
        }
        return result;
    }


    /**
     * Same as decodeBit(), with the run length handling written out.
     */
    public final static int decodeBitExt(Frame2 frame) {
        int result = 0;
        if (frame.count == 0) {
            result = decodeSymbol(frame.offset + frame.limit, frame);
            normalizeRange(frame);
            loadProbability(frame);
            if ((frame.offset & (1 << 8)) != 0) {
                int tmp = frame.offset ^ (1 << 8);
                frame.count = (frame.height & ((1 << tmp) - 1)) | (1 << tmp);
                frame.stride -= tmp;
                frame.height >>>= tmp;
                normalizeRange(frame);
                loadProbability(frame);
            }
        } else {
            frame.count--;
        }
        return result;
    }
}
