// Stand-in for the ARCore camera of a frame: the device's pose when the frame was taken.
package com.google.ar.core;

import android.opengl.Matrix;

public class Camera
{
    private final Pose pose;

    Camera(Pose pose)
    {
        this.pose = pose;
    }

    public Pose getPose()
    {
        return pose;
    }

    // The world as the camera sees it: the inverse of its pose
    public void getViewMatrix(float[] m, int offset)
    {
        float[] world = new float[16];
        pose.toMatrix(world, 0);
        Matrix.invertM(m, offset, world, 0);
    }
}
