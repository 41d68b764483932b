// Stand-in for the ARCore camera of a frame.
package com.google.ar.core;

public class Camera
{
    public void getViewMatrix(float[] m, int offset)
    {
        android.opengl.Matrix.setIdentityM(m, offset);
    }
}
