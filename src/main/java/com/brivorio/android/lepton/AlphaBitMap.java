package com.brivorio.android.lepton;

public class AlphaBitMap
{
    public boolean getBit(int x, int y)
    {
        return false;
    }
}
