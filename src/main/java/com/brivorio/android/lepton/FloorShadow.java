package com.brivorio.android.lepton;

public class FloorShadow
{
    public static int[] shadowTexID = new int[1];
    public static float[] textureProjectionModelView = new float[16];
}
