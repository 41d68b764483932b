/*
 * A plain record of a hotspot's id, its object's id and its point, plus a static USE_FBO switch.
 */
package com.brivorio.android.lepton;

public class LeptonHotspot
{
    public static boolean USE_FBO = false;
    public String hotspotID;
    public String objectID;
    public float x, y, z;
}
