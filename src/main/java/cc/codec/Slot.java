/*
 * Mutable table entry used by Bank, holding an int code, byte flag and short delta.
 */
package cc.codec;

class Slot {
	int code;
	byte flag;
	short delta;
}
