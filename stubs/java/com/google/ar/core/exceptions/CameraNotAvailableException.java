// Stand-in for the ARCore exception (the AR device; not served by Maven Central).
package com.google.ar.core.exceptions;

public class CameraNotAvailableException extends Exception
{
}
