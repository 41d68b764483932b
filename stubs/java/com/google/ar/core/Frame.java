// Stand-in for an ARCore camera frame.
package com.google.ar.core;

public class Frame
{
    private final Camera camera;

    Frame(Camera camera)
    {
        this.camera = camera;
    }

    public Camera getCamera()
    {
        return camera;
    }
}
