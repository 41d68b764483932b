package com.brivorio.android.lepton;

public class AudioPlayers
{
    public static void pauseAll()
    {
    }

    public static void resumeAll()
    {
    }
}
