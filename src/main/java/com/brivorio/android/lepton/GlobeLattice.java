package com.brivorio.android.lepton;

//
// A lattice drawn in place of an object's mesh (program LATTICE_SHADER). No code of the app creates
// one: LeptonObject.globeLattice stays null, so there is nothing to draw.
//
public class GlobeLattice
{
    public void renderLattice()
    {
    }
}
