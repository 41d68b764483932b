package com.brivorio.android.lepton;

public class FileDecompressor
{
    public static final String TAG = new String("FileDecompressor");

    public static byte[] getData(String relativePath)
    {
        return null;
    }

    public static void decompressAll(String relativePath)
    {
    }

    public static void remove(String relativePath)
    {
    }
}
