package cc.sysavik;

/**
 * Decodes the wavelet codec's frames into a frame buffer of unsigned samples: the Y plane, then,
 * for a colour frame, the U and V planes at half width and height.
 *
 * A plane W x H is one horizontal 5/3 step, then levels + 1 two-dimensional steps on its low half
 * (the U and V planes take one level fewer, so that all planes share the coarsest grid). Its
 * stages, finest first: a TileDecoder (bands W/4 x H/2 and the horizontal high band W/2 x H),
 * then FrameDecoder levels levels - 1 .. 0, each the sink of the one before; the coarsest low
 * band is (W >> (levels + 2)) x (H >> (levels + 1)). W must be a multiple of 2^(levels + 2) and
 * H of 2^(levels + 1) and of 16 (of 32 for a colour frame, whose U and V planes are H / 2 high).
 *
 * Frame layout, in little-endian 32-bit words: a head of six words (size of the frame in words,
 * levels, planes: 1 gray or 3 colour, width, height, 0), then for each plane these sections,
 * each starting with a word {@code sizeInWords | q << 24} whose size counts the word itself
 * and two words of padding at its end:
 * - the index section (q: bits of a value): for each coarsest position, row by row, a 4-bit flag
 *   (non-zero: the coefficients of the area it covers, at every stage, are coded; zero: they are
 *   the previous frame's) and its low band value, q-1 bits of magnitude and a sign bit;
 * - one band section for each level 0 .. levels - 1, then one for the TileDecoder's bands
 *   (q: the code base): the HL, LH and HH bands, row by row, coded positions only, in the code
 *   of CodecState;
 * - the TileDecoder's section: the horizontal high band in blocks of 16 values, as
 *   TileDecoder.readCoefficients reads them.
 */
public class JpegDecoder {
    private final int width;
    private final int height;
    private final CodecState codec;
    private final FrameDecoder[][] stages = new FrameDecoder[3][];
    private final TileDecoder[] tiles = new TileDecoder[3];

    public JpegDecoder(int width, int height, int mode, int quality, int version, int levels) {
        this.width = width;
        this.height = height;
        codec = new CodecState(mode, quality, 3 * (levels + 1));
        int offset = 0;
        for (int plane = 0; plane < 3; plane++) {
            int n = plane == 0 ? levels : levels - 1;
            int w = plane == 0 ? width : width / 2;
            int h = plane == 0 ? height : height / 2;
            int base = plane * (levels + 1);
            ChannelBase sink = tiles[plane] = new TileDecoder(codec, base, w >> 2, h >> 1, n, 0, w >> 1, null);
            stages[plane] = new FrameDecoder[n + 1];
            stages[plane][n] = new FrameDecoder(codec, base + n, w >> 2, h >> 1, n, 0, w >> 1, null);
            for (int k = n - 1; k >= 0; k--)
                sink = stages[plane][k] = new FrameDecoder(codec, base + k, w >> (n + 2 - k), h >> (n + 1 - k), k, 0, w >> 1, sink);
            for (int k = 0; k < n; k++) offset = stages[plane][k].allocateFrame(offset);
            offset = tiles[plane].reserve(tiles[plane].decodeAt(offset));
            stages[plane][n].dataOffset = tiles[plane].dataOffset;
        }
        codec.planes = new ByteCursor(new byte[codec.size * 4 + 64], 0, ByteCursor.SHIFT_INT);
        codec.history = new ByteCursor(new byte[codec.size * 4 + 64], 0, ByteCursor.SHIFT_INT);
    }

    /** Decodes the frame at src into dst from offset on; returns height << 22 | width << 11. */
    public int decode(byte[] src, byte[] dst, int offset) {
        FrameHeader header = new FrameHeader(new ByteCursor(src, 0, ByteCursor.SHIFT_INT));
        int planes = header.headerWord2 == 3 ? 3 : 1;
        codec.bitstream = new ByteCursor(src, 6 * 4, ByteCursor.SHIFT_INT);
        for (int plane = 0; plane < planes; plane++) {
            FrameDecoder coarsest = stages[plane][0];
            coarsest.readIndexPlane();
            for (int k = 1; k < stages[plane].length; k++) {
                FrameDecoder stage = stages[plane][k];
                for (int r = 0; r < stage.height; r++)
                    for (int c = 0; c < stage.width; c++)
                        stage.mask.writeByteAt(coarsest.mask.peekByteAt((r >> k) * coarsest.width + (c >> k)), r * stage.width + c);
            }
            for (int k = 0; k < stages[plane].length; k++) stages[plane][k].decodePlane();
            tiles[plane].readCoefficients();
        }
        int planeOffset = offset;
        for (int plane = 0; plane < planes; plane++) {
            tiles[plane].reference = new ByteCursor(dst, planeOffset, ByteCursor.SHIFT_BYTE);
            stages[plane][0].estimateCost();
            planeOffset += plane == 0 ? width * height : width * height / 4;
        }
        codec.swap();
        return height << 22 | width << 11;
    }
}
