package com.brivorio.android.lepton;

import java.util.Hashtable;

public class Bezier
{
    public static Hashtable<String, Bezier> bezierCurves = new Hashtable<String, Bezier>();

    public float eval(float x)
    {
        return x;
    }
}
