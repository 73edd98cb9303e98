package cc.sysavik;

public class TileDecoder extends TileBase {
    public int bufOffset;
    public int sideOffset;

    public TileDecoder(CodecState codec_state, int kind, int index, int cTile, int tile_bottom, int extentX, int extentY, ChannelBase parent) {
        super(codec_state, kind, index, cTile, tile_bottom, extentX, extentY, parent);
        int unit = width * height << 1;
        bufOffset = dataOffset+unit;
    }

    public int decodeAt(int position) {return decodeRow(position);}
    public int decodeRow(int index) {
        bufOffset = computeOffset(index);
        return bufOffset + (width*height<<1);
    }

    public int decodeIntra(ByteCursor src) {return transformTile(src);}
    public int transformTile(ByteCursor src) {
        int tail = 0;
        int mode = codec.mode;
        int chromaMetaHeight = (width*height)>>>1;
        int tileWidth = width;
        int stride = width>>>1;
        int chromaStride = ((ChannelBase) this).planeStride>>>1;
        int chromaTileWidth = chromaStride-tileWidth;
        ByteCursor subMacroblock = new ByteCursor(filterState.data, filterState.getPos()+((width<<1)+((width-2)<<1))*Integer.BYTES, ByteCursor.SHIFT_INT);

        if (mode == level+2) {
            int result = 0;
            result = decodeDefault(src);
            return result;
        }

        ByteCursor pred = new ByteCursor(codec.planes.data,codec.planes.getPos()+(bufOffset+((row>>>1)+1)*width*Integer.BYTES+(row&1)-Short.BYTES)* Integer.BYTES,ByteCursor.SHIFT_INT);
        if (super.reference == null || super.reference.data == null || super.reference.data.length == 0) {
            return decodeUnreferenced(src);
        }
        ByteCursor prev = new ByteCursor(super.reference.data,super.reference.getPos(),ByteCursor.SHIFT_INT);

        // On the last row the reference plane is reset to the neutral value
        if (row == height-1) {
            for (int i = 0; i < height<<1; ++i) {
                for (int k = 0; k < stride<<1; ++k) {
                    prev.writeIntAt(0x80808080, (i)*(chromaStride)+k);
                }
            }
        }

        int ss = stride*(row-1);
        ByteCursor src0 = new ByteCursor(src.data,src.getPos(),ByteCursor.SHIFT_INT);
        ByteCursor pal1 = new ByteCursor(codec.planes.data,codec.planes.getPos()+dataOffset*Integer.BYTES,ByteCursor.SHIFT_INT);
        ByteCursor pal2 = new ByteCursor(pal1.data,pal1.getPos()+chromaMetaHeight*Integer.BYTES,ByteCursor.SHIFT_INT);
        ByteCursor pal3 = new ByteCursor(pal2.data,pal2.getPos()+chromaMetaHeight*Integer.BYTES,ByteCursor.SHIFT_INT);

        if (ss<0) {
            src0.retreat(stride);
        }
        else {
            pal1.advance(ss+stride);
            pal2.advance(ss);
            pal3.advance(ss);
        }
        ByteCursor prevPlaneComp0 = new ByteCursor(prev.data,prev.getPos()+((row*(2)+(1))*(chromaStride)-chromaTileWidth-1)*Integer.BYTES, ByteCursor.SHIFT_INT);
        ByteCursor prevPlaneComp1 = new ByteCursor(prevPlaneComp0.data,prevPlaneComp0.getPos()+chromaStride*Integer.BYTES,ByteCursor.SHIFT_INT);

        row--;
        int column = stride-1;
        int srcWord = src0.peekIntAt(column);
        int pal1Word = pal1.peekIntAt(column);
        int mixed0 = PairOps.mix(pal1Word, srcWord);
        int packed0 = PairOps.pack(pal1Word, srcWord);
        int pal2Word = pal2.peekIntAt(column);
        int pal3Word = pal3.peekIntAt(column);
        int mixed1 = PairOps.mix(pal3Word, pal2Word);
        int packed1 = PairOps.pack(pal3Word, pal2Word);

        // Each packed word holds two signed 16-bit halves
        int slot3 = subMacroblock.peekIntAt(3);
        int slot3Hi = slot3 >> 16;
        int slot3Lo = slot3 << 16 >> 16;
        int slot1 = subMacroblock.peekIntAt(1);
        int slot1Hi = slot1 >> 16;
        int slot1Lo = slot1 << 16 >> 16;
        int mixed0Hi = mixed0 >> 16;
        int mixed0Lo = mixed0 << 16 >> 16;
        int mixed1Hi = mixed1 >> 16;
        int mixed1Lo = mixed1 << 16 >> 16;
        int predictedLo = CodecOps.predict(mixed0Lo, mixed1Lo, slot1Lo);
        int predictedHi = CodecOps.predict(mixed0Hi, mixed1Hi, slot1Hi);
        int updatedLo = CodecOps.update(slot1Lo, predictedLo, slot3Lo);
        int updatedHi = CodecOps.update(slot1Hi, predictedHi, slot3Hi);
        int upperPredicted = PairOps.pack(predictedHi, predictedLo);
        int upperUpdated = PairOps.pack(updatedHi, updatedLo);
        subMacroblock.writeIntAt(upperPredicted, 3);
        subMacroblock.writeIntAt(PairOps.pack(mixed1Hi, mixed1Lo), 1);
        int upperPredictedHi = upperPredicted >> 16;
        int upperUpdatedHi = upperUpdated >> 16;
        int upperPredictedLo = upperPredicted << 16 >> 16;
        int upperUpdatedLo = upperUpdated << 16 >> 16;
        int slot2 = subMacroblock.peekIntAt(2);
        int slot2Hi = slot2 >> 16;
        int slot2Lo = slot2 << 16 >> 16;
        int slot0 = subMacroblock.peekIntAt(0);
        int slot0Hi = slot0 >> 16;
        int slot0Lo = slot0 << 16 >> 16;
        int packed0Word = packed0;
        int packed0Hi = packed0Word >> 16;
        int packed0Lo = packed0Word << 16 >> 16;
        int packed1Word = packed1;
        int packed1Hi = packed1Word >> 16;
        int packed1Lo = packed1Word << 16 >> 16;
        int lowerPredLo = CodecOps.predict(packed0Lo, packed1Lo, slot0Lo);
        int lowerPredHi = CodecOps.predict(packed0Hi, packed1Hi, slot0Hi);
        int lowerUpdLo = CodecOps.update(slot0Lo, lowerPredLo, slot2Lo);
        int lowerUpdHi = CodecOps.update(slot0Hi, lowerPredHi, slot2Hi);
        int lowerPredicted = PairOps.pack(lowerPredHi, lowerPredLo);
        int lowerUpdated = PairOps.pack(lowerUpdHi, lowerUpdLo);
        subMacroblock.writeIntAt(lowerPredicted, 2);
        subMacroblock.writeIntAt(PairOps.pack(packed1Hi, packed1Lo), 0);
        subMacroblock.retreat(4);
        int lowerPredictedHi = lowerPredicted >> 16;
        int lowerUpdatedHi = lowerUpdated >> 16;
        int edgePredicted = CodecOps.predict(upperPredictedLo, upperPredictedHi, lowerPredictedHi);
        int edgeUpdated = CodecOps.predict(upperUpdatedLo, upperUpdatedHi, lowerUpdatedHi);
        int evenPredLo = upperPredicted << 16 >> 16;
        int evenUpdLo = upperUpdated << 16 >> 16;
        int carryPredHi = lowerPredicted >> 16;
        int carryUpdHi = lowerUpdated >> 16;
        int colPredicted = CodecOps.predict(evenPredLo, carryPredHi, upperPredictedHi);
        int colUpdated = CodecOps.predict(evenUpdLo, carryUpdHi, upperUpdatedHi);
        int rowPredicted = CodecOps.update(upperPredictedHi, colPredicted, edgePredicted);
        int rowUpdated = CodecOps.update(upperUpdatedHi, colUpdated, edgeUpdated);
        int predWord = pred.peekInt();
        pred.retreat(2);
        int predLo = predWord << 16 >> 16;
        int predHi = predWord >> 16;
        int rowPredictedCopy = rowPredicted;
        int rowUpdatedCopy = rowUpdated;
        int nextPredWord = pred.peekInt();
        int nextPredLo = nextPredWord << 16 >> 16;
        int nextPredHi = nextPredWord >> 16;
        int pendingLo = CodecOps.predict(rowPredictedCopy, predLo, nextPredLo);
        int pendingHi = CodecOps.predict(rowUpdatedCopy, predHi, nextPredHi);

        while (column > 0) {
            column--;
            int leftPredicted = rowPredicted;
            int leftUpdated = rowUpdated;
            int word0 = pred.peekInt();
            pred.retreat(2);
            int word0Lo = word0 << 16 >> 16;
            int word0Hi = word0 >> 16;
            int step0Lo = CodecOps.predict(leftPredicted, word0Lo, predLo);
            int step0Hi = CodecOps.predict(leftUpdated, word0Hi, predHi);
            int back0Lo = CodecOps.update(predLo, step0Lo, pendingLo);
            int back0Hi = CodecOps.update(predHi, step0Hi, pendingHi);
            int out0Lo = PairOps.saturate(PairOps.pack(back0Lo, step0Lo), 127);
            int out0Hi = PairOps.saturate(PairOps.pack(back0Hi, step0Hi), 127);
            int word1 = pred.peekInt();
            pred.retreat(2);
            int colPredCopy = colPredicted;
            int colUpdCopy = colUpdated;
            int word1Lo = word1 << 16 >> 16;
            int word1Hi = word1 >> 16;
            int step1Lo = CodecOps.predict(colPredCopy, word1Lo, word0Lo);
            int step1Hi = CodecOps.predict(colUpdCopy, word1Hi, word0Hi);
            int back1Lo = CodecOps.update(word0Lo, step1Lo, step0Lo);
            int back1Hi = CodecOps.update(word0Hi, step1Hi, step0Hi);
            int out1Lo = PairOps.saturate(PairOps.pack(back1Lo, step1Lo), 127);
            int out1Hi = PairOps.saturate(PairOps.pack(back1Hi, step1Hi), 127);
            PairOps.merge(PairOps.saturate(PairOps.pack(rowPredicted, colPredicted), 127), PairOps.saturate(PairOps.pack(rowUpdated, colUpdated), 127));
            prevPlaneComp0.writeInt(PairOps.merge(out0Lo, out1Lo) ^ 0x80808080);
            prevPlaneComp0.retreat(1);
            prevPlaneComp1.writeInt(PairOps.merge(out0Hi, out1Hi) ^ 0x80808080);
            prevPlaneComp1.retreat(1);

            int nextSrcWord = src0.peekIntAt(column);
            int nextPal1Word = pal1.peekIntAt(column);
            int nextMixed0 = PairOps.mix(nextPal1Word, nextSrcWord);
            int nextPacked0 = PairOps.pack(nextPal1Word, nextSrcWord);
            int nextPal2Word = pal2.peekIntAt(column);
            int nextPal3Word = pal3.peekIntAt(column);
            int nextMixed1 = PairOps.mix(nextPal3Word, nextPal2Word);
            int nextPacked1 = PairOps.pack(nextPal3Word, nextPal2Word);
            int nextSlot3 = subMacroblock.peekIntAt(3);
            int nextSlot3Hi = nextSlot3 >> 16;
            int nextSlot3Lo = nextSlot3 << 16 >> 16;
            int nextSlot1 = subMacroblock.peekIntAt(1);
            int nextSlot1Hi = nextSlot1 >> 16;
            int nextSlot1Lo = nextSlot1 << 16 >> 16;
            int nextMixed0Hi = nextMixed0 >> 16;
            int nextMixed0Lo = nextMixed0 << 16 >> 16;
            int nextMixed1Hi = nextMixed1 >> 16;
            int nextMixed1Lo = nextMixed1 << 16 >> 16;
            int nextPredictedLo = CodecOps.predict(nextMixed0Lo, nextMixed1Lo, nextSlot1Lo);
            int nextPredictedHi = CodecOps.predict(nextMixed0Hi, nextMixed1Hi, nextSlot1Hi);
            int nextUpdatedLo = CodecOps.update(nextSlot1Lo, nextPredictedLo, nextSlot3Lo);
            int nextUpdatedHi = CodecOps.update(nextSlot1Hi, nextPredictedHi, nextSlot3Hi);
            int nextUpperPredicted = PairOps.pack(nextPredictedHi, nextPredictedLo);
            int nextUpperUpdated = PairOps.pack(nextUpdatedHi, nextUpdatedLo);
            subMacroblock.writeIntAt(nextUpperPredicted, 3);
            subMacroblock.writeIntAt(PairOps.pack(nextMixed1Hi, nextMixed1Lo), 1);
            int lowerPredLoNow = lowerPredicted << 16 >> 16;
            int lowerUpdLoNow = lowerUpdated << 16 >> 16;
            int nextUpperPredHi = nextUpperPredicted >> 16;
            int nextUpperUpdHi = nextUpperUpdated >> 16;
            int oddPredicted = CodecOps.predict(lowerPredLoNow, nextUpperPredHi, carryPredHi);
            int oddUpdated = CodecOps.predict(lowerUpdLoNow, nextUpperUpdHi, carryUpdHi);
            int oddRowPredicted = CodecOps.update(carryPredHi, oddPredicted, colPredicted);
            int oddRowUpdated = CodecOps.update(carryUpdHi, oddUpdated, colUpdated);
            int oddLeftPredicted = oddRowPredicted;
            int oddLeftUpdated = oddRowUpdated;
            int word2 = pred.peekInt();
            pred.retreat(2);
            int word2Lo = word2 << 16 >> 16;
            int word2Hi = word2 >> 16;
            int step2Lo = CodecOps.predict(oddLeftPredicted, word2Lo, word1Lo);
            int step2Hi = CodecOps.predict(oddLeftUpdated, word2Hi, word1Hi);
            int back2Lo = CodecOps.update(word1Lo, step2Lo, step1Lo);
            int back2Hi = CodecOps.update(word1Hi, step2Hi, step1Hi);
            int out2Lo = PairOps.saturate(PairOps.pack(back2Lo, step2Lo), 127);
            int out2Hi = PairOps.saturate(PairOps.pack(back2Hi, step2Hi), 127);
            int word3 = pred.peekInt();
            pred.retreat(2);
            int oddPredCopy = oddPredicted;
            int oddUpdCopy = oddUpdated;
            predLo = word3 << 16 >> 16;
            predHi = word3 >> 16;
            pendingLo = CodecOps.predict(oddPredCopy, predLo, word2Lo);
            pendingHi = CodecOps.predict(oddUpdCopy, predHi, word2Hi);
            int back3Lo = CodecOps.update(word2Lo, pendingLo, step2Lo);
            int back3Hi = CodecOps.update(word2Hi, pendingHi, step2Hi);
            int out3Lo = PairOps.saturate(PairOps.pack(back3Lo, pendingLo), 127);
            int out3Hi = PairOps.saturate(PairOps.pack(back3Hi, pendingHi), 127);
            PairOps.merge(PairOps.saturate(PairOps.pack(oddRowPredicted, oddPredicted), 127), PairOps.saturate(PairOps.pack(oddRowUpdated, oddUpdated), 127));
            prevPlaneComp0.writeInt(PairOps.merge(out2Lo, out3Lo) ^ 0x80808080);
            prevPlaneComp0.retreat(1);
            prevPlaneComp1.writeInt(PairOps.merge(out2Hi, out3Hi) ^ 0x80808080);
            prevPlaneComp1.retreat(1);

            int nextSlot2 = subMacroblock.peekIntAt(2);
            int nextSlot2Hi = nextSlot2 >> 16;
            int nextSlot2Lo = nextSlot2 << 16 >> 16;
            int nextSlot0 = subMacroblock.peekIntAt(0);
            int nextSlot0Hi = nextSlot0 >> 16;
            int nextSlot0Lo = nextSlot0 << 16 >> 16;
            int nextPacked0Word = nextPacked0;
            int nextPacked0Hi = nextPacked0Word >> 16;
            int nextPacked0Lo = nextPacked0Word << 16 >> 16;
            int nextPacked1Word = nextPacked1;
            int nextPacked1Hi = nextPacked1Word >> 16;
            int nextPacked1Lo = nextPacked1Word << 16 >> 16;
            int nextLowerPredLo = CodecOps.predict(nextPacked0Lo, nextPacked1Lo, nextSlot0Lo);
            int nextLowerPredHi = CodecOps.predict(nextPacked0Hi, nextPacked1Hi, nextSlot0Hi);
            int nextLowerUpdLo = CodecOps.update(nextSlot0Lo, nextLowerPredLo, nextSlot2Lo);
            int nextLowerUpdHi = CodecOps.update(nextSlot0Hi, nextLowerPredHi, nextSlot2Hi);
            lowerPredicted = PairOps.pack(nextLowerPredHi, nextLowerPredLo);
            lowerUpdated = PairOps.pack(nextLowerUpdHi, nextLowerUpdLo);
            subMacroblock.writeIntAt(lowerPredicted, 2);
            subMacroblock.writeIntAt(PairOps.pack(nextPacked1Hi, nextPacked1Lo), 0);
            subMacroblock.retreat(4);
            int nextUpperPredLo = nextUpperPredicted << 16 >> 16;
            int nextUpperUpdLo = nextUpperUpdated << 16 >> 16;
            carryPredHi = lowerPredicted >> 16;
            carryUpdHi = lowerUpdated >> 16;
            colPredicted = CodecOps.predict(nextUpperPredLo, carryPredHi, nextUpperPredHi);
            colUpdated = CodecOps.predict(nextUpperUpdLo, carryUpdHi, nextUpperUpdHi);
            rowPredicted = CodecOps.update(nextUpperPredHi, colPredicted, oddPredicted);
            rowUpdated = CodecOps.update(nextUpperUpdHi, colUpdated, oddUpdated);
        }

        int leftPredicted = rowPredicted;
        int leftUpdated = rowUpdated;
        int word0 = pred.peekInt();
        pred.retreat(2);
        int word0Lo = word0 << 16 >> 16;
        int word0Hi = word0 >> 16;
        int step0Lo = CodecOps.predict(leftPredicted, word0Lo, predLo);
        int step0Hi = CodecOps.predict(leftUpdated, word0Hi, predHi);
        int back0Lo = CodecOps.update(predLo, step0Lo, pendingLo);
        int back0Hi = CodecOps.update(predHi, step0Hi, pendingHi);
        int out0Lo = PairOps.saturate(PairOps.pack(back0Lo, step0Lo), 127);
        int out0Hi = PairOps.saturate(PairOps.pack(back0Hi, step0Hi), 127);
        int word1 = pred.peekInt();
        pred.retreat(2);
        int colPredCopy = colPredicted;
        int colUpdCopy = colUpdated;
        int word1Lo = word1 << 16 >> 16;
        int word1Hi = word1 >> 16;
        int step1Lo = CodecOps.predict(colPredCopy, word1Lo, word0Lo);
        int step1Hi = CodecOps.predict(colUpdCopy, word1Hi, word0Hi);
        int back1Lo = CodecOps.update(word0Lo, step1Lo, step0Lo);
        int back1Hi = CodecOps.update(word0Hi, step1Hi, step0Hi);
        int out1Lo = PairOps.saturate(PairOps.pack(back1Lo, step1Lo), 127);
        int out1Hi = PairOps.saturate(PairOps.pack(back1Hi, step1Hi), 127);
        PairOps.merge(PairOps.saturate(PairOps.pack(rowPredicted, colPredicted), 127), PairOps.saturate(PairOps.pack(rowUpdated, colUpdated), 127));
        prevPlaneComp0.writeInt(PairOps.merge(out0Lo, out1Lo) ^ 0x80808080);
        prevPlaneComp0.retreat(1);
        prevPlaneComp1.writeInt(PairOps.merge(out0Hi, out1Hi) ^ 0x80808080);
        prevPlaneComp1.retreat(1);

        int lastPredLo = lowerPredicted << 16 >> 16;
        int lastUpdLo = lowerUpdated << 16 >> 16;
        int lastPredHi = carryPredHi;
        int lastUpdHi = carryUpdHi;
        int lastPredicted = CodecOps.predict(lastPredLo, lastPredHi, carryPredHi);
        int lastUpdated = CodecOps.predict(lastUpdLo, lastUpdHi, carryUpdHi);
        int lastRowPredicted = CodecOps.update(carryPredHi, lastPredicted, colPredicted);
        int lastRowUpdated = CodecOps.update(carryUpdHi, lastUpdated, colUpdated);
        int word2 = pred.peekInt();
        pred.retreat(2);
        int oddLeftPredicted = lastRowPredicted;
        int oddLeftUpdated = lastRowUpdated;
        int word2Lo = word2 << 16 >> 16;
        int word2Hi = word2 >> 16;
        int step2Lo = CodecOps.predict(oddLeftPredicted, word2Lo, word1Lo);
        int step2Hi = CodecOps.predict(oddLeftUpdated, word2Hi, word1Hi);
        int back2Lo = CodecOps.update(word1Lo, step2Lo, step1Lo);
        int back2Hi = CodecOps.update(word1Hi, step2Hi, step1Hi);
        int out2Lo = PairOps.saturate(PairOps.pack(back2Lo, step2Lo), 127);
        int out2Hi = PairOps.saturate(PairOps.pack(back2Hi, step2Hi), 127);
        int lastPredCopy = lastPredicted;
        int lastUpdCopy = lastUpdated;
        int mirrorLo = word2Lo;
        int mirrorHi = word2Hi;
        int step3Lo = CodecOps.predict(lastPredCopy, mirrorLo, word2Lo);
        int step3Hi = CodecOps.predict(lastUpdCopy, mirrorHi, word2Hi);
        int back3Lo = CodecOps.update(word2Lo, step3Lo, step2Lo);
        int back3Hi = CodecOps.update(word2Hi, step3Hi, step2Hi);
        int out3Lo = PairOps.saturate(PairOps.pack(back3Lo, step3Lo), 127);
        int out3Hi = PairOps.saturate(PairOps.pack(back3Hi, step3Hi), 127);
        PairOps.merge(PairOps.saturate(PairOps.pack(lastRowPredicted, lastPredicted), 127), PairOps.saturate(PairOps.pack(lastRowUpdated, lastUpdated), 127));
        prevPlaneComp0.writeInt(PairOps.merge(out2Lo, out3Lo) ^ 0x80808080);
        prevPlaneComp0.retreat(1);
        prevPlaneComp1.writeInt(PairOps.merge(out2Hi, out3Hi) ^ 0x80808080);
        prevPlaneComp1.retreat(1);
        return tail;
    }

    public int readCoefficients() {
        Frame2 t_ash = new Frame2();
        int mode = codec.mode;
        int base = 0;
        t_ash.limit = 0;
        t_ash.lookup = codec.lookup;
        t_ash.pixels = codec.pixels;
        int byteStride0 = (width>>>level);
        int byteStride1 = width<<2;
        int byteHeight = height>>>1;

        t_ash.palette = new ByteCursor(codec.bitstream.data,codec.bitstream.getPos(),ByteCursor.SHIFT_INT);
        ByteCursor pred = new ByteCursor(codec.history.data,codec.history.getPos()+bufOffset*Integer.BYTES,ByteCursor.SHIFT_INT);
        ByteCursor pix = new ByteCursor(codec.planes.data,codec.planes.getPos()+bufOffset*Integer.BYTES,ByteCursor.SHIFT_INT);

        t_ash.count = 0;
        t_ash.offset = 0;
        t_ash.width = 0;
        t_ash.height = 0;
        t_ash.depth = 0;
        t_ash.stride = 0;
        int header = t_ash.palette.readInt();
        int quantOffset = 128 - codec.quantizer * level;
        if (128 - codec.quantizer < 0) {
        }
        int length = base + (header & 0x3ffff);
        t_ash.limit = (header >>> 24) & 255;
        t_ash.limit <<= 1;
        if (mode == 0) {
            ByteCursor tmpMask = codec.tiles[channel].mask;
            t_ash.width = t_ash.palette.readInt();
            t_ash.depth = 32;
            t_ash.stride = 0;
            CodecOps.initReader(t_ash);
            CodecOps.fillReader(t_ash);
            CodecOps.alignReader(t_ash);
            for (int y = 0; y < byteHeight; y += 4) {
                int scaledY = y >>> level;
                int maskRow = (y >>> level - 1) * byteStride0;
                int line0 = y * byteStride1;
                int line1 = line0 + byteStride1;
                int line2 = line1 + byteStride1;
                int line3 = line2 + byteStride1;
                for (int x = 0; x < byteStride1; x += 2) {
                    // A set mask byte means coded coefficients, otherwise the block is copied
                    if (tmpMask.peekByteAt(maskRow + (x >>> level + 2)) != 0) {
                        int lo0 = CodecOps.readCoefficient(t_ash);
                        pix.writeIntAt(PairOps.pack(CodecOps.readCoefficient(t_ash), lo0), line0 + x + 0);
                        int lo1 = CodecOps.readCoefficient(t_ash);
                        pix.writeIntAt(PairOps.pack(CodecOps.readCoefficient(t_ash), lo1), line0 + x + 1);
                        int lo2 = CodecOps.readCoefficient(t_ash);
                        pix.writeIntAt(PairOps.pack(CodecOps.readCoefficient(t_ash), lo2), line1 + x + 0);
                        int lo3 = CodecOps.readCoefficient(t_ash);
                        pix.writeIntAt(PairOps.pack(CodecOps.readCoefficient(t_ash), lo3), line1 + x + 1);
                        int lo4 = CodecOps.readCoefficient(t_ash);
                        pix.writeIntAt(PairOps.pack(CodecOps.readCoefficient(t_ash), lo4), line2 + x + 0);
                        int lo5 = CodecOps.readCoefficient(t_ash);
                        pix.writeIntAt(PairOps.pack(CodecOps.readCoefficient(t_ash), lo5), line2 + x + 1);
                        int lo6 = CodecOps.readCoefficient(t_ash);
                        pix.writeIntAt(PairOps.pack(CodecOps.readCoefficient(t_ash), lo6), line3 + x + 0);
                        int lo7 = CodecOps.readCoefficient(t_ash);
                        pix.writeIntAt(PairOps.pack(CodecOps.readCoefficient(t_ash), lo7), line3 + x + 1);
                    } else {
                        pix.copyIntAt(pred, line3 + x + 1);
                        pix.copyIntAt(pred, line2 + x + 1);
                        pix.copyIntAt(pred, line1 + x + 1);
                        pix.copyIntAt(pred, line0 + x + 1);
                        pix.copyIntAt(pred, line3 + x + 0);
                        pix.copyIntAt(pred, line2 + x + 0);
                        pix.copyIntAt(pred, line1 + x + 0);
                        pix.copyIntAt(pred, line0 + x + 0);
                    }
                }
            }
        }
        codec.bitstream.advance(length);
        return length;
    }
}
