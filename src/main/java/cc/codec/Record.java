/*
 * Plain holder of a long timestamp and eight integer size and count fields.
 */
package cc.codec;

class Record {
	long timestamp;
	int width;
	int height;
	int depth;
	int count;
	int stride;
	int total;
	int rows;
	int cols;
}
