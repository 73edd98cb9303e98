/*
 * Encodes test pictures with the stub WaveletEncoder and decodes them with JpegDecoder, for a 320
 * × 240 gray picture and a 320 × 256 colour picture. A key frame must decode exactly and return
 * the packed size. A second frame that changes only the left 64 columns must come out much smaller
 * and still decode exactly into the same output buffer.
 */
package cc.sysavik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;
import stub.WaveletEncoder;

/** The wavelet codec: the stand-in's frames decode to its pictures, key frames and reusing ones. */
public class JpegDecoderTest {
    /**
     * The luma is a diagonal ramp plus a checkerboard of 40-pixel squares, and the chroma planes
     * repeat values 110 to 140.
     */
    private static byte[] picture(int width, int height, boolean colour, int shift) {
        byte[] picture = new byte[colour ? width * height * 3 / 2 : width * height];
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                picture[y * width + x] = (byte) (70 + (x + y) / 8 + ((x + shift) / 40 % 2 == (y / 40) % 2 ? 50 : 0));
        for (int i = width * height; i < picture.length; i++) picture[i] = (byte) (110 + i % 31);
        return picture;
    }

    private static void roundTrip(int width, int height, boolean colour) {
        // The number of levels is picked from the height in the same way as the stub Stream picks
        // it.
        int levels = height == 240 ? 3 : 4;
        WaveletEncoder encoder = new WaveletEncoder(width, height, levels);
        JpegDecoder decoder = new JpegDecoder(width, height, 0, 0, 5, levels);
        byte[] out = new byte[2 * width * height];
        byte[] first = picture(width, height, colour, 0);
        byte[] key = encoder.encode(first, colour);
        // For 320 × 240 the expected value is 240 << 22 | 320 << 11 = 1006632960 + 655360 =
        // 1007288320.
        assertEquals(height << 22 | width << 11, decoder.decode(key, out, 0));
        assertArrayEquals(first, Arrays.copyOf(out, first.length));
        // only the left part changes: the rest is the previous frame's coefficients
        byte[] second = picture(width, height, colour, 0);
        for (int y = 0; y < height; y++) for (int x = 0; x < 64; x++) second[y * width + x] = (byte) (90 + y / 4);
        byte[] next = encoder.encode(second, colour);
        // Less than half the key frame's size shows that the unchanged area was not coded again.
        assertTrue(next.length < key.length / 2);
        decoder.decode(next, out, 0);
        assertArrayEquals(second, Arrays.copyOf(out, second.length));
    }

    @Test
    public void grayFramesDecodeExactly() {
        roundTrip(320, 240, false);
    }

    @Test
    public void colourFramesDecodeExactly() {
        roundTrip(320, 256, true);
    }
}
