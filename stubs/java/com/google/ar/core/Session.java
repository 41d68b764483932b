// Stand-in for the ARCore session (the AR device; not served by Maven Central). The device rests
// where the session started, the origin of its AR world, so every frame's camera has that pose.
package com.google.ar.core;

import android.content.Context;

import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.SessionPausedException;

public class Session
{
    private final Pose devicePose = Pose.IDENTITY;
    private boolean resumed;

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
        resumed = true;
    }

    public void pause()
    {
        resumed = false;
    }

    public Frame update() throws CameraNotAvailableException
    {
        if (!resumed)
        {
            throw new SessionPausedException();
        }
        return new Frame(new Camera(devicePose));
    }

    public Anchor createAnchor(Pose pose)
    {
        return new Anchor(pose);
    }
}
