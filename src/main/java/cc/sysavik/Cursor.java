/*
 * Plain holder of a bit position, a bit limit and a ByteCursor view.
 */
package cc.sysavik;

public class Cursor {
    int bitPos = 0;
    int bitLimit = 0;
    ByteCursor view = null;
}
