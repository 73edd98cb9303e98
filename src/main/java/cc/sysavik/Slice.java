/*
 * Holds start and end bounds, an int array and a size, with no behavior.
 */
package cc.sysavik;

public class Slice {
	int start;
	int end;
	int[] data;
	int size;

}
