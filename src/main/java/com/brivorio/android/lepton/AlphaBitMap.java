package com.brivorio.android.lepton;

import java.util.BitSet;

/**
 * One bit per texel, rows from the top of the image. A set bit marks a texel that is not fully
 * opaque.
 */
public class AlphaBitMap
{
    private int width;
    private BitSet bits;

    public AlphaBitMap(int width, int height)
    {
        this.width = width;
        bits = new BitSet(width * height);
    }

    public void setBit(int x, int y)
    {
        bits.set(y * width + x);
    }

    public boolean getBit(int x, int y)
    {
        return bits.get(y * width + x);
    }
}
