package com.brivorio.android.lepton;

//
// Counterpart of VideoTexture.pauseAll/resumeAll for sound players. The app keeps no sound player
// of its own (the page's sound pauses with the web view), so there is none to pause or resume.
//
public class AudioPlayers
{
    public static void pauseAll()
    {
    }

    public static void resumeAll()
    {
    }
}
