package cc.utils;

import java.awt.GridBagConstraints;
import java.awt.Insets;

/**
 * Logging, layout constraints and the YUV to RGB tables of the viewers.
 * The tables are indexed with 128 + a frame byte: frames hold unsigned samples,
 * so entry i is for the sample value i ^ 0x80.
 */
public class ErrorLogger {
	public static final int[] grayTable = new int[256];
	public static final int[] lumaTable = new int[256];
	public static final int[] uToBlue = new int[256];
	public static final int[] uToGreen = new int[256];
	public static final int[] vToRed = new int[256];
	public static final int[] vToGreen = new int[256];

	static {
		for (int i = 0; i < 256; i++) {
			int sample = i ^ 0x80;
			int chroma = sample - 128;
			grayTable[i] = 0xFF000000 | sample << 16 | sample << 8 | sample;
			lumaTable[i] = sample;
			uToBlue[i] = (int) Math.round(1.772 * chroma);
			uToGreen[i] = (int) Math.round(0.344136 * chroma);
			vToRed[i] = (int) Math.round(1.402 * chroma);
			vToGreen[i] = (int) Math.round(0.714136 * chroma);
		}
	}

	public static void log(String message) {
		System.out.println(message);
	}

	public static void log(Throwable exception) {
		System.out.println(exception);
	}

	public static int clamp(int value, int min, int max) {
		return value < min ? min : value > max ? max : value;
	}

	public static GridBagConstraints constraints(int x, int y, int width, int height, double weightX, double weightY, int anchor, int fill, Insets insets, int padX, int padY) {
		return new GridBagConstraints(x, y, width, height, weightX, weightY, anchor, fill, insets, padX, padY);
	}
}
