package com.brivorio.android.lepton;

public class BoundingBox
{
    public float minX, maxX, minY, maxY, minZ, maxZ;

    public void put(float x, float y, float z)
    {
    }

    public void put(int corner, float x, float y, float z)
    {
    }

    public float[] getCorner(int i)
    {
        return new float[3];
    }

    public boolean isCulled(float[] mvp)
    {
        return false;
    }

    public static void setScreenRange(LeptonObject mirror)
    {
    }
}
