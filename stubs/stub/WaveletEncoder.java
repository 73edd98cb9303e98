// Stand-in for the video server's wavelet encoder (not the real server): see README.md.
package stub;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the video server's wavelet encoder: writes pictures in the frame layout that
 * cc.sysavik.JpegDecoder states (its class comment), as the exact inverse of its decoding:
 * forward 5/3 lifting, d = odd - ((left + right) >> 1) with the right edge mirrored and
 * s = even + ((d[k-1] + d[k] + 2) >> 2) with d[-1] = d[0], horizontal then vertical. A
 * coefficient beyond the code's direct range (+-127) is clamped. After the first frame, a
 * coarsest position whose area kept all its coefficients is sent unflagged, so the decoder
 * reuses the previous frame's.
 */
public class WaveletEncoder {
    public static final int VERSION = 105;
    final int width;
    final int height;
    final int levels;
    private final int[][][][] previous = new int[3][][][];

    public WaveletEncoder(int width, int height, int levels) {
        this.width = width;
        this.height = height;
        this.levels = levels;
    }

    /** Encodes the Y plane (then U and V at half size when colour) of unsigned samples. */
    public byte[] encode(byte[] picture, boolean colour) {
        Words out = new Words();
        int planes = colour ? 3 : 1;
        int[] head = {0, levels, planes, width, height, 0};
        for (int word : head) out.word(word);
        int offset = 0;
        for (int plane = 0; plane < planes; plane++) {
            int w = plane == 0 ? width : width / 2;
            int h = plane == 0 ? height : height / 2;
            encodePlane(out, plane, picture, offset, w, h, plane == 0 ? levels : levels - 1);
            offset += w * h;
        }
        byte[] data = out.bytes();
        int words = data.length / 4;
        data[0] = (byte) words; data[1] = (byte) (words >> 8); data[2] = (byte) (words >> 16); data[3] = (byte) (words >> 24);
        byte[] frame = new byte[data.length + 4];
        System.arraycopy(data, 0, frame, 0, data.length);
        frame[data.length] = 'I'; frame[data.length + 1] = '+'; frame[data.length + 2] = 'v';
        frame[data.length + 3] = (byte) (VERSION + 48);
        return frame;
    }

    private void encodePlane(Words out, int plane, byte[] picture, int offset, int w, int h, int n) {
        int[][] x = new int[h][w];
        for (int r = 0; r < h; r++)
            for (int c = 0; c < w; c++) x[r][c] = (picture[offset + r * w + c] & 255) - 128;
        // bands[0]: the horizontal high band; bands[1 + 3s ..]: HL, LH, HH of step s, the
        // TileDecoder's step first, then levels n-1 .. 0; the last entry: the coarsest low band
        int[][][] bands = new int[3 * n + 5][][];
        int[][][] split = horizontal(x);
        bands[0] = split[1];
        int[][] low = split[0];
        for (int step = 0; step <= n; step++) {
            int[][][] h2 = horizontal(low);
            int[][][] lows = vertical(h2[0]);
            int[][][] highs = vertical(h2[1]);
            bands[1 + 3 * step] = highs[0];
            bands[2 + 3 * step] = lows[1];
            bands[3 + 3 * step] = highs[1];
            low = lows[0];
        }
        bands[3 * n + 4] = low;
        for (int i = 0; i < bands.length - 1; i++) clamp(bands[i]);
        int rows = low.length, cols = low[0].length;
        int[] flags = new int[rows * cols];
        int[][][] before = previous[plane];
        for (int i = 0; i < flags.length; i++) flags[i] = before == null ? 1 : 0;
        if (before != null) {
            for (int step = 0; step <= n; step++)
                for (int b = 1; b <= 3; b++) {
                    int[][] band = bands[b + 3 * step];
                    int shift = n - step;
                    for (int r = 0; r < band.length; r++)
                        for (int c = 0; c < band[0].length; c++)
                            if (band[r][c] != before[b + 3 * step][r][c]) flags[(r >> shift) * cols + (c >> shift)] = 1;
                }
            for (int r = 0; r < h; r++)
                for (int c = 0; c < w / 2; c++)
                    if (bands[0][r][c] != before[0][r][c]) flags[(r >> (n + 1)) * cols + (c >> (n + 1))] = 1;
        }
        previous[plane] = bands;
        // the index section
        Bits bits = new Bits();
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < cols; c++) {
                int value = low[r][c];
                bits.put(flags[r * cols + c], 4);
                bits.put(Math.min(Math.abs(value), 255) | (value < 0 ? 256 : 0), 9);
            }
        out.section(bits.finish(), 9);
        // the band sections: levels 0 .. n-1, then the TileDecoder's bands
        for (int step = n; step >= 0; step--) {
            Codes codes = new Codes();
            int shift = n - step;
            for (int b = 1; b <= 3; b++) {
                int[][] band = bands[b + 3 * step];
                for (int r = 0; r < band.length; r++)
                    for (int c = 0; c < band[0].length; c++)
                        if (flags[(r >> shift) * cols + (c >> shift)] != 0) codes.value(band[r][c]);
            }
            out.section(codes.finish(), 0);
        }
        // the horizontal high band: lines of two rows of words (even row | odd row << 16),
        // blocks of four lines and two words
        Codes codes = new Codes();
        int[][] high = bands[0];
        for (int line = 0; line < h / 4; line += 4)
            for (int word = 0; word < w; word += 2) {
                if (flags[(line >> (n - 1)) * cols + (word >> (n + 2))] == 0) continue;
                for (int l = line; l < line + 4; l++)
                    for (int i = word; i < word + 2; i++) {
                        int r = 2 * (2 * l + (i & 1));
                        codes.value(high[r][i >> 1]);
                        codes.value(high[r + 1][i >> 1]);
                    }
            }
        out.section(codes.finish(), 0);
    }

    private static void clamp(int[][] band) {
        for (int[] row : band)
            for (int c = 0; c < row.length; c++) row[c] = Math.max(-127, Math.min(127, row[c]));
    }

    /** One lifting step on each row: {low half, high half}. */
    static int[][][] horizontal(int[][] x) {
        int n = x[0].length / 2;
        int[][][] result = new int[2][x.length][n];
        for (int r = 0; r < x.length; r++) lift(x[r], result[0][r], result[1][r]);
        return result;
    }

    /** One lifting step on each column: {low rows, high rows}. */
    static int[][][] vertical(int[][] x) {
        int rows = x.length / 2, cols = x[0].length;
        int[][][] result = new int[2][rows][cols];
        int[] column = new int[x.length], s = new int[rows], d = new int[rows];
        for (int c = 0; c < cols; c++) {
            for (int r = 0; r < x.length; r++) column[r] = x[r][c];
            lift(column, s, d);
            for (int r = 0; r < rows; r++) { result[0][r][c] = s[r]; result[1][r][c] = d[r]; }
        }
        return result;
    }

    static void lift(int[] x, int[] s, int[] d) {
        int n = s.length;
        for (int k = 0; k < n; k++) d[k] = x[2 * k + 1] - ((x[2 * k] + x[k + 1 < n ? 2 * k + 2 : 2 * k]) >> 1);
        for (int k = 0; k < n; k++) s[k] = x[2 * k] + ((d[k > 0 ? k - 1 : 0] + d[k] + 2) >> 2);
    }

    /** Bits, least significant first, into little-endian words. */
    static class Bits {
        final ByteArrayOutputStream words = new ByteArrayOutputStream();
        long pending;
        int count;

        void put(int value, int length) {
            pending |= (long) (value & ((1 << length) - 1)) << count;
            count += length;
            while (count >= 32) { word((int) pending); pending >>>= 32; count -= 32; }
        }

        void word(int value) {
            for (int i = 0; i < 4; i++) words.write(value >> (8 * i));
        }

        byte[] finish() {
            if (count > 0) { word((int) pending); count = 0; }
            word(0);
            word(0);
            return words.toByteArray();
        }
    }

    /** The value and zero-run codes of cc.sysavik.CodecState. */
    static class Codes extends Bits {
        int zeros;
        boolean afterRun;

        void value(int value) {
            if (value == 0) { zeros++; return; }
            flush();
            code(value);
        }

        private void code(int value) {
            put((2 * Math.abs(value) + (value < 0 ? 1 : 0)) << 1, 9);
            afterRun = false;
        }

        private void flush() {
            while (zeros > 0) {
                if (afterRun) { code(0); zeros--; continue; }
                int run = Math.min(zeros, 255), n = 31 - Integer.numberOfLeadingZeros(run);
                put(1 | n << 1, 4);
                put(run, n);
                zeros -= run;
                afterRun = true;
            }
        }

        byte[] finish() {
            flush();
            return super.finish();
        }
    }

    static class Words extends Bits {
        void section(byte[] data, int q) {
            word((data.length / 4 + 1) | q << 24);
            words.write(data, 0, data.length);
        }

        byte[] bytes() {
            return words.toByteArray();
        }
    }
}
