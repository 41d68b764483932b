package com.brivorio.android.lepton;

//
// Stereo VR state shared by the renderer and the VR classes
//
public class VR
{
    public static boolean ACTIVE = false;
    public static int stereoPass = 0;
    public static boolean PRODUCT_TOUR_MODE = false;
}
