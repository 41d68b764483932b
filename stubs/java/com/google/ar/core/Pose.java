// Stand-in for an ARCore pose.
package com.google.ar.core;

public class Pose
{
}
