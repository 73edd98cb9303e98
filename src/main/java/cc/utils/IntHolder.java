/*
 * Boxes one mutable int, which callers read and replace through the getter and setter.
 */
package cc.utils;

public class IntHolder {

    private int value = 0;

    /**
     * Leaves the value at zero.
     */
    public IntHolder() {
    }

    public IntHolder(int value) {
        this.value = value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
