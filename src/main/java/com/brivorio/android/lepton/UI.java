/*
 * Connects the engine to the page shown in a transparent WebView. The constructor builds the
 * shared web view, or keeps it when one exists and RECREATE_WEBVIEW is off. It registers the
 * page's Java and speech interfaces, starts a speech thread and starts a 100 ms speech check on
 * the main looper. load resolves a page name to a URL and posts setPage and loadUrl to the main
 * thread. setPage records the page's folder, against which relative image files are resolved.
 * execute, printError and fireEvent post JavaScript from any thread, escaping text into string
 * literals.
 */
package com.brivorio.android.lepton;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Hashtable;
import java.util.Map;

public class UI
{
    private static String TAG = "Lepton";
    /**
     * Every call into the WebView is posted through this main-looper handler, so load and execute
     * can be called from the GL thread or any other.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());
    public static LeptonWebView webView;
    public static UI thisUI;
    public static LeptonJSInterface thisJSInterface;
    /**
     * A Hashtable synchronizes each put, so setGlobalVar can be called from any thread.
     */
    public static Map<String, String> GLOBAL_VAR = new Hashtable<String, String>();
    public static String AUTH_TOKEN = "";
    public static String AUTH_PORTAL = "";
    public static String DOCUMENT_BASE_URI = null;
    public static boolean USE_SCALED_DENSITY = true;

    // Runs the page's onEnd handler once speech has ended
    private static Runnable speechCheck = new Runnable()
    {
        @Override
        public void run()
        {
            LeptonTTS.checkForCompletion();
            // The check reposts itself, so it keeps running every 100 ms until its callbacks are
            // removed from the handler.
            handler.postDelayed(this, 100);
        }
    };

    public UI(Context context)
    {
        thisUI = this;
        if (webView == null || Lepton.RECREATE_WEBVIEW)
        {
            webView = new LeptonWebView(context);
            webView.setBackgroundColor(Color.TRANSPARENT); // the 3D view shows through the page
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setAllowFileAccess(true);
            webView.setWebViewClient(new WebViewClient()
            {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon)
                {
                    // Setting the page here also covers navigation that starts inside the page,
                    // such as a followed link, not only pages opened through load.
                    setPage((LeptonWebView) view, url);
                }

                @Override
                public void onPageFinished(WebView view, String url)
                {
                    LeptonTTS.installTTSAPI();
                }
            });
            webView.setWebChromeClient(new WebChromeClient()
            {
                @Override
                public boolean onShowFileChooser(WebView view, final ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams)
                {
                    // Lepton.onActivityResult hands the chosen file to uploadMessage
                    Lepton.uploadMessage = new ValueCallback<Uri>()
                    {
                        @Override
                        public void onReceiveValue(Uri result)
                        {
                            // The WebView expects an array of files; a null result is passed on as
                            // null, so the chooser ends with no file.
                            filePathCallback.onReceiveValue(result == null ? null : new Uri[] {result});
                        }
                    };
                    Lepton.activity.startActivityForResult(fileChooserParams.createIntent(), Lepton.FILECHOOSER_RESULTCODE);
                    // Returning true tells the WebView that this code shows the chooser and will
                    // answer filePathCallback itself.
                    return true;
                }
            });
            thisJSInterface = new LeptonJSInterface();
            webView.addJavascriptInterface(thisJSInterface, "leptonJava");
            webView.addJavascriptInterface(new LeptonTTSInterface(), "leptontts");
            // Otherwise Lepton adds the view it keeps; the Kindle layout has no Panel
            if (Lepton.RECREATE_WEBVIEW && !Lepton.KINDLE_FIRE && !Lepton.CONTAINERVR)
            {
                Lepton.views.addView(webView);
            }
        }
        new Thread(new LeptonTTS(context)).start();
        // Removing the check before posting it leaves only one polling loop running, even when a
        // later UI is built on the same static handler.
        handler.removeCallbacks(speechCheck);
        handler.post(speechCheck);
    }

    // Loads a page: a URL, or a name relative to the content root ("#fragment" alone is on index.html)
    public void load(String url)
    {
        // A fragment on its own opens on the index page, for example "#intro" becomes
        // Lepton.INDEX_HTML followed by "#intro".
        if (url.startsWith("#"))
        {
            url = Lepton.INDEX_HTML + url;
        }
        String root = (Lepton.LEPTON_VIEWER || Lepton.INSTART_MODE) ? ContentManagerQS.BASE_URL : "file://" + ContentManagerQS.APP_DIR;
        // A URL that contains a scheme is used as given; any other name is joined to the root, so
        // "tour/p.html" becomes root + "/tour/p.html".
        final String pageURL = url.indexOf("://") != -1 ? url : root + "/" + url;
        Log.d(TAG, "UI.load " + pageURL);
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // The folder is set before loading starts, so commands that arrive before
                // onPageStarted already resolve against the new page.
                setPage(webView, pageURL);
                webView.loadUrl(pageURL);
            }
        });
    }

    // The page's folder relative to the content root, and the same folder under BASE_URL
    private static void setPage(LeptonWebView view, String url)
    {
        String path = url.split("[#?]")[0];
        String root = "file://" + ContentManagerQS.APP_DIR + "/";
        if (path.startsWith(root))
        {
            path = path.substring(root.length());
        }
        else if (ContentManagerQS.BASE_URL != null && path.startsWith(ContentManagerQS.BASE_URL + "/"))
        {
            // The +1 also removes the slash after BASE_URL. A URL under neither root leaves the
            // folder empty.
            path = path.substring(ContentManagerQS.BASE_URL.length() + 1);
        }
        else
        {
            path = "";
        }
        String folder = path.lastIndexOf('/') == -1 ? "" : path.substring(0, path.lastIndexOf('/'));
        // folder is volatile because it is read on threads other than the one that sets it here.
        view.folder = folder;
        DOCUMENT_BASE_URI = folder.equals("") ? ContentManagerQS.BASE_URL : ContentManagerQS.BASE_URL + "/" + folder;
    }

    // Evaluates JavaScript in the page, from any thread
    public static void execute(final String js)
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // No page exists until a UI has been constructed, so JavaScript posted before then
                // is dropped.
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
        // Backslashes must be doubled first; otherwise the backslashes added for quotes and
        // newlines would be doubled again. For example, a"b becomes a\"b.
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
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
