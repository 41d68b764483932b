package com.brivorio.android.lepton;

import android.content.Context;

import java.util.Hashtable;
import java.util.Map;

public class UI
{
    public static LeptonWebView webView;
    public static UI thisUI;
    public static LeptonJSInterface thisJSInterface;
    public static Map<String, String> GLOBAL_VAR = new Hashtable<String, String>();
    public static String AUTH_TOKEN = "";
    public static String AUTH_PORTAL = "";
    public static String DOCUMENT_BASE_URI = null;
    public static boolean USE_SCALED_DENSITY = true;

    public UI(Context context)
    {
        thisUI = this;
        webView = new LeptonWebView(context);
        Lepton.views.addView(webView);
    }

    public void load(String url)
    {
    }

    public static void execute(String js)
    {
    }

    public static void execute(String js, boolean flag)
    {
    }

    public static void printError(String message)
    {
    }

    public static void fireEvent(String event)
    {
    }

    public static void setGlobalVar(String variable, String value, boolean flag)
    {
        GLOBAL_VAR.put(variable, value);
    }

    public static void postSceneChange()
    {
    }

    public static void setSceneStable(boolean stable)
    {
    }

    public static void passPreconditions()
    {
    }

    public static void execPostponed()
    {
    }

    public static void setSize()
    {
    }
}
