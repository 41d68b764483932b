// Test part of the host: a WebView shadow that keeps every script the app sends to the page.
package com.brivorio.android.lepton.vce3d;

import static org.junit.Assert.assertNotNull;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.brivorio.android.lepton.ContentManagerQS;
import com.brivorio.android.lepton.Lepton;
import com.brivorio.android.lepton.UI;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class PageRecorder extends ShadowWebView
{
    public static final List<String> SCRIPTS = new CopyOnWriteArrayList<String>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback)
    {
        SCRIPTS.add(script);
        super.evaluateJavascript(script, callback);
    }

    // Runs frames until the page has got a script containing text; the script, or null after ~10 s
    public static String await(String text)
    {
        for (int i = 0; i < 600; i++)
        {
            AppHost.frame();
            for (String s : SCRIPTS)
            {
                if (s.contains(text))
                {
                    return s;
                }
            }
            try
            {
                Thread.sleep(16);
            }
            catch (InterruptedException e)
            {
                return null;
            }
        }
        return null;
    }

    // The sample model, installed as a download leaves it, loaded as the page asks for it
    public static void loadSample() throws Exception
    {
        ContentManagerQS.stopThreads();
        Lepton.INSTART_MODE = false;
        File dir = new File(ContentManagerQS.APP_DIR, "sample");
        dir.mkdirs();
        for (File f : new File("stubs/content/sample").listFiles())
        {
            Files.copy(f.toPath(), new File(dir, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        UI.thisJSInterface.exec("load3DModel sample");
        assertNotNull(await("lepton.fireEvent(\"renderingStarted\")"));
    }
}
