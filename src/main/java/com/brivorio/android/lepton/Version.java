/*
 * Holds a version string and a flag that is true only when that string begins with "1".
 */
package com.brivorio.android.lepton;

public class Version
{
	public static String VERSION="22.11.0";
	public static boolean VERSION_10_OR_Later = VERSION.startsWith("1");
}
