package com.brivorio.android.lepton;

import android.opengl.GLES20;

/**
 * The colour curves of a filtered material: a one-row texture that the shaders sample at
 * (c, 0) per channel. colorCurveSet tells that filterTexID holds the curves.
 */
public class FilterMaterial
{
    public boolean colorCurveSet;
    public int[] filterTexID = new int[1];

    /* binds the curves on texture unit 2 (sampler filterTex) and reselects unit 0 */
    public void setFilterTexture()
    {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, filterTexID[0]);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    }
}
