// Stand-in for an ARCore anchor.
package com.google.ar.core;

public class Anchor
{
}
