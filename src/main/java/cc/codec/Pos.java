/*
 * Mutable pair of integer x and y positions with no behavior.
 */
package cc.codec;

class Pos {
	int posX;
	int posY;
}
