// Stand-in for the ARCore session (the AR device; not served by Maven Central).
package com.google.ar.core;

import android.content.Context;

import com.google.ar.core.exceptions.CameraNotAvailableException;

public class Session
{
    public Session(Context context)
    {
    }

    public void configure(Config config)
    {
    }

    public void setDisplayGeometry(int rotation, int width, int height)
    {
    }

    public void setCameraTextureName(int textureId)
    {
    }

    public void resume() throws CameraNotAvailableException
    {
    }

    public Frame update() throws CameraNotAvailableException
    {
        return new Frame();
    }
}
