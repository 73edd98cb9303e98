/*
 * Six integer level constants rising from 10 to 60 in steps of ten.
 */
package cc.codec;

class Thresholds {
	static final int LEVEL_A = 10;
	static final int LEVEL_B = 20;
	static final int LEVEL_C = 30;
	static final int LEVEL_D = 40;
	static final int LEVEL_E = 50;
	static final int LEVEL_F = 60;
}
