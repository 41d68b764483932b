package com.brivorio.android.lepton;

import android.util.JsonReader;

import java.io.IOException;

public class LeptonView
{
    public static class EulerAngles
    {
        public float th, ph, ps;
    }

    public static LeptonView CAMERA = new LeptonView();
    public static int CAMERA_MODE = 1;

    public String viewID;
    public float x, y, z, theta, phi, dist;
    public boolean snapAfterChange;

    public LeptonView()
    {
    }

    public LeptonView(JsonReader r) throws IOException
    {
        r.skipValue();
    }

    public void copy(LeptonView src)
    {
    }

    public void setCurrent(LeptonView v, boolean b)
    {
    }

    public void setInterpolated(LeptonView lo, LeptonView hi, float t)
    {
    }

    public void snapCamera()
    {
    }

    public void interpolateByMinAngle(EulerAngles out, float th0, float ph0, float ps0, float th1, float ph1, float ps1, float t)
    {
    }
}
