// Stand-in for an ARCore pose: where something stands in the AR world, in metres. The stand-in
// device and its anchors stand upright, so a pose here is a translation.
package com.google.ar.core;

import android.opengl.Matrix;

public class Pose
{
    public static final Pose IDENTITY = new Pose(new float[3]);

    private final float[] translation;

    private Pose(float[] translation)
    {
        this.translation = translation.clone();
    }

    public static Pose makeTranslation(float[] translation)
    {
        return new Pose(translation);
    }

    public float[] transformPoint(float[] point)
    {
        return new float[] {point[0] + translation[0], point[1] + translation[1], point[2] + translation[2]};
    }

    public void toMatrix(float[] m, int offset)
    {
        Matrix.setIdentityM(m, offset);
        Matrix.translateM(m, offset, translation[0], translation[1], translation[2]);
    }
}
