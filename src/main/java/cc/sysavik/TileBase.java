package cc.sysavik;

public class TileBase extends ChannelBase {
    protected int baseOffset = 0;

    public TileBase(CodecState codecState, int kind, int index, int cTile, int tileBottom, int extentX, int extentY, ChannelBase parent) {
        super(codecState, kind, index, cTile, tileBottom, extentX, extentY, parent);

        reference = null;
        if (channel != 0) {
            return;
        }
        int blockBytes = tileBottom * 9 * 4;
    }

    public int decodeIntra(ByteCursor src) {return predictIntra(src);}
    public int predictIntra(ByteCursor cursor) {return decodeDefault(cursor);}
}
