/*
 * Two integer mode constants, 1 and 2, with no behavior attached.
 */
package cc.codec;

class Modes {
	static final int MODE_A = 1;
	static final int MODE_B = 2;
}
