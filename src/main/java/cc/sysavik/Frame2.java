/*
 * Plain holder of pixel dimensions, a ByteCursor palette, and int pixel and lookup arrays.
 */
package cc.sysavik;

public class Frame2 {
	int width = 0;
	int height = 0;
	int depth = 0;
	int stride = 0;
	ByteCursor palette = null;
	int[] pixels;
	int offset = 0;
	int[] lookup;
	int count;
	int limit;
}
