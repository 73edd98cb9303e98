/*
 * Plain data holder of four short edge coordinates plus integer and short header fields.
 */
package cc.codec;

class Header {
	short left;
	short top;
	short right;
	short bottom;
	int flags;
	short kind;
	int offset;
	int length;
	int capacity;
	short version;
	int checksum;
}
