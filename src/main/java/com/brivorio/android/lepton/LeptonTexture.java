package com.brivorio.android.lepton;

import android.graphics.Bitmap;

public class LeptonTexture
{
    public static int currentlyBoundTexture = -1;
    public static boolean ON_DEMAND_TEXTURE_LOADING = false;
    public static double progressiveUpdateStartTime;

    public String imageName;
    public int[] texID = new int[1];
    public int width, height;
    public boolean hasAlpha;
    public boolean isASTC;
    public Bitmap bitmap;
    public AlphaBitMap alphaBitmap;
    public int alphaWidth, alphaHeight;
    public Thread loadingThread;
    public VideoTexture videoTexture;
    public Bitmap boxObjectBitmap;
    public int extendedForSpline3D;

    public LeptonTexture(String imageName)
    {
        this.imageName = imageName;
    }

    public LeptonTexture(Bitmap bmp)
    {
        boxObjectBitmap = bmp;
    }

    public void load()
    {
    }

    public void decode()
    {
    }

    public void setTexture(boolean wrapU, boolean wrapV, boolean pointLightShader)
    {
    }

    public void loadBoxObjectTexture()
    {
        boxObjectBitmap = null;
    }

    public int getAlphaTexID()
    {
        return 0;
    }
}
