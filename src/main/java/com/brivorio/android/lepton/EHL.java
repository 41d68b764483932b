package com.brivorio.android.lepton;

import org.xml.sax.Attributes;

public class EHL
{
    public static boolean dirties;
    public boolean dirty;
    public LeptonObject owner;

    public EHL(LeptonObject owner, Attributes attrs)
    {
        this.owner = owner;
    }

    public static void updateEHLs()
    {
        dirties = false;
    }

    public void render()
    {
    }
}
