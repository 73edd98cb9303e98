package cc.sysavik;

/**
 * One stage of a plane's inverse transform: a FrameDecoder level or the TileDecoder. A stage
 * takes the rows of its low band from the coarser stage before it, bottom up, and hands the
 * rows it rebuilds to its sink, the next finer stage.
 */
public class ChannelBase {
    /** The shared buffers and tables. */
    protected CodecState codec;
    /** This stage's entry in codec.tiles, whose mask says which coefficients are coded. */
    protected int channel;
    /** Columns and rows of this stage's low band and of each of its bands. */
    protected int width;
    protected int height;
    protected int level;
    /** The low band row being filtered; the rows go from height - 1 down to 0. */
    protected int row;
    /** Word offset of this stage's bands in codec.planes and codec.history. */
    protected int dataOffset;
    /** Half the bytes of a row of the picture plane written at reference. */
    protected int planeStride;
    /** Two rebuilt rows, then the values kept from the row below. */
    protected ByteCursor filterState;
    /** Where the picture plane is written. */
    protected ByteCursor reference;
    /** One byte a position of this stage: non-zero where the coefficients are coded. */
    protected ByteCursor mask;
    protected ChannelBase sink;

    public ChannelBase(CodecState codec, int channel, int width, int height, int level, int dataOffset, int planeStride, ChannelBase sink) {
        this.codec = codec;
        this.channel = channel;
        this.width = width;
        this.height = height;
        this.level = level;
        this.dataOffset = dataOffset;
        this.planeStride = planeStride;
        this.sink = sink;
        filterState = new ByteCursor(new byte[(width + 1) * 16], 0, ByteCursor.SHIFT_INT);
        mask = new ByteCursor(new byte[width * height], 0, ByteCursor.SHIFT_BYTE);
        // stages are built finest first, so the coarsest stage of a plane ends up owning the
        // entry that the finer stages share
        codec.tiles[channel] = this;
    }

    /** Makes room for the given number of words in the coefficient buffers. */
    public int reserve(int words) {
        if (words > codec.size) codec.size = words;
        return words;
    }

    /** Lays out the three bands after {@code pad}; returns the word offset of what follows them. */
    public int computeOffset(int pad) {
        dataOffset = pad + 3 >>> 2 << 2;
        return reserve(dataOffset + (width * height << 1));
    }

    /** Takes the bottom row of the low band, then the row above it. */
    public void addCursor(ByteCursor cursor) {
        filterRowsPair(new ByteCursor(cursor.data, cursor.getPos() - width * 2, ByteCursor.SHIFT_BYTE));
    }

    /** Takes the next row up; the last call passes row 1 again, meaning row 0 just before it. */
    public void insertCursor(ByteCursor cursor) {
        filterRow(row > 0 ? new ByteCursor(cursor.data, cursor.getPos() - width * 2, ByteCursor.SHIFT_BYTE) : cursor);
    }

    /** Starts at the bottom row: the row after scratch. */
    public int filterRowsPair(ByteCursor scratch) {
        row = height - 1;
        return filterRow(scratch);
    }

    /** Filters the row after scratch, or on row 0 the row before it. */
    public int filterRow(ByteCursor scratch) {
        return decodeIntra(row > 0 ? new ByteCursor(scratch.data, scratch.getPos() + width * 2, ByteCursor.SHIFT_BYTE) : scratch);
    }

    public int decodeIntra(ByteCursor src) {
        return decodeDefault(src);
    }

    /** A stage that is not decoded at this mode passes its row over. */
    public int decodeDefault(ByteCursor src) {
        row--;
        return 0;
    }

    /** Without a picture to write into, the row is passed over. */
    public int decodeUnreferenced(ByteCursor src) {
        row--;
        return 0;
    }
}
