/*
 * Boxes one mutable short, which callers read and replace through the getter and setter.
 */
package cc.utils;

public class ShortHolder {

    private short value = 0;

    /**
     * Leaves the value at zero.
     */
    public ShortHolder() {
    }

    public ShortHolder(short value) {
        this.value = value;
    }

    public void setValue(short value) {
        this.value = value;
    }

    public short getValue() {
        return value;
    }
}
