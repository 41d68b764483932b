package com.brivorio.android.lepton;

public class LeptonSequence
{
    public String targetName;
    public String valueID;

    public void setCurrentP(float p)
    {
    }

    public void setCurrentID(String id)
    {
    }
}
