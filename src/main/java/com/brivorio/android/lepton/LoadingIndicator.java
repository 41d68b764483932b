package com.brivorio.android.lepton;

//
// Loading is shown on the page (InstartProgressbar); no native indicator is ever shown, so hiding
// it on destroy has nothing to remove.
//
public class LoadingIndicator
{
    public static void hide()
    {
    }
}
