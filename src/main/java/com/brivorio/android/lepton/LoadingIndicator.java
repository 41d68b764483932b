package com.brivorio.android.lepton;

public class LoadingIndicator
{
    public static void hide()
    {
    }
}
