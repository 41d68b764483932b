package com.brivorio.android.lepton;

public class GlobeLattice
{
    public void renderLattice()
    {
    }
}
