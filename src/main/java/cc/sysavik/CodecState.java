package cc.sysavik;

/**
 * What the stages of the planes share: the two coefficient buffers (this frame's and the
 * previous frame's, swapped after each frame), the bit stream being read, the code tables and
 * the stages themselves.
 *
 * The code: the next 14 bits (LSB first) index {@code pixels}, whose entries are
 * {@code length << 10 | symbol}. A 0 bit and 8 bits give a value symbol, 2k + sign, the value
 * being {@code lookup[k + base]}; a 1 bit and 3 bits n give symbol 0x100 + n, a run of
 * 2^n + (n more bits) zeros, which a value symbol must follow.
 */
public class CodecState {
    int mode;
    int quantizer;
    int[] lookup = new int[512];
    int[] pixels = new int[16384];
    ByteCursor planes;
    ByteCursor history;
    ByteCursor bitstream;
    ChannelBase[] tiles;
    /** Words the coefficient buffers need. */
    int size;

    public CodecState(int mode, int quantizer, int stages) {
        this.mode = mode;
        this.quantizer = quantizer;
        tiles = new ChannelBase[stages];
        for (int i = 0; i < lookup.length; i++) lookup[i] = i;
        for (int i = 0; i < pixels.length; i++)
            pixels[i] = (i & 1) == 0 ? 9 << 10 | (i >>> 1 & 0xFF) : 4 << 10 | (0x100 + (i >>> 1 & 7));
    }

    /** Makes this frame's coefficients the previous frame's. */
    void swap() {
        ByteCursor swap = planes;
        planes = history;
        history = swap;
    }
}
