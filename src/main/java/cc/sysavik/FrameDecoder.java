/*
 * Rebuilds one channel plane. readIndexPlane reads a 4-bit flag per position into the tile mask
 * and a signed value per position into the region at endOffset; decodePlane reads that mask and
 * fills three bands of width*height shorts at dataOffset, decoding flagged positions and copying
 * the others from codec.history. estimateCost walks the rows bottom-up: filterRowsPair primes
 * per-column state in filterState, and each filterRow call combines band rows and endOffset rows
 * into two output rows of 2*width samples. Those rows stay in filterState and go to sink when the
 * mode allows, or in mode 2 go as bytes into reference.
 */
package cc.sysavik;

/**
 * Decodes the coefficients of one channel plane and rebuilds its rows
 * with inverse lifting filters.
 */
public class FrameDecoder extends ChannelBase {
    /**
     * Start of the width*height shorts that readIndexPlane writes and estimateCost reads as
     * scratch rows; like dataOffset it is multiplied by 4 to get a byte position, and
     * allocateBuffers is the only method here that sets it.
     */
    public int endOffset;

    public FrameDecoder(CodecState codec, int sink, int width, int height, int col, int row, int rowSecond, ChannelBase parent) {
        super(codec, sink, width, height, col, row, rowSecond, parent);
    }

    /**
     * Called by estimateCost() to start at the bottom row: fills the values
     * kept in filterState from the last two rows, then filters the next row.
     */
    public int filterRowsPair(ByteCursor scratch) {
        int delta = 0;
        int bytes = width * height;
        // dst starts at int 4*width-2 of filterState, the pair kept for the last column; writing
        // two ints and stepping back two per column fills ints 2*width to 4*width-1, the layout
        // filterRowGeneric reads.
        ByteCursor dst = new ByteCursor(filterState.data, filterState.getPos() + ((width * 2) + ((width - 1) * 2)) * 4, 2);
        // Sets the shared row counter that each filterRow call then decrements; height must be at
        // least 2, as rows height-1 and height-2 are read.
        row = height - 1;
        int offset = row * width;
        // Bands lie width*height shorts apart after dataOffset: these cursors cover scratch and
        // band 0 at row height-1, and bands 1 and 2 at rows height-1 (aboveData, posAbove) and
        // height-2 (above, posBottom).
        ByteCursor src = new ByteCursor(scratch.data, scratch.getPos() + width * 2, 1);
        ByteCursor pos = new ByteCursor(codec.planes.data, codec.planes.getPos() + (dataOffset * 4) + (offset * 2), 1);
        ByteCursor upper = new ByteCursor(pos.data, pos.getPos() + bytes * 2, 1);
        ByteCursor neg = new ByteCursor(upper.data, upper.getPos() + bytes * 2, 1);
        ByteCursor below = new ByteCursor(src.data, src.getPos(), 1);
        ByteCursor aboveData = new ByteCursor(upper.data, upper.getPos(), 1);
        ByteCursor above = new ByteCursor(aboveData.data, aboveData.getPos() - width * 2, 1);
        ByteCursor currentData = new ByteCursor(pos.data, pos.getPos(), 1);
        ByteCursor posAbove = new ByteCursor(neg.data, neg.getPos(), 1);
        ByteCursor posBottom = new ByteCursor(posAbove.data, posAbove.getPos() - width * 2, 1);

        for (int idx = width - 1; idx >= 0; idx--) {
            int aboveSrc = above.peekShortAt(idx);
            int abovePair = BitMath.packHalves(posBottom.peekShortAt(idx), aboveSrc);

            int belowSrc = below.peekShortAt(idx);
            int currentPair = BitMath.packHalves(currentData.peekShortAt(idx), belowSrc);

            int upperSrc = aboveData.peekShortAt(idx);
            int upperPair = BitMath.packHalves(posAbove.peekShortAt(idx), upperSrc);

            int abovePairHi = abovePair >> 16;
            int currentPairHi = currentPair >> 16;
            int upperPairHi = upperPair >> 16;

            int abovePairLo = abovePair << 16 >> 16;
            int currentPairLo = currentPair << 16 >> 16;
            int upperPairLo = upperPair << 16 >> 16;

            // Per half: the current value minus the rounded quarter of the band 1/2 values of rows
            // height-1 and height-2, e.g. mixDown(10, 3, 5) = 10 - ((3+5+2)>>>2) = 8.
            int lowLo = RangeDecoder.mixDown(currentPairLo, upperPairLo, abovePairLo);
            int lowHi = RangeDecoder.mixDown(currentPairHi, upperPairHi, abovePairHi);

            // Index 0 keeps the band values of row height-1 and index 1 the combined value. The
            // first filterRowGeneric call recomputes that same value as its low row and also finds
            // it kept, so its high row uses it on both sides, mirroring the bottom edge.
            dst.writeIntAt(BitMath.packHalves(upperPairHi, upperPairLo), 0);
            dst.writeIntAt(BitMath.packHalves(lowHi, lowLo), 1);
            dst.retreat(2);
        }
        // scratch still points at row height-2; filterRowGeneric moves its own copy forward one
        // row.
        filterRow(scratch);
        return delta;
    }

    /**
     * Filters one row; filterRowGeneric() picks the routine for the decoder mode.
     */
    public int filterRow(ByteCursor scratch) {
        return filterRowGeneric(scratch);
    }

    /**
     * Rebuilds two output rows from the current row, the row below it and the
     * values kept in filterState by the previous call, then passes the rows on.
     */
    public int filterRowGeneric(ByteCursor scratch) {
        int result = 0;
        int mode = codec.mode;
        int count = width * height;
        ByteCursor dst = new ByteCursor(filterState.data, filterState.getPos() + ((width * 2) + ((width - 1) * 2)) * 4, 2);
        // Mode 2 goes to filterRowsChroma, which also decrements row and uses the same filterState
        // layout.
        if (mode == 2) {
            return filterRowsChroma(scratch);
        }
        // For row r > 0, src and band 0 move to row r and bands 1 and 2 to row r-1. offset is
        // negative only for row 0: src then steps back to scratch row 0 (estimateCost advanced it
        // beforehand) and bands 1 and 2 stay at row 0.
        int offset = width * (row - 1);
        ByteCursor src = new ByteCursor(scratch.data, scratch.getPos(), 1);
        ByteCursor leftData = new ByteCursor(codec.planes.data, codec.planes.getPos() + (dataOffset * 4), 1);
        ByteCursor upper = new ByteCursor(leftData.data, leftData.getPos() + count * 2, 1);
        ByteCursor above = new ByteCursor(upper.data, upper.getPos() + count * 2, 1);
        if (offset < 0) {
            src.retreat(width);
        } else {
            src.advance(width);
            leftData.advance(offset + width);
            upper.advance(offset);
            above.advance(offset);
        }
        row--;
        // Output rows in filterState: posLeft starts at int width-1 and posRight at int 2*width-1,
        // each moving back one int per column, so row 0 takes ints 0 to width-1 and row 1 ints
        // width to 2*width-1.
        ByteCursor posLeft = new ByteCursor(filterState.data, filterState.getPos() + (width - 1) * 4, 2);
        ByteCursor posRight = new ByteCursor(posLeft.data, posLeft.getPos() + width * 4, 2);

        // vertical step for the last column
        int col = width - 1;
        int edgeSrc = src.peekShortAt(col);
        int edgeCur = BitMath.packHalves(leftData.peekShortAt(col), edgeSrc);
        int edgeUpper = upper.peekShortAt(col);
        int edgeBelow = BitMath.packHalves(above.peekShortAt(col), edgeUpper);
        int edgeKeptLow = dst.peekIntAt(1);
        int edgeKeptLowHi = edgeKeptLow >> 16;
        int edgeKeptLowLo = edgeKeptLow << 16 >> 16;
        int edgeKeptBelow = dst.peekIntAt(0);
        int edgeKeptBelowHi = edgeKeptBelow >> 16;
        int edgeKeptBelowLo = edgeKeptBelow << 16 >> 16;
        int edgeCurHi = edgeCur >> 16;
        int edgeCurLo = edgeCur << 16 >> 16;
        int edgeBelowHi = edgeBelow >> 16;
        int edgeBelowLo = edgeBelow << 16 >> 16;
        // low is the band 0/scratch value of row r minus (A + B + 2)>>>2, A being bands 1/2 at row
        // r-1 and B those kept at row r; high is B plus half the sum of this low and the low kept
        // from row r+1, e.g. mixUp(8, 4, 6) = 8 + ((4+6)>>1) = 13.
        int edgeLowLo = RangeDecoder.mixDown(edgeCurLo, edgeBelowLo, edgeKeptBelowLo);
        int edgeLowHi = RangeDecoder.mixDown(edgeCurHi, edgeBelowHi, edgeKeptBelowHi);
        int edgeHighLo = RangeDecoder.mixUp(edgeKeptBelowLo, edgeLowLo, edgeKeptLowLo);
        int edgeHighHi = RangeDecoder.mixUp(edgeKeptBelowHi, edgeLowHi, edgeKeptLowHi);
        int low = BitMath.packHalves(edgeLowHi, edgeLowLo);
        int high = BitMath.packHalves(edgeHighHi, edgeHighLo);
        // Keeps band row r-1 and this low for the column; the call for row r-1 reads them as its B
        // and its row r+1 low.
        dst.writeIntAt(BitMath.packHalves(edgeBelowHi, edgeBelowLo), 0);
        dst.writeIntAt(low, 1);
        dst.retreat(2);
        // In the horizontal steps the low half of each value is taken as the even sample and the
        // high half as the odd sample of its column.
        int lowHi = low >> 16;
        int highHi = high >> 16;
        int lowLo = low << 16 >> 16;
        int highLo = high << 16 >> 16;

        // vertical step for the column before it
        col--;
        // Column width-2 is read without a check, so width must be at least 2.
        int innerSrc = src.peekShortAt(col);
        int innerCur = BitMath.packHalves(leftData.peekShortAt(col), innerSrc);
        int innerUpper = upper.peekShortAt(col);
        int innerBelow = BitMath.packHalves(above.peekShortAt(col), innerUpper);
        int innerKeptLow = dst.peekIntAt(1);
        int innerKeptLowHi = innerKeptLow >> 16;
        int innerKeptLowLo = innerKeptLow << 16 >> 16;
        int innerKeptBelow = dst.peekIntAt(0);
        int innerKeptBelowHi = innerKeptBelow >> 16;
        int innerKeptBelowLo = innerKeptBelow << 16 >> 16;
        int innerCurHi = innerCur >> 16;
        int innerCurLo = innerCur << 16 >> 16;
        int innerBelowHi = innerBelow >> 16;
        int innerBelowLo = innerBelow << 16 >> 16;
        int innerLowLo = RangeDecoder.mixDown(innerCurLo, innerBelowLo, innerKeptBelowLo);
        int innerLowHi = RangeDecoder.mixDown(innerCurHi, innerBelowHi, innerKeptBelowHi);
        int innerHighLo = RangeDecoder.mixUp(innerKeptBelowLo, innerLowLo, innerKeptLowLo);
        int innerHighHi = RangeDecoder.mixUp(innerKeptBelowHi, innerLowHi, innerKeptLowHi);
        int nextLow = BitMath.packHalves(innerLowHi, innerLowLo);
        int nextHigh = BitMath.packHalves(innerHighHi, innerHighLo);
        dst.writeIntAt(BitMath.packHalves(innerBelowHi, innerBelowLo), 0);
        dst.writeIntAt(nextLow, 1);
        dst.retreat(2);
        int nextLowHi = nextLow >> 16;
        int nextHighHi = nextHigh >> 16;
        // lowCarry/highCarry equal the even sample of the last column, computed exactly as the
        // loop computes it; used as that column's right neighbour, its odd sample becomes high
        // half plus even, a mirror at the right edge.
        int lowCarry = RangeDecoder.mixDown(lowLo, lowHi, nextLowHi);
        int highCarry = RangeDecoder.mixDown(highLo, highHi, nextHighHi);

        // horizontal step for the previous column, vertical step for the next one
        while (col > 0) {
            col--;
            int lowHalf = low << 16 >> 16;
            int highHalf = high << 16 >> 16;
            int nextLowTop = nextLow >> 16;
            int nextHighTop = nextHigh >> 16;
            // even = low half - ((own odd + left odd + 2)>>>2); odd = high half + ((even + right
            // even)>>1).
            int lowEven = RangeDecoder.mixDown(lowHalf, nextLowTop, lowHi);
            int highEven = RangeDecoder.mixDown(highHalf, nextHighTop, highHi);
            int lowOdd = RangeDecoder.mixUp(lowHi, lowEven, lowCarry);
            int highOdd = RangeDecoder.mixUp(highHi, highEven, highCarry);
            int lowOut = BitMath.packHalves(lowOdd, lowEven);
            int highOut = BitMath.packHalves(highOdd, highEven);
            // Output ints hold the odd sample in the top 16 bits and the even sample in the bottom
            // 16.
            posLeft.writeInt(lowOut);
            posRight.writeInt(highOut);
            posLeft.retreat(1);
            posRight.retreat(1);
            low = nextLow;
            high = nextHigh;
            int colSrc = src.peekShortAt(col);
            int colCur = BitMath.packHalves(leftData.peekShortAt(col), colSrc);
            int colUpper = upper.peekShortAt(col);
            int colBelow = BitMath.packHalves(above.peekShortAt(col), colUpper);
            int colKeptLow = dst.peekIntAt(1);
            int colKeptLowHi = colKeptLow >> 16;
            int colKeptLowLo = colKeptLow << 16 >> 16;
            int colKeptBelow = dst.peekIntAt(0);
            int colKeptBelowHi = colKeptBelow >> 16;
            int colKeptBelowLo = colKeptBelow << 16 >> 16;
            int colCurHi = colCur >> 16;
            int colCurLo = colCur << 16 >> 16;
            int colBelowHi = colBelow >> 16;
            int colBelowLo = colBelow << 16 >> 16;
            int colLowLo = RangeDecoder.mixDown(colCurLo, colBelowLo, colKeptBelowLo);
            int colLowHi = RangeDecoder.mixDown(colCurHi, colBelowHi, colKeptBelowHi);
            int colHighLo = RangeDecoder.mixUp(colKeptBelowLo, colLowLo, colKeptLowLo);
            int colHighHi = RangeDecoder.mixUp(colKeptBelowHi, colLowHi, colKeptLowHi);
            nextLow = BitMath.packHalves(colLowHi, colLowLo);
            nextHigh = BitMath.packHalves(colHighHi, colHighLo);
            dst.writeIntAt(nextLow, 1);
            dst.writeIntAt(BitMath.packHalves(colBelowHi, colBelowLo), 0);
            dst.retreat(2);
            // Slides the window one column left: this even becomes the right neighbour's even, and
            // the odd of the column now in low becomes the current odd.
            lowCarry = lowEven;
            highCarry = highEven;
            lowHi = nextLowTop;
            highHi = nextHighTop;
        }
        // Horizontal step for column 1, whose left neighbour, column 0, already sits in
        // nextLow/nextHigh.
        int lowHalf = low << 16 >> 16;
        int highHalf = high << 16 >> 16;
        int nextLowTop = nextLow >> 16;
        int nextHighTop = nextHigh >> 16;
        int lowEven = RangeDecoder.mixDown(lowHalf, nextLowTop, lowHi);
        int highEven = RangeDecoder.mixDown(highHalf, nextHighTop, highHi);
        int lowOdd = RangeDecoder.mixUp(lowHi, lowEven, lowCarry);
        int highOdd = RangeDecoder.mixUp(highHi, highEven, highCarry);
        int lowOut = BitMath.packHalves(lowOdd, lowEven);
        int highOut = BitMath.packHalves(highOdd, highEven);
        posLeft.writeInt(lowOut);
        posRight.writeInt(highOut);
        posLeft.retreat(1);
        posRight.retreat(1);
        // first column mirrors its neighbour
        int lastLowHalf = nextLow << 16 >> 16;
        int lastHighHalf = nextHigh << 16 >> 16;
        // Column 0 has no left neighbour, so its own odd sample is used twice; its odd sample uses
        // column 1's even.
        int lastLowEven = RangeDecoder.mixDown(lastLowHalf, nextLowTop, nextLowTop);
        int lastHighEven = RangeDecoder.mixDown(lastHighHalf, nextHighTop, nextHighTop);
        int lastLowOdd = RangeDecoder.mixUp(nextLowTop, lastLowEven, lowEven);
        int lastHighOdd = RangeDecoder.mixUp(nextHighTop, lastHighEven, highEven);
        int lastLowOut = BitMath.packHalves(lastLowOdd, lastLowEven);
        int lastHighOut = BitMath.packHalves(lastHighOdd, lastHighEven);
        posLeft.writeInt(lastLowOut);
        posRight.writeInt(lastHighOut);
        posLeft.retreat(1);
        posRight.retreat(1);
        // Equivalent to decodePlane's test mode == 0 || mode >= level + 2, so rows reach sink only
        // when the bands were decoded under the same mode and level.
        if ((mode == 0) || (level + 1 < mode)) {
            if (sink != null) {
                // row is already decremented, so height-2 marks the first call after
                // filterRowsPair, which uses addCursor; the cursor width*4 bytes past filterState
                // is output row 1, and later calls with row >= 0 insert it before row 0.
                if (row == height - 2) {
                    sink.addCursor(new ByteCursor(filterState.data, filterState.getPos() + this.width * 4, 0));
                    sink.insertCursor(filterState);
                } else {
                    sink.insertCursor(new ByteCursor(filterState.data, filterState.getPos() + this.width * 4,  0));
                    if (row >= 0) {
                        sink.insertCursor(filterState);
                    } else {
                        sink.insertCursor(new ByteCursor(filterState.data, filterState.getPos() + this.width * 4, 0));
                    }
                }
            }
        }
        return result;
    }

    /**
     * Same filtering as filterRowGeneric(), but the two rows are written as
     * clamped byte pairs into the pixel output.
     */
    public int filterRowsChroma(ByteCursor scratch) {
        int result = 0;
        int count = width * height;
        // Output goes to reference as unsigned bytes, two per column in each output row; the two
        // rows written lie planeStride*2 bytes apart, and margin is planeStride minus width.
        ByteCursor scratchBytes = new ByteCursor(reference.data, reference.getPos(), 1);
        int offset = planeStride;
        int margin = offset - width;
        ByteCursor dst = new ByteCursor(filterState.data, filterState.getPos() + ((width* 2) + ((width - 1) * 2)) * 4, 2);
        // Same row and band positioning as filterRowGeneric, including the row 0 case.
        int offset2 = width * (row - 1);
        ByteCursor src = new ByteCursor(scratch.data, scratch.getPos(), 1);
        ByteCursor avgData = new ByteCursor(codec.planes.data, codec.planes.getPos() + (dataOffset * 4), 1);
        ByteCursor upper = new ByteCursor(avgData.data, avgData.getPos() + count * 2, 1);
        ByteCursor above = new ByteCursor(upper.data, upper.getPos() + count * 2, 1);
        if (offset2 < 0) {
            src.retreat(width);
        } else {
            src.advance(width);
            avgData.advance(offset2 + width);
            upper.advance(offset2);
            above.advance(offset2);
        }
        // Uses row before the decrement: offset3 - 1 = 2*row*planeStride + width - 1 shorts, the
        // last column of output row 2*row. E.g. row 3, planeStride 10, width 8: margin 2, offset3
        // = 7*10 - 2 = 68, start 67 = row 6 column 7, and chromaU starts at 77, row 7.
        int offset3 = (((row * 2) + 1) * offset) - margin;
        ByteCursor chromaL = new ByteCursor(scratchBytes.data, scratchBytes.getPos() + ((offset3 - 1) * 2), 1);
        ByteCursor chromaU = new ByteCursor(chromaL.data, chromaL.getPos() + (offset << 1), 1);
        row--;

        // vertical step for the last column
        int col = width - 1;
        int edgeSrc = src.peekShortAt(col);
        int edgeCur = BitMath.packHalves(avgData.peekShortAt(col), edgeSrc);
        int edgeUpper = upper.peekShortAt(col);
        int edgeBelow = BitMath.packHalves(above.peekShortAt(col), edgeUpper);
        int edgeKeptLow = dst.peekIntAt(1);
        int edgeKeptLowHi = edgeKeptLow >> 16;
        int edgeKeptLowLo = edgeKeptLow << 16 >> 16;
        int edgeKeptBelow = dst.peekIntAt(0);
        int edgeKeptBelowHi = edgeKeptBelow >> 16;
        int edgeKeptBelowLo = edgeKeptBelow << 16 >> 16;
        int edgeCurHi = edgeCur >> 16;
        int edgeCurLo = edgeCur << 16 >> 16;
        int edgeBelowHi = edgeBelow >> 16;
        int edgeBelowLo = edgeBelow << 16 >> 16;
        int edgeLowLo = RangeDecoder.mixDown(edgeCurLo, edgeBelowLo, edgeKeptBelowLo);
        int edgeLowHi = RangeDecoder.mixDown(edgeCurHi, edgeBelowHi, edgeKeptBelowHi);
        int edgeHighLo = RangeDecoder.mixUp(edgeKeptBelowLo, edgeLowLo, edgeKeptLowLo);
        int edgeHighHi = RangeDecoder.mixUp(edgeKeptBelowHi, edgeLowHi, edgeKeptLowHi);
        int low = BitMath.packHalves(edgeLowHi, edgeLowLo);
        int high = BitMath.packHalves(edgeHighHi, edgeHighLo);
        dst.writeIntAt(low, 1);
        dst.writeIntAt(BitMath.packHalves(edgeBelowHi, edgeBelowLo), 0);
        dst.retreat(2);
        int lowHi = low >> 16;
        int highHi = high >> 16;
        int lowLo = low << 16 >> 16;
        int highLo = high << 16 >> 16;

        // vertical step for the column before it
        col--;
        int innerSrc = src.peekShortAt(col);
        int innerCur = BitMath.packHalves(avgData.peekShortAt(col), innerSrc);
        int innerUpper = upper.peekShortAt(col);
        int innerBelow = BitMath.packHalves(above.peekShortAt(col), innerUpper);
        int innerKeptLow = dst.peekIntAt(1);
        int innerKeptLowHi = innerKeptLow >> 16;
        int innerKeptLowLo = innerKeptLow << 16 >> 16;
        int innerKeptBelow = dst.peekIntAt(0);
        int innerKeptBelowHi = innerKeptBelow >> 16;
        int innerKeptBelowLo = innerKeptBelow << 16 >> 16;
        int innerCurHi = innerCur >> 16;
        int innerCurLo = innerCur << 16 >> 16;
        int innerBelowHi = innerBelow >> 16;
        int innerBelowLo = innerBelow << 16 >> 16;
        int innerLowLo = RangeDecoder.mixDown(innerCurLo, innerBelowLo, innerKeptBelowLo);
        int innerLowHi = RangeDecoder.mixDown(innerCurHi, innerBelowHi, innerKeptBelowHi);
        int innerHighLo = RangeDecoder.mixUp(innerKeptBelowLo, innerLowLo, innerKeptLowLo);
        int innerHighHi = RangeDecoder.mixUp(innerKeptBelowHi, innerLowHi, innerKeptLowHi);
        int nextLow = BitMath.packHalves(innerLowHi, innerLowLo);
        int nextHigh = BitMath.packHalves(innerHighHi, innerHighLo);
        dst.writeIntAt(nextLow, 1);
        dst.writeIntAt(BitMath.packHalves(innerBelowHi, innerBelowLo), 0);
        dst.retreat(2);
        int nextLowHi = nextLow >> 16;
        int nextHighHi = nextHigh >> 16;
        int lowCarry = RangeDecoder.mixDown(lowLo, lowHi, nextLowHi);
        int highCarry = RangeDecoder.mixDown(highLo, highHi, nextHighHi);

        // horizontal step for the previous column, vertical step for the next one
        while (col > 0) {
            col--;
            int lowHalf = low << 16 >> 16;
            int highHalf = high << 16 >> 16;
            int nextLowTop = nextLow >> 16;
            int nextHighTop = nextHigh >> 16;
            int lowEven = RangeDecoder.mixDown(lowHalf, nextLowTop, lowHi);
            int highEven = RangeDecoder.mixDown(highHalf, nextHighTop, highHi);
            int lowOdd = RangeDecoder.mixUp(lowHi, lowEven, lowCarry);
            int highOdd = RangeDecoder.mixUp(highHi, highEven, highCarry);
            int lowOut = BitMath.packHalves(lowOdd, lowEven);
            int highOut = BitMath.packHalves(highOdd, highEven);
            // clamp both halves to signed bytes and store them as unsigned bytes
            chromaL.writeShort(BitMath.interleaveBytes(0, BitMath.clampPair(lowOut, 127)) ^ 0x8080);
            chromaL.retreat(1);
            // E.g. odd 5 and even -200: clampPair gives 5 and -128 (0x0005FF80), interleaveBytes
            // gives 0x0580, and the XOR adds 128 to each byte, giving 0x8500.
            chromaU.writeShort(BitMath.interleaveBytes(0, BitMath.clampPair(highOut, 127)) ^ 0x8080);
            chromaU.retreat(1);
            low = nextLow;
            high = nextHigh;
            int colSrc = src.peekShortAt(col);
            int colCur = BitMath.packHalves(avgData.peekShortAt(col), colSrc);
            int colUpper = upper.peekShortAt(col);
            int colBelow = BitMath.packHalves(above.peekShortAt(col), colUpper);
            int colKeptLow = dst.peekIntAt(1);
            int colKeptLowHi = colKeptLow >> 16;
            int colKeptLowLo = colKeptLow << 16 >> 16;
            int colKeptBelow = dst.peekIntAt(0);
            int colKeptBelowHi = colKeptBelow >> 16;
            int colKeptBelowLo = colKeptBelow << 16 >> 16;
            int colCurHi = colCur >> 16;
            int colCurLo = colCur << 16 >> 16;
            int colBelowHi = colBelow >> 16;
            int colBelowLo = colBelow << 16 >> 16;
            int colLowLo = RangeDecoder.mixDown(colCurLo, colBelowLo, colKeptBelowLo);
            int colLowHi = RangeDecoder.mixDown(colCurHi, colBelowHi, colKeptBelowHi);
            int colHighLo = RangeDecoder.mixUp(colKeptBelowLo, colLowLo, colKeptLowLo);
            int colHighHi = RangeDecoder.mixUp(colKeptBelowHi, colLowHi, colKeptLowHi);
            nextLow = BitMath.packHalves(colLowHi, colLowLo);
            nextHigh = BitMath.packHalves(colHighHi, colHighLo);
            dst.writeIntAt(nextLow, 1);
            dst.writeIntAt(BitMath.packHalves(colBelowHi, colBelowLo), 0);
            dst.retreat(2);
            lowCarry = lowEven;
            highCarry = highEven;
            lowHi = nextLowTop;
            highHi = nextHighTop;
        }
        int lowHalf = low << 16 >> 16;
        int highHalf = high << 16 >> 16;
        int nextLowTop = nextLow >> 16;
        int nextHighTop = nextHigh >> 16;
        int lowEven = RangeDecoder.mixDown(lowHalf, nextLowTop, lowHi);
        int highEven = RangeDecoder.mixDown(highHalf, nextHighTop, highHi);
        int lowOdd = RangeDecoder.mixUp(lowHi, lowEven, lowCarry);
        int highOdd = RangeDecoder.mixUp(highHi, highEven, highCarry);
        int lowOut = BitMath.packHalves(lowOdd, lowEven);
        int highOut = BitMath.packHalves(highOdd, highEven);
        chromaL.writeShort(BitMath.interleaveBytes(0, BitMath.clampPair(lowOut, 127)) ^ 0x8080);
        chromaL.retreat(1);
        chromaU.writeShort(BitMath.interleaveBytes(0, BitMath.clampPair(highOut, 127)) ^ 0x8080);
        chromaU.retreat(1);
        // first column mirrors its neighbour
        int lastLowHalf = nextLow << 16 >> 16;
        int lastHighHalf = nextHigh << 16 >> 16;
        int lastLowEven = RangeDecoder.mixDown(lastLowHalf, nextLowTop, nextLowTop);
        int lastHighEven = RangeDecoder.mixDown(lastHighHalf, nextHighTop, nextHighTop);
        int lastLowOdd = RangeDecoder.mixUp(nextLowTop, lastLowEven, lowEven);
        int lastHighOdd = RangeDecoder.mixUp(nextHighTop, lastHighEven, highEven);
        int lastLowOut = BitMath.packHalves(lastLowOdd, lastLowEven);
        int lastHighOut = BitMath.packHalves(lastHighOdd, lastHighEven);
        chromaL.writeShort(BitMath.interleaveBytes(0, BitMath.clampPair(lastLowOut, 127)) ^ 0x8080);
        chromaL.retreat(1);
        chromaU.writeShort(BitMath.interleaveBytes(0, BitMath.clampPair(lastHighOut, 127)) ^ 0x8080);
        chromaU.retreat(1);
        // Unlike filterRowGeneric, this touches neither the filterState output rows nor sink; only
        // the kept per-column state changes.
        return result;
    }

    /**
     * Same as allocateBuffers; returns what reserve returns.
     */
    public int allocateFrame(int pad) {
        return allocateBuffers(pad);
    }

    /** Lays out the plane's buffers on 4-byte boundaries after {@code pad} and reserves them. */
    public int allocateBuffers(int pad) {
        // Parsed as (pad + 3) >>> 2 << 2, rounding up to a multiple of 4, e.g. pad 5 gives 8; the
        // later sums round the same way.
        int bytes = pad + 3 >>> 2 << 2;
        dataOffset = bytes;
        // three bands of width * height shorts
        bytes = bytes + ((3 * width * height + 1) >>> 1) + 3 >>> 2 << 2;
        // (3*width*height + 1) >>> 1 units of 4 bytes hold the three bands' shorts; e.g. width 4,
        // height 2, pad 5: 8 + 12 + 3 rounds down to 20, which becomes endOffset.
        endOffset = bytes;
        // ((width + 1) >>> 1) * height units hold the width*height shorts at endOffset; the
        // example adds 4, and 20 + 4 + 3 rounds to 24, the amount passed to reserve.
        bytes = bytes + ((((width + 1) >>> 1) * height)) + 3 >>> 2 << 2;
        return reserve(bytes);
    }

    /** Filters all rows of the plane from the bottom up. */
    public int estimateCost() {
        int total = 0;
        int mode = codec.mode;
        // Starts at scratch row height-2; each filter call reads scratch one row after the cursor
        // it receives.
        ByteCursor cursor = new ByteCursor(codec.planes.data, codec.planes.getPos() + endOffset * 4 + (width * (height - 2)) * 2, 1);
        total = total + filterRowsPair(cursor);
        // The local row only counts iterations: height-2 calls that take the field row from
        // height-2 down to 0, one decrement each; with filterRowsPair's call and the last one
        // below, filterRow runs height times.
        for (int row = height - 1; row > 1; row--) {
            cursor.retreat(width);
            total = total + filterRow(cursor);
        }
        // The field row is now 0, for which filterRowGeneric steps its copy back a row, so moving
        // forward first keeps it on scratch row 0.
        cursor.advance(width);
        total = total + filterRow(cursor);
        return total;
    }

    /** Decodes the coefficients of the plane's three bands into planes. */
    public int decodePlane() {
        int mode = codec.mode;
        int base = 0;
        // Frame2 holds the bit reader: width is the current stream word, depth its unread bits,
        // height a bit accumulator consumed from its low end, and stride the count of valid bits
        // in it.
        Frame2 frame = new Frame2();
        frame.lookup = codec.lookup;
        frame.pixels = codec.pixels;
        int bytes = width * height;
        int totalCols = width;
        int totalRows = height;
        // palette is a separate cursor starting at codec.bitstream's position; codec.bitstream is
        // moved only at the end, by dataSize.
        frame.palette = new ByteCursor(codec.bitstream.data, codec.bitstream.getPos(), 2);
        ByteCursor dst = new ByteCursor(codec.planes.data, codec.planes.getPos() + dataOffset * 4, 1);
        ByteCursor prev = new ByteCursor(codec.history.data, codec.history.getPos() + dataOffset * 4, 1);
        frame.count = 0;
        frame.offset = 0;
        // low 18 bits: data size; top byte: offset added to each code
        int meta = frame.palette.readInt();
        frame.width = 0;
        frame.height = 0;
        frame.depth = 0;
        frame.stride = 0;

        int headroom = 128 - codec.quantizer * level;
        if (128 - codec.quantizer < 0) {

        }
        int dataSize = base + (meta & 0x3FFFF);
        // limit is the top byte doubled and is added to every code in decodeBit, leaving bit 0,
        // the sign, as it is; e.g. top byte 3 and offset 9 give code 15, so the result is
        // -lookup[7].
        frame.limit = ((meta >>> 24) & 0xFF);
        frame.limit = frame.limit << 1;

        // The same condition as the sink handoff in filterRowGeneric; when it fails, nothing is
        // written to the bands.
        if (mode == 0 || mode >= level + 2) {
            ByteCursor mapData = codec.tiles[channel].mask;
            // First data word after the header; with depth 32 and stride 0, normalizeRange fills
            // the accumulator from it before the first code is looked up.
            frame.width = frame.palette.readInt();
            frame.depth = 32;
            frame.stride = 0;
            RangeDecoder.normalizeRange(frame);
            RangeDecoder.loadProbability(frame);
            // A run can begin with the first code, so early decodeBit calls may return 0 without
            // reading bits.
            RangeDecoder.readLongMatch(frame);
            // mapData is never advanced, so all three bands share one flag per position; dst and
            // prev move on by width*height after each band.
            for (int plane = 0; plane < 3; plane++) {
                for (int row = 0; row < totalRows; row++) {
                    int offset = row * totalCols;
                    for (int col = 0; col < totalCols; col++) {
                        int value;
                        // flagged entries are decoded, the others are taken from history
                        if (mapData.peekByteAt(offset + col) != 0) {
                            value = RangeDecoder.decodeBit(frame);
                        } else {
                            value = prev.peekShortAt(offset + col);
                        }
                        dst.writeShortAt(value, offset + col);
                    }
                }
                dst.advance(bytes);
                prev.advance(bytes);
            }
        }
        // Moves the bitstream by dataSize whether or not the bands were decoded.
        codec.bitstream.advance(dataSize);
        return dataSize;
    }

    /** Reads the 4-bit flags and the signed base values of the plane. */
    public int readIndexPlane() {
        int width = this.width;
        int height = this.height;
        Frame2 slots = new Frame2();
        slots.width = 0;
        slots.height = 0;
        slots.depth = 0;
        slots.stride = 0;
        slots.palette = new ByteCursor(codec.bitstream.data, codec.bitstream.getPos(), 2);
        int tmp = slots.palette.readInt();
        // Values go to the endOffset region that estimateCost reads as scratch; flags go to the
        // tile mask that decodePlane reads.
        ByteCursor dst = new ByteCursor(codec.planes.data, codec.planes.getPos() + endOffset * 4, 1);
        ByteCursor mapData = codec.tiles[channel].mask;
        int dataSize = tmp & 0x3FFFF;
        int quantValue = (tmp >>> 24) & 0xFF;
        // quantIndex is the sign bit of each quantValue-bit field; with quantValue 0 the field
        // mask is 0, so every value is 0.
        int quantIndex = 1 << (quantValue - 1);

        slots.width = slots.palette.readInt();
        slots.depth = 32;
        slots.stride = 0;

        for (int row = 0; row < height; row++) {
            int offset = row * width;
            for (int col = 0; col < width; col++) {
                int shift = quantValue;
                // One refill per position must cover 4 + quantValue bits, so quantValue can be at
                // most 28.
                RangeDecoder.normalizeRange(slots);
                // Writes the flag of this position into the mask.
                mapData.writeByteAt(slots.height & 0xF, offset + col);
                slots.height = slots.height >>> 4;
                slots.stride = slots.stride - 4;
                // sign and magnitude value of quantValue bits
                int data1 = slots.height & ((1 << (shift)) - 1);
                // E.g. quantValue 5, quantIndex 16: field 10011 (19) has the sign bit set and
                // magnitude 3, giving -3.
                int data2 = BitMath.negateIfNonZero(data1 & quantIndex, (data1& (quantIndex - 1)));
                slots.height = slots.height >>> shift;
                slots.stride = slots.stride - shift;
                dst.writeShortAt(data2, offset + col);
            }
        }
        codec.bitstream.advance(dataSize);
        return dataSize;
    }

}
