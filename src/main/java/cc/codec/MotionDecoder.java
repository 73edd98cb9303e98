package cc.codec;

/**
 * Decodes the motion codec's frames into a frame buffer of unsigned samples: the Y plane
 * (width x height), then, unless the picture is gray, the U and V planes (width/2 x height/2).
 *
 * The payload (the frame less its "I+v" trailer) is laid out as follows.
 * - decode: one byte a sample, for every sample of the picture in buffer order. Direction 0 (a key
 *   frame) sets the samples; +1 adds the payload's bytes to them, -1 subtracts them (modulo 256),
 *   so a difference frame applied forward and then backward gives the earlier picture back.
 * - decodeWide: as decode, but the samples are run-length coded as byte pairs (count 1..255,
 *   value), the first one is the picture's sample number start, and each value is shifted left
 *   by shift bits before it is applied.
 * - decodeBool: boxes, each an 8-byte head (minX, minY, maxX, maxY: little-endian 16-bit, in units
 *   of the block size given to the constructor, the maxima excluded, even in pixels), then the
 *   box's Y samples row by row and, unless gray, its U and V samples (the half box). With replace
 *   the samples are set; without, they are added as differences.
 * - decodeFlagged: decodeBool's boxes, their samples coded as in decodeWide; a run ends with its
 *   box.
 */
public class MotionDecoder {
	private final int blockSize;
	private byte[] data;
	private int position;
	private int end;
	private boolean runLength;
	private int shift;
	private int runCount;
	private int runValue;

	public MotionDecoder(int blockSize) {
		this.blockSize = blockSize;
	}

	public void decode(byte[] frame, byte[] payload, int length, int width, int height, boolean gray, int direction) {
		open(payload, length, false, 0);
		fill(frame, 0, direction, width, height, gray);
	}

	public void decodeWide(byte[] frame, byte[] payload, int length, int width, int height, boolean gray, int direction, int start, int shift) {
		open(payload, length, true, shift);
		fill(frame, start, direction, width, height, gray);
	}

	public void decodeBool(byte[] frame, byte[] payload, int length, int width, int height, boolean gray, boolean replace) {
		open(payload, length, false, 0);
		decodeBoxes(frame, width, height, gray, replace ? 0 : 1);
	}

	public void decodeFlagged(byte[] frame, byte[] payload, int length, int width, int height, boolean gray, boolean replace, int shift) {
		open(payload, length, true, shift);
		decodeBoxes(frame, width, height, gray, replace ? 0 : 1);
	}

	private void open(byte[] payload, int length, boolean runLength, int shift) {
		data = payload;
		position = 0;
		end = Math.min(length, payload.length);
		this.runLength = runLength;
		this.shift = shift;
		runCount = 0;
	}

	private void fill(byte[] frame, int start, int direction, int width, int height, boolean gray) {
		int size = width * height + (gray ? 0 : width * height / 2);
		for (int i = start; i < size && i < frame.length && hasMore(); i++)
			apply(frame, i, direction);
	}

	private void decodeBoxes(byte[] frame, int width, int height, boolean gray, int direction) {
		Box box = new Box();
		box.scale = blockSize;
		while (runCount == 0 && position + 8 <= end) {
			box.minX = readShort() * box.scale;
			box.minY = readShort() * box.scale;
			box.maxX = Math.min(readShort() * box.scale, width);
			box.maxY = Math.min(readShort() * box.scale, height);
			applyBox(frame, 0, width, box.minX, box.minY, box.maxX, box.maxY, direction);
			if (!gray) {
				int plane = width * height;
				applyBox(frame, plane, width / 2, box.minX / 2, box.minY / 2, box.maxX / 2, box.maxY / 2, direction);
				applyBox(frame, plane + plane / 4, width / 2, box.minX / 2, box.minY / 2, box.maxX / 2, box.maxY / 2, direction);
			}
		}
	}

	private void applyBox(byte[] frame, int base, int stride, int minX, int minY, int maxX, int maxY, int direction) {
		for (int y = minY; y < maxY; y++)
			for (int x = minX; x < maxX && hasMore(); x++)
				apply(frame, base + y * stride + x, direction);
	}

	private boolean hasMore() {
		return runCount > 0 || position + (runLength ? 1 : 0) < end;
	}

	private void apply(byte[] frame, int index, int direction) {
		int value;
		if (runLength) {
			if (runCount == 0) {
				runCount = data[position++] & 255;
				runValue = data[position++];
			}
			runCount--;
			value = runValue;
		} else value = data[position++];
		value <<= shift;
		frame[index] = (byte) (direction == 0 ? value : frame[index] + direction * value);
	}

	private int readShort() {
		int value = (data[position] & 255) | (data[position + 1] & 255) << 8;
		position += 2;
		return value;
	}
}
