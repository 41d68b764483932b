package com.brivorio.android.lepton;

/**
 * One bit per texel, rows from the top of the image. A set bit marks a texel that is not fully
 * opaque.
 */
public class AlphaBitMap
{
    private int width;
    private int[] bits;

    public AlphaBitMap(int width, int height)
    {
        this.width = width;
        bits = new int[(width * height + 31) / 32];
    }

    public void setBit(int x, int y)
    {
        int i = y * width + x;
        bits[i >> 5] |= 1 << (i & 31);
    }

    public boolean getBit(int x, int y)
    {
        int i = y * width + x;
        return (bits[i >> 5] & (1 << (i & 31))) != 0;
    }
}
