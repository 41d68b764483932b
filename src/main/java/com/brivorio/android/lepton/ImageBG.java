/*
 * Holds one fixed string constant, VIDEO_BG_MAT, shared with other code.
 */
package com.brivorio.android.lepton;

public class ImageBG
{
    public static final String VIDEO_BG_MAT = "$VIDEO_BG_MAT";
}
