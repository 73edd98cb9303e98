/*
 * Holds a size cast to short, a tag cast to byte and a full int value.
 */
package cc.codec;

class Token {
	short size;
	byte tag;
	int value;

	Token(int size, int tag, int value) {
		this.size = (short) size;
		this.tag = (byte) tag;
		this.value = value;
	}
}
