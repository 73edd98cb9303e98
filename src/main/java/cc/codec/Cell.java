/*
 * Stores two values cast down to bytes and an integer origin point.
 */
package cc.codec;

class Cell {
	byte low;
	byte high;
	int originX;
	int originY;

	Cell(int low, int high, int originX, int originY) {
		// Only the low 8 bits of each int are kept, so passing 300 stores 44.
		this.low = (byte) low;
		this.high = (byte) high;
		this.originX = originX;
		this.originY = originY;
	}
}
