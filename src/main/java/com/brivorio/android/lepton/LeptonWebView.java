package com.brivorio.android.lepton;

import android.content.Context;
import android.webkit.WebView;

//
// The page view: UI.webView
//
public class LeptonWebView extends WebView
{
    // Folder of the current page relative to the content root, set by UI on the UI thread
    volatile String folder = "";

    public LeptonWebView(Context context)
    {
        super(context);
    }

    public LeptonWebView getWebView()
    {
        return this;
    }

    public String getFolder()
    {
        return folder;
    }
}
