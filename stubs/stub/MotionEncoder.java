// Stand-in for the video server's motion encoder (not the real server): see README.md.
package stub;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the video server's motion encoder: writes the frames of cc.codec.MotionDecoder's
 * format (its class comment) from pictures of unsigned samples (Y, then U and V unless gray),
 * each with its "I+v" trailer. Versions 9, 10, 11, 12 code samples as plain bytes; 19..22 and
 * 29..32 as runs, 29..32 dropping each sample's lowest bit (shift 1).
 */
public class MotionEncoder {
    /** A key frame (version 9, 10, 19, 20, 29 or 30) of the whole picture. */
    public static byte[] key(int version, byte[] picture, int size) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Runs runs = new Runs(out, version);
        for (int i = 0; i < size; i++) runs.add(picture[i] & 255);
        return runs.finish(version);
    }

    /** A difference frame (11, 21 or 31) that takes before to after, or back with direction -1. */
    public static byte[] difference(int version, byte[] before, byte[] after, int size) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Runs runs = new Runs(out, version);
        for (int i = 0; i < size; i++) runs.add((after[i] - before[i]) & 255);
        return runs.finish(version);
    }

    /** A frame (12, 22 or 32) that sets the box minX, minY, maxX, maxY (in pixels) of the picture. */
    public static byte[] box(int version, byte[] picture, int width, int height, boolean gray, int minX, int minY, int maxX, int maxY) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int value : new int[] {minX, minY, maxX, maxY}) {
            out.write(value);
            out.write(value >> 8);
        }
        Runs runs = new Runs(out, version);
        addBox(runs, picture, 0, width, minX, minY, maxX, maxY);
        if (!gray) {
            addBox(runs, picture, width * height, width / 2, minX / 2, minY / 2, maxX / 2, maxY / 2);
            addBox(runs, picture, width * height * 5 / 4, width / 2, minX / 2, minY / 2, maxX / 2, maxY / 2);
        }
        return runs.finish(version);
    }

    private static void addBox(Runs runs, byte[] picture, int base, int stride, int minX, int minY, int maxX, int maxY) {
        for (int y = minY; y < maxY; y++)
            for (int x = minX; x < maxX; x++) runs.add(picture[base + y * stride + x] & 255);
    }

    /** Plain bytes, or (count, value) runs for versions from 19 on. */
    static class Runs {
        final ByteArrayOutputStream out;
        final boolean runLength;
        final int shift;
        int value = -1;
        int count;

        Runs(ByteArrayOutputStream out, int version) {
            this.out = out;
            runLength = version >= 19;
            shift = version >= 29 ? 1 : 0;
        }

        void add(int sample) {
            sample = sample >> shift;
            if (!runLength) out.write(sample);
            else if (sample == value && count < 255) count++;
            else {
                flush();
                value = sample;
                count = 1;
            }
        }

        void flush() {
            if (count > 0) {
                out.write(count);
                out.write(value);
            }
            count = 0;
        }

        byte[] finish(int version) {
            flush();
            out.write('I');
            out.write('+');
            out.write('v');
            out.write(version + 48);
            return out.toByteArray();
        }
    }
}
