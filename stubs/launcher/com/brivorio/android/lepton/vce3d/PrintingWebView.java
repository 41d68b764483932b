// Part of the host under Robolectric: a WebView shadow that prints what the app sends to the page.
package com.brivorio.android.lepton.vce3d;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class PrintingWebView extends ShadowWebView
{
    @Implementation
    @Override
    protected void loadUrl(String url)
    {
        System.out.println("PAGE LOADED " + url);
        super.loadUrl(url);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback)
    {
        System.out.println("JS> " + script);
        super.evaluateJavascript(script, callback);
    }
}
