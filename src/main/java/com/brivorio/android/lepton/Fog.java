/*
 * Holds one global fog switch, off until other code sets it.
 */
package com.brivorio.android.lepton;

public class Fog
{
    public static boolean FOG_ENABLED = false;
}
