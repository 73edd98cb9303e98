/*
 * Maps kind codes to one of three classes and to a 0/1 flag through two static lookups, and holds
 * three cursor slots that start as null, plus four int fields.
 */
package cc.sysavik;

public class ModeTable {
    public static final int CLASS_LOW = 0;
    public static final int CLASS_MID = 1;
    public static final int CLASS_HIGH = 2;

    public static final int MASK_HIGH = 0xF0;


    public static final int KIND_NONE = 0;
    public static final int KIND_16 = 16;
    public static final int KIND_32 = 32;
    public static final int KIND_48 = 48;
    public static final int KIND_80 = 80;

    public ByteCursor[] streams = new ByteCursor[3];
    int tileIndex;
    int tileCount;
    int tileMode;
    int tileFlags;

    /**
     * KIND_32 maps to CLASS_HIGH, KIND_48 and any unlisted value map to CLASS_LOW, and the other
     * three listed kinds map to CLASS_MID.
     */
    public static final int modeClass(int value) {
        switch (value) {
            case KIND_NONE:return CLASS_MID;
            case KIND_16:return CLASS_MID;
            case KIND_32:return CLASS_HIGH;
            case KIND_48:return CLASS_LOW;
            case KIND_80:return CLASS_MID;
        }
        return CLASS_LOW;
    }
    /**
     * Returns 1 only for KIND_16 and KIND_80; every other value, listed or not, gives 0.
     */
    public static final int modeFlag(int value) {
        switch (value) {
            case KIND_NONE:return 0;
            case KIND_16:return 1;
            case KIND_32:return 0;
            case KIND_48:return 0;
            case KIND_80:return 1;
        }
        return 0;
    }

}
