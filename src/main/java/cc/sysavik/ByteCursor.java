/*
 * Wraps a byte array with a position and an element shift, and reads and writes little-endian
 * bytes, 16-bit values and 32-bit values relative to that position. Several cursors can point into
 * one array at different positions, as the decoder classes do. Only the read methods and
 * advance/retreat move the position; peeks, writes and copies leave it where it is.
 */
package cc.sysavik;

public class ByteCursor {
    public static final int SHIFT_BYTE = 0;
    public static final int SHIFT_SHORT = 1;
    public static final int SHIFT_INT = 2;

    public byte[] data = null;
    private int pos;
    private int shift;

    public ByteCursor(byte[] d, int i, int s) {
        data = d;
        pos = i;
        shift = s;
    }

    public int getPos() {return pos;}
    /**
     * The shift scales the step, not the byte offset: with SHIFT_INT, advance(3) moves pos by 3 <<
     * 2 = 12 bytes.
     */
    public int advance(int n) {return pos += n << shift;}
    public int retreat(int n) {return pos -= n << shift;}

    /**
     * Bytes come back sign-extended, so a stored 0xFF reads as -1; the 16-bit and 32-bit reads
     * mask each byte instead.
     */
    public int peekByte() {return data[pos];}
    public int readByte() {return data[pos++];}
    public int peekByteAt(int index) {
        // Only the upper end is checked; an index at or past the array length prints the values
        // and yields 0 instead of throwing.
        if (pos+index >= data.length) {
            System.out.println("Out! len="+data.length+"; i="+pos+"index="+index);
            return 0;
        }
        return data[pos+index];
    }

    /**
     * Little-endian and unsigned: the bytes 0x34, 0x12 give 0x1234, so the result stays within 0
     * to 65535.
     */
    public int peekShort() {return (data[pos] & 255)| (data[pos+1] & 255) << 8;}
    public int readShort() {return (data[pos++] & 255) | (data[pos++] & 255)<<8;}
    public int peekShortAt(int index) {
        // The At methods scale index by the value's own size, 2 bytes here and 4 for ints,
        // whatever the cursor's shift is.
        final int ii = index << 1;
        return (data[pos+ii]&255) | (data[pos+1+ii]&255)<<8;
    }

    public int readInt() {return (data[pos++] & 255) | (data[pos++] & 255)<<8 | (data[pos++] & 255)<<16 | (data[pos++] & 255)<<24;}
    public int peekInt() {return (data[pos]&255) | (data[pos+1]&255)<<8 | (data[pos+2]&255)<<16 | (data[pos+3]&255)<<24;}
    public int peekIntAt(int index) {
        final int ii = index << 2;
        return (data[pos+ii]&255) | (data[pos+1+ii]&255)<<8 | (data[pos+2+ii]&255)<<16 | (data[pos+3+ii]&255)<<24;
    }

    public void writeByte(byte c) {data[pos] = c;}
    public void writeByteAt(int value, int index) {data[pos+index] = (byte) value;}

    public void writeShort(int c) {
        data[pos] = (byte) c;
        data[pos+1] = (byte) (c >> 8);
    }
    public void writeShortAt(int c, int index) {
        final int ii = index << 1;
        data[pos+ii] = (byte) c;
        data[pos+1+ii] = (byte) (c >> 8);
    }
    public void copyShortAt(ByteCursor src, int index) {
        final int ii = index << 1;
        data[pos+ii] = src.data[src.pos+ii];
        data[pos+1+ii] = src.data[src.pos+1+ii];
    }

    public void writeInt(int c) {
        data[pos] = (byte) c;
        data[pos+1] = (byte) (c >> 8);
        data[pos+2] = (byte) (c >> 16);
        data[pos+3] = (byte) (c >> 24);
    }
    public void writeIntAt(int value, int index) {
        final int ii = index << 2;
        data[pos+0+ii] = (byte) value;
        data[pos+1+ii] = (byte) (value >> 8);
        data[pos+2+ii] = (byte) (value >> 16);
        data[pos+3+ii] = (byte) (value >> 24);
    }
    public void copyIntAt(ByteCursor src, int index) {
        final int ii = index << 2;
        data[pos+ii] = src.data[src.pos+ii];
        data[pos+1+ii] = src.data[src.pos+1+ii];
        data[pos+2+ii] = src.data[src.pos+2+ii];
        data[pos+3+ii] = src.data[src.pos+3+ii];
    }
}
