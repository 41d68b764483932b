/*
 * Holds one global flag, IS_SET, false until other code sets it.
 */
package com.brivorio.android.lepton;

public class Gradient
{
    public static boolean IS_SET = false;
}
