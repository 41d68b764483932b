package com.brivorio.android.lepton;

import android.graphics.Bitmap;

import java.util.Hashtable;

public class LeptonVRImage
{
    public static class Sensor
    {
        public LeptonVRImage owner;
        public String id;
        public float u0, v0, u1, v1;

        public Sensor(LeptonVRImage owner, String id, float u0, float v0, float u1, float v1)
        {
            this.owner = owner;
            this.id = id;
            this.u0 = u0;
            this.v0 = v0;
            this.u1 = u1;
            this.v1 = v1;
        }
    }

    public static boolean IGNORE_CALLS = false;
    public static float currentDialogTheta;

    public boolean VRDialog;
    public boolean followTheta;
    public boolean active;
    public boolean depthMask;
    public float alpha = 1;
    public boolean deleted;
    public Hashtable<String, Sensor> sensors;
    public boolean cubemap;
    public int layer;
    public boolean behind;
    public LeptonVRImage[] face;
    public int finishedCount;
    public LeptonVRImage parentCubemap;
    public boolean useDV;
    public float texLeft, texTop, texW = 1, texH = 1;
    public float onPOT_X, onPOT_Y, onPOT_W = 1, onPOT_H = 1;
    public float ER_X, ER_Y, ER_W, ER_H;
    public float pixelWidth;
    public boolean inner;

    public static LeptonVRImage createVRImage(String[] args)
    {
        return new LeptonVRImage();
    }

    public static void deleteVRImage(String[] args)
    {
    }

    public static void setVRImagePosition(String[] args)
    {
    }

    public static void renderImages(boolean b)
    {
    }

    public void setVRImageBitmap(Bitmap bmp)
    {
    }
}
