package com.brivorio.android.lepton;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Hashtable;
import java.util.Map;

public class UI
{
    private static String TAG = "Lepton";
    private static Handler handler = new Handler(Looper.getMainLooper());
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
        thisJSInterface = new LeptonJSInterface();
    }

    // Loads a page: a URL, or a name relative to the content root
    public void load(String url)
    {
        final String pageURL = url.indexOf("://") != -1 ? url : "file://" + ContentManagerQS.APP_DIR + "/" + url;
        Log.d(TAG, "UI.load " + pageURL);
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                webView.loadUrl(pageURL);
            }
        });
    }

    // Evaluates JavaScript in the page, from any thread
    public static void execute(final String js)
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (webView != null)
                {
                    webView.evaluateJavascript(js, null);
                }
            }
        });
    }

    public static void execute(String js, boolean flag)
    {
        execute(js);
    }

    public static void printError(String message)
    {
        Log.e(TAG, message);
        execute("console.error(\"" + escape(message) + "\")");
    }

    public static void fireEvent(String event)
    {
        execute("lepton.fireEvent(\"" + escape(event) + "\")");
    }

    // A JavaScript string literal's content
    private static String escape(String s)
    {
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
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
