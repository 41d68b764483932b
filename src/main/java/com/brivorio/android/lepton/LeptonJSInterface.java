package com.brivorio.android.lepton;

import android.webkit.JavascriptInterface;

//
// The page's bridge: UI.thisJSInterface
//
public class LeptonJSInterface
{
    @JavascriptInterface
    public void exec(String command)
    {
        exec(command, true);
    }

    public void exec(String command, boolean fromPage)
    {
    }
}
