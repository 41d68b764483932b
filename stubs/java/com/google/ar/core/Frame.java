// Stand-in for an ARCore camera frame.
package com.google.ar.core;

public class Frame
{
    public Camera getCamera()
    {
        return new Camera();
    }
}
