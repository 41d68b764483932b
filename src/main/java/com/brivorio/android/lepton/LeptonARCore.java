package com.brivorio.android.lepton;

public class LeptonARCore
{
    public static boolean MULTIOBJECT = false;

    public static boolean isSupported()
    {
        return false;
    }

    public boolean isPositioned()
    {
        return false;
    }

    public void deactivate(boolean a, boolean b)
    {
    }

    public void animationStarted()
    {
    }

    public void animationEnded()
    {
    }

    public void getWorldTransform(LeptonObject obj, float[] parentWorld)
    {
    }
}
