// Part of the host under Robolectric, standing in for the GPU driver: Robolectric's GLES20 gives a
// null shader info log, where a driver gives an empty one when it has nothing to say.
package com.brivorio.android.lepton.vce3d;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

@Implements(GLES20.class)
public class ShadowGPU extends ShadowGLES20
{
    @Implementation
    protected static String glGetShaderInfoLog(int shader)
    {
        return "";
    }
}
