/*
 * Feeds MotionDecoder frames written by the stub MotionEncoder for the version families 10, 20 and
 * 30, and compares the decoded pictures with the source pictures byte for byte. family() runs one
 * sequence on a single decoder and a single frame buffer: a key frame, a difference frame applied
 * forward and then backward, and then a box frame. Each step starts from what the step before left
 * in the buffer. decode() picks the decoder method from the version.
 */
package cc.codec;

import static org.junit.Assert.assertArrayEquals;

import java.util.Arrays;
import org.junit.Test;
import stub.MotionEncoder;

/** The motion codec through the stand-in's encoder: each version family, and forward then back. */
public class MotionDecoderTest {
    /**
     * SIZE is a 4:2:0 colour picture: 64 × 48 = 3072 Y samples plus two quarter planes of 768
     * each, 4608 in all.
     */
    private static final int WIDTH = 64, HEIGHT = 48, SIZE = WIDTH * HEIGHT * 3 / 2;

    private static byte[] picture(int phase) {
        byte[] picture = new byte[SIZE];
        // even samples, which the 29..32 family keeps exactly
        for (int i = 0; i < SIZE; i++) picture[i] = (byte) (((i % WIDTH) / 8 * 20 + (i / WIDTH) * phase) & 0xFE);
        return picture;
    }

    /** Key frame, difference forward and back, then a box frame, in one family. */
    private static void family(int base) {
        MotionDecoder decoder = new MotionDecoder(1);
        // The buffer is larger than SIZE, and only its first SIZE bytes are compared.
        byte[] frame = new byte[2 * WIDTH * HEIGHT];
        byte[] first = picture(2), second = picture(6);
        decode(decoder, base, frame, MotionEncoder.key(base, first, SIZE), 0);
        assertArrayEquals(first, Arrays.copyOf(frame, SIZE));
        byte[] difference = MotionEncoder.difference(base + 1, first, second, SIZE);
        decode(decoder, base + 1, frame, difference, 1);
        assertArrayEquals(second, Arrays.copyOf(frame, SIZE));
        // The same difference data with direction -1 must undo the forward step and leave first in
        // the buffer again.
        decode(decoder, base + 1, frame, difference, -1);
        assertArrayEquals(first, Arrays.copyOf(frame, SIZE));
        byte[] third = first.clone();
        for (int y = 8; y < 24; y++)
            for (int x = 16; x < 40; x++) third[y * WIDTH + x] = (byte) 200;
        for (int y = 4; y < 12; y++)
            for (int x = 8; x < 20; x++) third[WIDTH * HEIGHT + y * WIDTH / 2 + x] = third[WIDTH * HEIGHT * 5 / 4 + y * WIDTH / 2 + x] = (byte) 60;
        // The buffer still holds first, and third equals first outside the box, so the box frame
        // only has to write the box's samples. The chroma box is the luma box at half size.
        decode(decoder, base + 2, frame, MotionEncoder.box(base + 2, third, WIDTH, HEIGHT, false, 16, 8, 40, 24), 0);
        assertArrayEquals(third, Arrays.copyOf(frame, SIZE));
    }

    /** Calls the decoder as ArchivePlayer.decodeNewFrame does for the version. */
    private static void decode(MotionDecoder decoder, int version, byte[] frame, byte[] data, int direction) {
        // The length leaves out the 4-byte "I+v" trailer that the encoder appends.
        int length = data.length - 4;
        int shift = version >= 29 ? 1 : 0;
        // Example for base 30: version 30 and 31 go to decodeWide with shift 1, and 32 goes to
        // decodeFlagged. Version 12 goes to decodeBool, and 10 and 11 go to decode.
        if (version < 19) {
            if (version == 12) decoder.decodeBool(frame, data, length, WIDTH, HEIGHT, false, true);
            else decoder.decode(frame, data, length, WIDTH, HEIGHT, false, direction);
        } else if (version % 10 == 2) decoder.decodeFlagged(frame, data, length, WIDTH, HEIGHT, false, true, shift);
        else decoder.decodeWide(frame, data, length, WIDTH, HEIGHT, false, direction, 0, shift);
    }

    @Test
    public void plainFamily() {
        family(10);
    }

    @Test
    public void runFamily() {
        family(20);
    }

    @Test
    public void shiftedRunFamily() {
        // The 30s family drops each sample's lowest bit, which is why the test pictures use only
        // even values.
        family(30);
    }
}
