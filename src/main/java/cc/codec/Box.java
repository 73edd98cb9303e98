/*
 * Plain holder of integer minimum and maximum corners plus step and scale values.
 */
package cc.codec;

class Box {
	int minX;
	int minY;
	int maxX;
	int maxY;
	int step;
	int scale;
}
