/*
 * Sets up a channel tile with its reference cleared and sends intra decoding through decodeIntra,
 * then predictIntra, to the inherited decodeDefault, so a subclass can override either step.
 */
package cc.sysavik;

public class TileBase extends ChannelBase {
    protected int baseOffset = 0;

    public TileBase(CodecState codec, int channel, int width, int height, int level, int dataOffset, int planeStride, ChannelBase sink) {
        super(codec, channel, width, height, level, dataOffset, planeStride, sink);

        reference = null;
        if (channel != 0) {
            return;
        }
        int blockBytes = level * 9 * 4;
    }

    public int decodeIntra(ByteCursor src) {return predictIntra(src);}
    public int predictIntra(ByteCursor cursor) {return decodeDefault(cursor);}
}
