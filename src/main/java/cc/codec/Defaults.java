/*
 * Holds a byte mark and a short level, both starting at zero.
 */
package cc.codec;

class Defaults {

	byte mark = 0;
	short level = 0;

}
