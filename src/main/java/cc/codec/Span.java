/*
 * Holds start and end points with a weight; the constructor leaves phase and extra at zero.
 */
package cc.codec;

class Span {
	int startX;
	int startY;
	int endX;
	int endY;
	int weight;
	int phase;
	int extra;

	Span(int startX, int startY, int endX, int endY, int weight) {
		this.startX = startX;
		this.startY = startY;
		this.endX = endX;
		this.endY = endY;
		this.weight = weight;
	}
}
