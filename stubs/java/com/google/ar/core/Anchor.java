// Stand-in for an ARCore anchor: a fixed place in the AR world.
package com.google.ar.core;

public class Anchor
{
    private final Pose pose;

    Anchor(Pose pose)
    {
        this.pose = pose;
    }

    public Pose getPose()
    {
        return pose;
    }
}
