// Stand-in for the ARCore session configuration.
package com.google.ar.core;

public class Config
{
    public Config(Session session)
    {
    }
}
