/*
 * Decodes one channel tile in stages that share the codec's planes area. readCoefficients fills
 * lines of width<<2 ints from bufOffset, either with range-decoded values or by copying
 * codec.history, as a per-channel mask decides. filterRowsPair writes a four-int group per column
 * into filterState from three bands at dataOffset. transformTile, which decodeIntra now calls,
 * reads and rewrites those groups while walking one row right to left and writes two output rows
 * into the reference plane. Each transformTile call decrements the inherited row, so successive
 * calls move up the tile.
 */
package cc.sysavik;

public class TileDecoder extends TileBase {
    /**
     * Int index into codec.planes, and in readCoefficients into codec.history, where the decoded
     * lines begin; the constructor sets it and decodeRow replaces it, so later calls see whichever
     * was set last.
     */
    public int bufOffset;
    public int sideOffset;

    public TileDecoder(CodecState codec, int channel, int width, int height, int level, int dataOffset, int planeStride, ChannelBase sink) {
        super(codec, channel, width, height, level, dataOffset, planeStride, sink);
        // The shift applies after the multiplication: width 8 and height 4 give unit 64, so
        // bufOffset is dataOffset + 64.
        int unit = width * height << 1;
        bufOffset = dataOffset+unit;
    }

    public int decodeAt(int position) {return decodeRow(position);}
    public int decodeRow(int index) {
        // Overwrites bufOffset as a side effect, then returns the index just past a 2*width*height
        // area from there, for example 64 ints further for an 8x4 tile.
        bufOffset = computeOffset(index);
        return bufOffset + (width*height<<1);
    }

    /**
     * Starts at the bottom row: keeps, for each column pair, the bottom row's high values and
     * its even values (the row below them mirrored), as transformTile keeps them for the row above.
     */
    public int filterRowsPair(ByteCursor scratch) {
        // stride counts column pairs and bandWords is one band's size in ints; for width 8 and
        // height 4 they are 4 and 16.
        int stride = width>>>1;
        int bandWords = (width*height)>>>1;
        // This offset alone is in bytes, not ints: src starts width*2 bytes, which is width/2
        // ints, past the scratch position.
        ByteCursor src = new ByteCursor(scratch.data, scratch.getPos()+width*2, ByteCursor.SHIFT_INT);
        // band0 points at the last row of the first band, with rows stride ints apart; band1 and
        // band2 sit one and two band sizes further on, at the same row.
        ByteCursor band0 = new ByteCursor(codec.planes.data, codec.planes.getPos()+(dataOffset+(height-1)*stride)*Integer.BYTES, ByteCursor.SHIFT_INT);
        ByteCursor band1 = new ByteCursor(band0.data, band0.getPos()+bandWords*Integer.BYTES, ByteCursor.SHIFT_INT);
        ByteCursor band2 = new ByteCursor(band1.data, band1.getPos()+bandWords*Integer.BYTES, ByteCursor.SHIFT_INT);
        // slots starts 2*width ints into filterState and takes four ints per column, so column c
        // owns ints 2*width + 4c through 2*width + 4c + 3, the group transformTile reads back.
        ByteCursor slots = new ByteCursor(filterState.data, filterState.getPos()+(width<<1)*Integer.BYTES, ByteCursor.SHIFT_INT);
        for (int column = 0; column < stride; column++) {
            int low = src.peekIntAt(column);
            int high = band0.peekIntAt(column);
            int detail = band1.peekIntAt(column);
            int detailHigh = band2.peekIntAt(column);
            // A negative index works here because peekIntAt only adds it to the position: column -
            // stride reads the same column one row up in band1 and band2.
            int upper = band1.peekIntAt(column-stride);
            int upperHigh = band2.peekIntAt(column-stride);
            // Group layout: ints 0 and 1 combine the two detail bands, and ints 2 and 3 hold
            // evenPair results over the band0/src values, the row above and the detail values.
            slots.writeIntAt(BitMath.packHalves(detailHigh, detail), 4*column);
            slots.writeIntAt(BitMath.replaceHigh16(detailHigh, detail), 4*column+1);
            slots.writeIntAt(evenPair(BitMath.packHalves(high, low), BitMath.packHalves(upperHigh, upper), BitMath.packHalves(detailHigh, detail)), 4*column+2);
            slots.writeIntAt(evenPair(BitMath.replaceHigh16(high, low), BitMath.replaceHigh16(upperHigh, upper), BitMath.replaceHigh16(detailHigh, detail)), 4*column+3);
        }
        // Every group is written before the inherited filterRowsPair runs, and its result is
        // passed back unchanged.
        return super.filterRowsPair(scratch);
    }

    /**
     * Splits each word into its sign-extended upper half (x >> 16) and lower half (x << 16 >> 16),
     * then mixes the three upper halves and the three lower halves separately, so the two lanes
     * never affect each other.
     */
    private static int evenPair(int value, int above, int below) {
        return BitMath.packHalves(RangeDecoder.mixDown(value>>16, above>>16, below>>16), RangeDecoder.mixDown(value<<16>>16, above<<16>>16, below<<16>>16));
    }

    public int decodeIntra(ByteCursor src) {return transformTile(src);}
    /**
     * Walks the current row from its last column pair to its first, combining the three bands, the
     * filterState groups and the bufOffset lines through mixDown and mixUp, and for even width
     * writes width ints into each of reference rows 2*row and 2*row+1; the early exits return the
     * result of decodeDefault or decodeUnreferenced.
     */
    public int transformTile(ByteCursor src) {
        int tail = 0;
        int mode = codec.mode;
        int chromaMetaHeight = (width*height)>>>1;
        int tileWidth = width;
        int stride = width>>>1;
        int chromaStride = planeStride>>>1;
        // chromaTileWidth is the gap between a tile row's width ints and the reference row stride:
        // planeStride 32 with width 8 gives chromaStride 16 and chromaTileWidth 8.
        int chromaTileWidth = chromaStride-tileWidth;
        // (width<<1)+((width-2)<<1) equals 2*width + 4*(stride-1) for even width, which is the
        // group filterRowsPair wrote for the last column; for width 8 that is 16 + 12 = 28 ints.
        ByteCursor subMacroblock = new ByteCursor(filterState.data, filterState.getPos()+((width<<1)+((width-2)<<1))*Integer.BYTES, ByteCursor.SHIFT_INT);

        if (mode == level+2) {
            return decodeDefault(src);
        }

        // pred starts at the last int of line row>>>1, among the 4*width-int lines at bufOffset,
        // whose parity matches row&1: bufOffset 100, width 8 and row 3 give int 100 + 2*8*4 + 1 -
        // 2 = 163, which is byte 652.
        ByteCursor pred = new ByteCursor(codec.planes.data,codec.planes.getPos()+(bufOffset+((row>>>1)+1)*width*Integer.BYTES+(row&1)-Short.BYTES)* Integer.BYTES,ByteCursor.SHIFT_INT);
        // With a null, dataless or empty reference, the method returns decodeUnreferenced's result
        // before row or any filterState group is changed.
        if (super.reference == null || super.reference.data == null || super.reference.data.length == 0) {
            return decodeUnreferenced(src);
        }
        ByteCursor prev = new ByteCursor(super.reference.data,super.reference.getPos(),ByteCursor.SHIFT_INT);

        // On the last row the reference plane is reset to the neutral value
        if (row == height-1) {
            // Fills 2*height rows of stride*2 ints each, with rows chromaStride ints apart; width
            // 8 and height 4 give 8 rows of 8 ints.
            for (int i = 0; i < height<<1; ++i) {
                for (int k = 0; k < stride<<1; ++k) {
                    // 0x80808080 is what a word of four zero bytes becomes after the XOR with
                    // 0x80808080 that is applied to every output word below.
                    prev.writeIntAt(0x80808080, (i)*(chromaStride)+k);
                }
            }
        }

        // ss is the int offset of row-1 within a band: row 3 and stride 4 give 8, so pal1 advances
        // 12 ints, one row further, while pal2 and pal3 advance 8.
        int ss = stride*(row-1);
        ByteCursor src0 = new ByteCursor(src.data,src.getPos(),ByteCursor.SHIFT_INT);
        ByteCursor pal1 = new ByteCursor(codec.planes.data,codec.planes.getPos()+dataOffset*Integer.BYTES,ByteCursor.SHIFT_INT);
        ByteCursor pal2 = new ByteCursor(pal1.data,pal1.getPos()+chromaMetaHeight*Integer.BYTES,ByteCursor.SHIFT_INT);
        ByteCursor pal3 = new ByteCursor(pal2.data,pal2.getPos()+chromaMetaHeight*Integer.BYTES,ByteCursor.SHIFT_INT);

        // ss is negative when row is 0 and stride is positive; the bands then stay at their first
        // row, and src0 moves back stride ints (16 bytes for stride 4), so its column reads fall
        // before the given scratch position.
        if (ss<0) {
            src0.retreat(stride);
        }
        else {
            pal1.advance(ss+stride);
            pal2.advance(ss);
            pal3.advance(ss);
        }
        // The offset reduces to 2*row*chromaStride + width - 1, the last tile int of output row
        // 2*row: row 3, chromaStride 16 and width 8 give 7*16 - 8 - 1 = 103 = 6*16 + 7.
        // prevPlaneComp1 is the same column in row 2*row+1.
        ByteCursor prevPlaneComp0 = new ByteCursor(prev.data,prev.getPos()+((row*(2)+(1))*(chromaStride)-chromaTileWidth-1)*Integer.BYTES, ByteCursor.SHIFT_INT);
        ByteCursor prevPlaneComp1 = new ByteCursor(prevPlaneComp0.data,prevPlaneComp0.getPos()+chromaStride*Integer.BYTES,ByteCursor.SHIFT_INT);

        // Every offset that depends on row is already computed, so the decrement only changes what
        // the next call works on; moving it earlier would shift pred, ss and both output rows by
        // one.
        row--;
        // Inputs are loaded one column ahead of the writes: this column is read here, and each
        // loop pass writes outputs for the column loaded before it, then loads the next column to
        // the left.
        int column = stride-1;
        int srcWord = src0.peekIntAt(column);
        int pal1Word = pal1.peekIntAt(column);
        int mixed0 = BitMath.replaceHigh16(pal1Word, srcWord);
        int packed0 = BitMath.packHalves(pal1Word, srcWord);
        int pal2Word = pal2.peekIntAt(column);
        int pal3Word = pal3.peekIntAt(column);
        int mixed1 = BitMath.replaceHigh16(pal3Word, pal2Word);
        int packed1 = BitMath.packHalves(pal3Word, pal2Word);

        // Each packed word holds two signed 16-bit halves
        int slot3 = subMacroblock.peekIntAt(3);
        int slot3Hi = slot3 >> 16;
        int slot3Lo = slot3 << 16 >> 16;
        // slot3 and slot1 are read before they are overwritten just below; the new values stay in
        // filterState for a later call that reaches this group, unless filterRowsPair rewrites it
        // first.
        int slot1 = subMacroblock.peekIntAt(1);
        int slot1Hi = slot1 >> 16;
        int slot1Lo = slot1 << 16 >> 16;
        int mixed0Hi = mixed0 >> 16;
        int mixed0Lo = mixed0 << 16 >> 16;
        int mixed1Hi = mixed1 >> 16;
        int mixed1Lo = mixed1 << 16 >> 16;
        int predictedLo = RangeDecoder.mixDown(mixed0Lo, mixed1Lo, slot1Lo);
        int predictedHi = RangeDecoder.mixDown(mixed0Hi, mixed1Hi, slot1Hi);
        int updatedLo = RangeDecoder.mixUp(slot1Lo, predictedLo, slot3Lo);
        int updatedHi = RangeDecoder.mixUp(slot1Hi, predictedHi, slot3Hi);
        int upperPredicted = BitMath.packHalves(predictedHi, predictedLo);
        int upperUpdated = BitMath.packHalves(updatedHi, updatedLo);
        subMacroblock.writeIntAt(upperPredicted, 3);
        subMacroblock.writeIntAt(BitMath.packHalves(mixed1Hi, mixed1Lo), 1);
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
        int lowerPredLo = RangeDecoder.mixDown(packed0Lo, packed1Lo, slot0Lo);
        int lowerPredHi = RangeDecoder.mixDown(packed0Hi, packed1Hi, slot0Hi);
        int lowerUpdLo = RangeDecoder.mixUp(slot0Lo, lowerPredLo, slot2Lo);
        int lowerUpdHi = RangeDecoder.mixUp(slot0Hi, lowerPredHi, slot2Hi);
        int lowerPredicted = BitMath.packHalves(lowerPredHi, lowerPredLo);
        int lowerUpdated = BitMath.packHalves(lowerUpdHi, lowerUpdLo);
        subMacroblock.writeIntAt(lowerPredicted, 2);
        subMacroblock.writeIntAt(BitMath.packHalves(packed1Hi, packed1Lo), 0);
        // With SHIFT_INT, retreat(4) moves 16 bytes back, onto the previous column's four-int
        // group.
        subMacroblock.retreat(4);
        int lowerPredictedHi = lowerPredicted >> 16;
        int lowerUpdatedHi = lowerUpdated >> 16;
        int edgePredicted = RangeDecoder.mixDown(upperPredictedLo, upperPredictedHi, lowerPredictedHi);
        int edgeUpdated = RangeDecoder.mixDown(upperUpdatedLo, upperUpdatedHi, lowerUpdatedHi);
        int evenPredLo = upperPredicted << 16 >> 16;
        int evenUpdLo = upperUpdated << 16 >> 16;
        int carryPredHi = lowerPredicted >> 16;
        int carryUpdHi = lowerUpdated >> 16;
        int colPredicted = RangeDecoder.mixDown(evenPredLo, carryPredHi, upperPredictedHi);
        int colUpdated = RangeDecoder.mixDown(evenUpdLo, carryUpdHi, upperUpdatedHi);
        int rowPredicted = RangeDecoder.mixUp(upperPredictedHi, colPredicted, edgePredicted);
        int rowUpdated = RangeDecoder.mixUp(upperUpdatedHi, colUpdated, edgeUpdated);
        int predWord = pred.peekInt();
        pred.retreat(2);
        int predLo = predWord << 16 >> 16;
        int predHi = predWord >> 16;
        int rowPredictedCopy = rowPredicted;
        int rowUpdatedCopy = rowUpdated;
        // This is peeked without a retreat, so the first word0 read after it is this same word.
        int nextPredWord = pred.peekInt();
        int nextPredLo = nextPredWord << 16 >> 16;
        int nextPredHi = nextPredWord >> 16;
        int pendingLo = RangeDecoder.mixDown(rowPredictedCopy, predLo, nextPredLo);
        int pendingHi = RangeDecoder.mixDown(rowUpdatedCopy, predHi, nextPredHi);

        // The loop runs stride-1 times and each pass writes two ints to each output cursor; with
        // the two writes after it, each cursor gets 2*stride ints, which is width for even width,
        // filled right to left.
        while (column > 0) {
            column--;
            int leftPredicted = rowPredicted;
            int leftUpdated = rowUpdated;
            int word0 = pred.peekInt();
            pred.retreat(2);
            int word0Lo = word0 << 16 >> 16;
            int word0Hi = word0 >> 16;
            int step0Lo = RangeDecoder.mixDown(leftPredicted, word0Lo, predLo);
            int step0Hi = RangeDecoder.mixDown(leftUpdated, word0Hi, predHi);
            int back0Lo = RangeDecoder.mixUp(predLo, step0Lo, pendingLo);
            int back0Hi = RangeDecoder.mixUp(predHi, step0Hi, pendingHi);
            int out0Lo = BitMath.clampPair(BitMath.packHalves(back0Lo, step0Lo), 127);
            int out0Hi = BitMath.clampPair(BitMath.packHalves(back0Hi, step0Hi), 127);
            int word1 = pred.peekInt();
            pred.retreat(2);
            int colPredCopy = colPredicted;
            int colUpdCopy = colUpdated;
            int word1Lo = word1 << 16 >> 16;
            int word1Hi = word1 >> 16;
            int step1Lo = RangeDecoder.mixDown(colPredCopy, word1Lo, word0Lo);
            int step1Hi = RangeDecoder.mixDown(colUpdCopy, word1Hi, word0Hi);
            int back1Lo = RangeDecoder.mixUp(word0Lo, step1Lo, step0Lo);
            int back1Hi = RangeDecoder.mixUp(word0Hi, step1Hi, step0Hi);
            int out1Lo = BitMath.clampPair(BitMath.packHalves(back1Lo, step1Lo), 127);
            int out1Hi = BitMath.clampPair(BitMath.packHalves(back1Hi, step1Hi), 127);
            BitMath.interleaveBytes(BitMath.clampPair(BitMath.packHalves(rowPredicted, colPredicted), 127), BitMath.clampPair(BitMath.packHalves(rowUpdated, colUpdated), 127));
            // XOR with 0x80808080 flips the top bit of all four bytes, so a byte 0x00 becomes 0x80
            // and 0xFF becomes 0x7F.
            prevPlaneComp0.writeInt(BitMath.interleaveBytes(out0Lo, out1Lo) ^ 0x80808080);
            prevPlaneComp0.retreat(1);
            prevPlaneComp1.writeInt(BitMath.interleaveBytes(out0Hi, out1Hi) ^ 0x80808080);
            prevPlaneComp1.retreat(1);

            // column was decremented at the top of the pass, so these reads fetch the next column
            // to the left, which the rest of this pass and the following pass use.
            int nextSrcWord = src0.peekIntAt(column);
            int nextPal1Word = pal1.peekIntAt(column);
            int nextMixed0 = BitMath.replaceHigh16(nextPal1Word, nextSrcWord);
            int nextPacked0 = BitMath.packHalves(nextPal1Word, nextSrcWord);
            int nextPal2Word = pal2.peekIntAt(column);
            int nextPal3Word = pal3.peekIntAt(column);
            int nextMixed1 = BitMath.replaceHigh16(nextPal3Word, nextPal2Word);
            int nextPacked1 = BitMath.packHalves(nextPal3Word, nextPal2Word);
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
            int nextPredictedLo = RangeDecoder.mixDown(nextMixed0Lo, nextMixed1Lo, nextSlot1Lo);
            int nextPredictedHi = RangeDecoder.mixDown(nextMixed0Hi, nextMixed1Hi, nextSlot1Hi);
            int nextUpdatedLo = RangeDecoder.mixUp(nextSlot1Lo, nextPredictedLo, nextSlot3Lo);
            int nextUpdatedHi = RangeDecoder.mixUp(nextSlot1Hi, nextPredictedHi, nextSlot3Hi);
            int nextUpperPredicted = BitMath.packHalves(nextPredictedHi, nextPredictedLo);
            int nextUpperUpdated = BitMath.packHalves(nextUpdatedHi, nextUpdatedLo);
            subMacroblock.writeIntAt(nextUpperPredicted, 3);
            subMacroblock.writeIntAt(BitMath.packHalves(nextMixed1Hi, nextMixed1Lo), 1);
            int lowerPredLoNow = lowerPredicted << 16 >> 16;
            int lowerUpdLoNow = lowerUpdated << 16 >> 16;
            int nextUpperPredHi = nextUpperPredicted >> 16;
            int nextUpperUpdHi = nextUpperUpdated >> 16;
            // The odd outputs mix the lower half of the previous column's lower word, the upper
            // half of this column's upper word, and the upper half of that previous lower word.
            int oddPredicted = RangeDecoder.mixDown(lowerPredLoNow, nextUpperPredHi, carryPredHi);
            int oddUpdated = RangeDecoder.mixDown(lowerUpdLoNow, nextUpperUpdHi, carryUpdHi);
            int oddRowPredicted = RangeDecoder.mixUp(carryPredHi, oddPredicted, colPredicted);
            int oddRowUpdated = RangeDecoder.mixUp(carryUpdHi, oddUpdated, colUpdated);
            int oddLeftPredicted = oddRowPredicted;
            int oddLeftUpdated = oddRowUpdated;
            int word2 = pred.peekInt();
            pred.retreat(2);
            int word2Lo = word2 << 16 >> 16;
            int word2Hi = word2 >> 16;
            int step2Lo = RangeDecoder.mixDown(oddLeftPredicted, word2Lo, word1Lo);
            int step2Hi = RangeDecoder.mixDown(oddLeftUpdated, word2Hi, word1Hi);
            int back2Lo = RangeDecoder.mixUp(word1Lo, step2Lo, step1Lo);
            int back2Hi = RangeDecoder.mixUp(word1Hi, step2Hi, step1Hi);
            int out2Lo = BitMath.clampPair(BitMath.packHalves(back2Lo, step2Lo), 127);
            int out2Hi = BitMath.clampPair(BitMath.packHalves(back2Hi, step2Hi), 127);
            int word3 = pred.peekInt();
            pred.retreat(2);
            int oddPredCopy = oddPredicted;
            int oddUpdCopy = oddUpdated;
            // word3 becomes predLo/predHi and pendingLo/pendingHi take this pass's last step, so
            // the next pass, or the tail after the loop, continues the pred chain from here.
            predLo = word3 << 16 >> 16;
            predHi = word3 >> 16;
            pendingLo = RangeDecoder.mixDown(oddPredCopy, predLo, word2Lo);
            pendingHi = RangeDecoder.mixDown(oddUpdCopy, predHi, word2Hi);
            int back3Lo = RangeDecoder.mixUp(word2Lo, pendingLo, step2Lo);
            int back3Hi = RangeDecoder.mixUp(word2Hi, pendingHi, step2Hi);
            int out3Lo = BitMath.clampPair(BitMath.packHalves(back3Lo, pendingLo), 127);
            int out3Hi = BitMath.clampPair(BitMath.packHalves(back3Hi, pendingHi), 127);
            BitMath.interleaveBytes(BitMath.clampPair(BitMath.packHalves(oddRowPredicted, oddPredicted), 127), BitMath.clampPair(BitMath.packHalves(oddRowUpdated, oddUpdated), 127));
            prevPlaneComp0.writeInt(BitMath.interleaveBytes(out2Lo, out3Lo) ^ 0x80808080);
            prevPlaneComp0.retreat(1);
            prevPlaneComp1.writeInt(BitMath.interleaveBytes(out2Hi, out3Hi) ^ 0x80808080);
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
            int nextLowerPredLo = RangeDecoder.mixDown(nextPacked0Lo, nextPacked1Lo, nextSlot0Lo);
            int nextLowerPredHi = RangeDecoder.mixDown(nextPacked0Hi, nextPacked1Hi, nextSlot0Hi);
            int nextLowerUpdLo = RangeDecoder.mixUp(nextSlot0Lo, nextLowerPredLo, nextSlot2Lo);
            int nextLowerUpdHi = RangeDecoder.mixUp(nextSlot0Hi, nextLowerPredHi, nextSlot2Hi);
            lowerPredicted = BitMath.packHalves(nextLowerPredHi, nextLowerPredLo);
            lowerUpdated = BitMath.packHalves(nextLowerUpdHi, nextLowerUpdLo);
            subMacroblock.writeIntAt(lowerPredicted, 2);
            subMacroblock.writeIntAt(BitMath.packHalves(nextPacked1Hi, nextPacked1Lo), 0);
            subMacroblock.retreat(4);
            int nextUpperPredLo = nextUpperPredicted << 16 >> 16;
            int nextUpperUpdLo = nextUpperUpdated << 16 >> 16;
            carryPredHi = lowerPredicted >> 16;
            carryUpdHi = lowerUpdated >> 16;
            colPredicted = RangeDecoder.mixDown(nextUpperPredLo, carryPredHi, nextUpperPredHi);
            colUpdated = RangeDecoder.mixDown(nextUpperUpdLo, carryUpdHi, nextUpperUpdHi);
            rowPredicted = RangeDecoder.mixUp(nextUpperPredHi, colPredicted, oddPredicted);
            rowUpdated = RangeDecoder.mixUp(nextUpperUpdHi, colUpdated, oddUpdated);
        }

        // The tail writes the final two ints per cursor, for column 0, as the loop body would, but
        // without loading another column.
        int leftPredicted = rowPredicted;
        int leftUpdated = rowUpdated;
        int word0 = pred.peekInt();
        pred.retreat(2);
        int word0Lo = word0 << 16 >> 16;
        int word0Hi = word0 >> 16;
        int step0Lo = RangeDecoder.mixDown(leftPredicted, word0Lo, predLo);
        int step0Hi = RangeDecoder.mixDown(leftUpdated, word0Hi, predHi);
        int back0Lo = RangeDecoder.mixUp(predLo, step0Lo, pendingLo);
        int back0Hi = RangeDecoder.mixUp(predHi, step0Hi, pendingHi);
        int out0Lo = BitMath.clampPair(BitMath.packHalves(back0Lo, step0Lo), 127);
        int out0Hi = BitMath.clampPair(BitMath.packHalves(back0Hi, step0Hi), 127);
        int word1 = pred.peekInt();
        pred.retreat(2);
        int colPredCopy = colPredicted;
        int colUpdCopy = colUpdated;
        int word1Lo = word1 << 16 >> 16;
        int word1Hi = word1 >> 16;
        int step1Lo = RangeDecoder.mixDown(colPredCopy, word1Lo, word0Lo);
        int step1Hi = RangeDecoder.mixDown(colUpdCopy, word1Hi, word0Hi);
        int back1Lo = RangeDecoder.mixUp(word0Lo, step1Lo, step0Lo);
        int back1Hi = RangeDecoder.mixUp(word0Hi, step1Hi, step0Hi);
        int out1Lo = BitMath.clampPair(BitMath.packHalves(back1Lo, step1Lo), 127);
        int out1Hi = BitMath.clampPair(BitMath.packHalves(back1Hi, step1Hi), 127);
        BitMath.interleaveBytes(BitMath.clampPair(BitMath.packHalves(rowPredicted, colPredicted), 127), BitMath.clampPair(BitMath.packHalves(rowUpdated, colUpdated), 127));
        prevPlaneComp0.writeInt(BitMath.interleaveBytes(out0Lo, out1Lo) ^ 0x80808080);
        prevPlaneComp0.retreat(1);
        prevPlaneComp1.writeInt(BitMath.interleaveBytes(out0Hi, out1Hi) ^ 0x80808080);
        prevPlaneComp1.retreat(1);

        int lastPredLo = lowerPredicted << 16 >> 16;
        int lastUpdLo = lowerUpdated << 16 >> 16;
        int lastPredHi = carryPredHi;
        int lastUpdHi = carryUpdHi;
        // At the left edge there is no next column, so where the loop used the next column's upper
        // half, the carried lower-word half is passed twice.
        int lastPredicted = RangeDecoder.mixDown(lastPredLo, lastPredHi, carryPredHi);
        int lastUpdated = RangeDecoder.mixDown(lastUpdLo, lastUpdHi, carryUpdHi);
        int lastRowPredicted = RangeDecoder.mixUp(carryPredHi, lastPredicted, colPredicted);
        int lastRowUpdated = RangeDecoder.mixUp(carryUpdHi, lastUpdated, colUpdated);
        int word2 = pred.peekInt();
        pred.retreat(2);
        int oddLeftPredicted = lastRowPredicted;
        int oddLeftUpdated = lastRowUpdated;
        int word2Lo = word2 << 16 >> 16;
        int word2Hi = word2 >> 16;
        int step2Lo = RangeDecoder.mixDown(oddLeftPredicted, word2Lo, word1Lo);
        int step2Hi = RangeDecoder.mixDown(oddLeftUpdated, word2Hi, word1Hi);
        int back2Lo = RangeDecoder.mixUp(word1Lo, step2Lo, step1Lo);
        int back2Hi = RangeDecoder.mixUp(word1Hi, step2Hi, step1Hi);
        int out2Lo = BitMath.clampPair(BitMath.packHalves(back2Lo, step2Lo), 127);
        int out2Hi = BitMath.clampPair(BitMath.packHalves(back2Hi, step2Hi), 127);
        int lastPredCopy = lastPredicted;
        int lastUpdCopy = lastUpdated;
        // In the same way no word3 is read: word2 stands in for it, so its halves go to mixDown
        // twice.
        int mirrorLo = word2Lo;
        int mirrorHi = word2Hi;
        int step3Lo = RangeDecoder.mixDown(lastPredCopy, mirrorLo, word2Lo);
        int step3Hi = RangeDecoder.mixDown(lastUpdCopy, mirrorHi, word2Hi);
        int back3Lo = RangeDecoder.mixUp(word2Lo, step3Lo, step2Lo);
        int back3Hi = RangeDecoder.mixUp(word2Hi, step3Hi, step2Hi);
        int out3Lo = BitMath.clampPair(BitMath.packHalves(back3Lo, step3Lo), 127);
        int out3Hi = BitMath.clampPair(BitMath.packHalves(back3Hi, step3Hi), 127);
        BitMath.interleaveBytes(BitMath.clampPair(BitMath.packHalves(lastRowPredicted, lastPredicted), 127), BitMath.clampPair(BitMath.packHalves(lastRowUpdated, lastUpdated), 127));
        prevPlaneComp0.writeInt(BitMath.interleaveBytes(out2Lo, out3Lo) ^ 0x80808080);
        prevPlaneComp0.retreat(1);
        prevPlaneComp1.writeInt(BitMath.interleaveBytes(out2Hi, out3Hi) ^ 0x80808080);
        prevPlaneComp1.retreat(1);
        // tail is never changed, so a transform that runs to the end returns 0.
        return tail;
    }

    /**
     * Reads one coded block for this tile from codec.bitstream: a header int gives the block
     * length and a limit, and when codec.mode is 0 a second int and the range decoder fill the
     * lines at bufOffset; in every mode the bitstream then moves by the length taken from the
     * header.
     */
    public int readCoefficients() {
        Frame2 frame = new Frame2();
        int mode = codec.mode;
        int base = 0;
        frame.limit = 0;
        frame.lookup = codec.lookup;
        frame.pixels = codec.pixels;
        int byteStride0 = (width>>>level);
        int byteStride1 = width<<2;
        int byteHeight = height>>>1;

        // frame.palette is a separate cursor over the bitstream array, so its readInt calls move
        // only frame.palette; codec.bitstream moves once, at the end.
        frame.palette = new ByteCursor(codec.bitstream.data,codec.bitstream.getPos(),ByteCursor.SHIFT_INT);
        ByteCursor pred = new ByteCursor(codec.history.data,codec.history.getPos()+bufOffset*Integer.BYTES,ByteCursor.SHIFT_INT);
        // pred and pix both start bufOffset ints into their arrays, so one index refers to the
        // matching int in codec.history and in codec.planes.
        ByteCursor pix = new ByteCursor(codec.planes.data,codec.planes.getPos()+bufOffset*Integer.BYTES,ByteCursor.SHIFT_INT);

        frame.count = 0;
        frame.offset = 0;
        frame.width = 0;
        frame.height = 0;
        frame.depth = 0;
        frame.stride = 0;
        int header = frame.palette.readInt();
        int quantOffset = 128 - codec.quantizer * level;
        if (128 - codec.quantizer < 0) {
        }
        // The low 18 bits give the length and the top byte, doubled, gives the limit, while bits
        // 18 to 23 are ignored: header 0x05001234 gives length 0x1234 = 4660 and limit 5 << 1 =
        // 10.
        int length = base + (header & 0x3ffff);
        frame.limit = (header >>> 24) & 255;
        frame.limit <<= 1;
        if (mode == 0) {
            ByteCursor tmpMask = codec.tiles[channel].mask;
            frame.width = frame.palette.readInt();
            frame.depth = 32;
            frame.stride = 0;
            RangeDecoder.normalizeRange(frame);
            RangeDecoder.loadProbability(frame);
            RangeDecoder.readLongMatch(frame);
            // Each y step covers four lines of width<<2 ints, so line0 to line3 are lines y to
            // y+3, and x walks each line two ints at a time.
            for (int y = 0; y < byteHeight; y += 4) {
                int scaledY = y >>> level;
                // The shift applies after the subtraction, so this is y >>> (level-1), and the
                // mask test below shifts x by level+2: level 2, width 16, y 8 and x 20 give mask
                // index (8>>>1)*4 + (20>>>4) = 17.
                int maskRow = (y >>> level - 1) * byteStride0;
                int line0 = y * byteStride1;
                int line1 = line0 + byteStride1;
                int line2 = line1 + byteStride1;
                int line3 = line2 + byteStride1;
                // A mask index at or past the mask's end makes peekByteAt return 0, so that block
                // takes the copy branch.
                for (int x = 0; x < byteStride1; x += 2) {
                    // A set mask byte means coded coefficients, otherwise the block is copied
                    if (tmpMask.peekByteAt(maskRow + (x >>> level + 2)) != 0) {
                        // The low value is decoded into a local first, because written inline,
                        // Java's left-to-right argument order would decode the high value first;
                        // each 2x4 block takes 16 decodeBit calls, two per int.
                        int lo0 = RangeDecoder.decodeBit(frame);
                        pix.writeIntAt(BitMath.packHalves(RangeDecoder.decodeBit(frame), lo0), line0 + x + 0);
                        int lo1 = RangeDecoder.decodeBit(frame);
                        pix.writeIntAt(BitMath.packHalves(RangeDecoder.decodeBit(frame), lo1), line0 + x + 1);
                        int lo2 = RangeDecoder.decodeBit(frame);
                        pix.writeIntAt(BitMath.packHalves(RangeDecoder.decodeBit(frame), lo2), line1 + x + 0);
                        int lo3 = RangeDecoder.decodeBit(frame);
                        pix.writeIntAt(BitMath.packHalves(RangeDecoder.decodeBit(frame), lo3), line1 + x + 1);
                        int lo4 = RangeDecoder.decodeBit(frame);
                        pix.writeIntAt(BitMath.packHalves(RangeDecoder.decodeBit(frame), lo4), line2 + x + 0);
                        int lo5 = RangeDecoder.decodeBit(frame);
                        pix.writeIntAt(BitMath.packHalves(RangeDecoder.decodeBit(frame), lo5), line2 + x + 1);
                        int lo6 = RangeDecoder.decodeBit(frame);
                        pix.writeIntAt(BitMath.packHalves(RangeDecoder.decodeBit(frame), lo6), line3 + x + 0);
                        int lo7 = RangeDecoder.decodeBit(frame);
                        pix.writeIntAt(BitMath.packHalves(RangeDecoder.decodeBit(frame), lo7), line3 + x + 1);
                    } else {
                        // Copies the same eight ints from codec.history into codec.planes, with no
                        // range-decoder calls, so no bits are taken for this block.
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
        // advance scales length by codec.bitstream's own shift, so the step in bytes depends on
        // how that cursor was built.
        codec.bitstream.advance(length);
        return length;
    }
}
