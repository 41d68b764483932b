package com.brivorio.android.lepton;

public class FilterMaterial
{
    public boolean colorCurveSet;

    public void setFilterTexture()
    {
    }
}
