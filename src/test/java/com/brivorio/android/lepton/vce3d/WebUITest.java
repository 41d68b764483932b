/*
 * Exercises the bridge between the running app and its page view under Robolectric. It covers page
 * loading, each page's folder and base URI, events and errors sent to the page, pause and Back
 * handling, file choosing and speech. Each test gets a fresh content server and activity from
 * setUp. PageRecorder is registered as a shadow, and its SCRIPTS list holds the scripts the page
 * was given; the tests search it. Work posted to the main looper runs only when the test idles it,
 * so idle() follows each step whose effect is asserted.
 */
package com.brivorio.android.lepton.vce3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.webkit.WebChromeClient;

import com.brivorio.android.lepton.ContentManagerQS;
import com.brivorio.android.lepton.Lepton;
import com.brivorio.android.lepton.LeptonTTS;
import com.brivorio.android.lepton.LeptonTTSInterface;
import com.brivorio.android.lepton.UI;

import java.time.Duration;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageRecorder.class)
public class WebUITest
{
    private ContentServer server;
    private ActivityController<VCE3D> controller;

    @Before
    public void setUp() throws Exception
    {
        // These fields are static and outlive a test within one JVM, so they are reset before the
        // activity starts. A test that fails midway could otherwise leave Instart or Back handling
        // switched on for the next one.
        PageRecorder.SCRIPTS.clear();
        LeptonTTS.shutdown();
        Lepton.handleBackButtonInUI = false;
        Lepton.INSTART_MODE = false;
        server = ContentServer.start(0);
        System.setProperty(AppHost.CONTENT_URL, server.url());
        controller = AppHost.start();
    }

    @After
    public void tearDown()
    {
        ContentManagerQS.stopThreads();
        server.stop();
        LeptonTTS.shutdown();
    }

    /**
     * Runs the main looper's tasks that fall due within the next 200 ms of its clock. Posted page
     * scripts and speech callbacks take effect here.
     */
    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    @Test
    public void startLoadsIndexHtmlIntoThePageView() throws Exception
    {
        // The page loads asynchronously. The loop polls up to 300 times, 50 ms apart (about 15 s),
        // and draws a frame each time so main-thread work runs. String.valueOf turns a still-null
        // URL into "null", so the check cannot throw.
        for (int i = 0; i < 300 && !String.valueOf(UI.webView.getUrl()).endsWith("/index.html"); i++)
        {
            Thread.sleep(50);
            AppHost.frame();
        }
        assertTrue(UI.webView.getUrl(), UI.webView.getUrl().endsWith("/index.html"));
        assertTrue(UI.webView.getSettings().getJavaScriptEnabled());
        assertSame(UI.thisJSInterface, shadowOf(UI.webView).getJavascriptInterface("leptonJava"));
        // index.html sits at the content root, so its folder is the empty string.
        assertEquals("", UI.webView.getFolder());
        assertEquals(server.url(), UI.DOCUMENT_BASE_URI);
    }

    @Test
    public void pagesResolveAgainstTheContentRootAndKeepTheirFolder()
    {
        // With the service threads stopped, the URL and folder checked below come only from the
        // loads this test makes.
        ContentManagerQS.stopThreads();
        String root = "file://" + ContentManagerQS.APP_DIR;
        Lepton.ui.load("product/a.html#top");
        idle();
        assertEquals(root + "/product/a.html#top", UI.webView.getUrl());
        assertEquals("product", UI.webView.getFolder());
        assertEquals(server.url() + "/product", UI.DOCUMENT_BASE_URI);

        // A bare fragment names no page, so it resolves to index.html at the root and the folder
        // goes back to empty.
        Lepton.ui.load("#part");
        idle();
        assertEquals(root + "/index.html#part", UI.webView.getUrl());
        assertEquals("", UI.webView.getFolder());

        // a page link followed in the view
        shadowOf(UI.webView).getWebViewClient().onPageStarted(UI.webView, root + "/tour/b/c.html?x=1", null);
        // The query is dropped and the file name removed, so tour/b/c.html?x=1 gives the folder
        // tour/b.
        assertEquals("tour/b", UI.webView.getFolder());

        // Instart: nothing is local yet, the page comes from the server
        Lepton.INSTART_MODE = true;
        Lepton.ui.load(Lepton.INDEX_HTML);
        idle();
        // In Instart mode both the page URL and the base URI point at the server rather than at
        // local files.
        assertEquals(server.url() + "/index.html", UI.webView.getUrl());
        assertEquals(server.url(), UI.DOCUMENT_BASE_URI);
        Lepton.INSTART_MODE = false;
    }

    @Test
    public void eventsAndErrorsReachThePageFromAnyThread() throws Exception
    {
        // Both calls come from a thread that is not the main one. They only show up in SCRIPTS
        // after idle(), which shows they are posted to the main looper.
        Thread service = new Thread(() -> {
            UI.fireEvent("QR(say \"hi\")");
            UI.printError("Invalid parameters of 'create3DSpline'");
        });
        service.start();
        service.join();
        idle();
        // Quotes inside the event text are escaped, so QR(say "hi") arrives as a valid JavaScript
        // string literal.
        assertTrue(PageRecorder.SCRIPTS.contains("lepton.fireEvent(\"QR(say \\\"hi\\\")\")"));
        assertTrue(PageRecorder.SCRIPTS.contains("console.error(\"Invalid parameters of 'create3DSpline'\")"));
    }

    @Test
    public void backSendsSystemBackWhenThePageAskedForIt()
    {
        controller.pause();
        idle();
        // Pausing the activity is what sends the goingBackground event to the page.
        assertTrue(PageRecorder.SCRIPTS.contains("lepton.fireEvent(\"goingBackground\")"));
        controller.resume();

        UI.thisJSInterface.exec("handleBackButtonInUI true");
        controller.get().onBackPressed();
        idle();
        // With handleBackButtonInUI true, Back is left to the page and the activity keeps running.
        assertFalse(controller.get().isFinishing());

        UI.thisJSInterface.exec("handleBackButtonInUI false");
        controller.get().onBackPressed();
        idle();
        // The script is counted rather than just looked for, so an extra systemBack() from the
        // press made after the flag was cleared would fail the test.
        assertEquals(1, Collections.frequency(PageRecorder.SCRIPTS, "lepton.fireEvent(\"systemBack()\")"));
    }

    @Test
    public void theFileChosenForThePageReachesIt()
    {
        // The callback lambda can only capture effectively final locals, so it stores the files it
        // receives in this one-slot array.
        Uri[][] chosen = new Uri[1][];
        shadowOf(UI.webView).getWebChromeClient().onShowFileChooser(UI.webView, files -> chosen[0] = files, new WebChromeClient.FileChooserParams()
        {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        });
        ShadowActivity activity = shadowOf(controller.get());
        // The app answers the chooser by starting a picker for a result. The test replies to that
        // exact request with one photo, which must reach the page's callback unchanged.
        Intent picker = activity.getNextStartedActivityForResult().intent;
        Uri photo = Uri.parse("content://media/photo/1");
        activity.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[] {photo}, chosen[0]);
    }

    @Test
    public void sayTextSpeaksAndRunsOnEndOnceAndAbortSpeechStopsIt()
    {
        // Reports the engine as initialised, as AppHost does, before any speech is requested.
        shadowOf(LeptonTTS.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        LeptonTTSInterface leptontts = (LeptonTTSInterface) shadowOf(UI.webView).getJavascriptInterface("leptontts");

        // The second argument is the source of the page's end handler. Its name is what gets run,
        // as welcomed(), once speaking ends.
        leptontts.sayText("Welcome", "function welcomed() { next(); }");
        assertEquals("Welcome", shadowOf(LeptonTTS.tts).getLastSpokenText());
        idle();
        // One idle in, the utterance is still being spoken; two more idles let it finish and run
        // the handler.
        assertTrue(LeptonTTS.tts.isSpeaking());
        idle();
        idle();
        assertEquals(1, Collections.frequency(PageRecorder.SCRIPTS, "welcomed()"));

        leptontts.sayText("Goodbye", "function left() { }");
        idle();
        // Aborting in mid-speech stops the engine, yet left() is still expected to run exactly
        // once.
        leptontts.abortSpeech();
        idle();
        idle();
        assertFalse(LeptonTTS.tts.isSpeaking());
        assertEquals(1, Collections.frequency(PageRecorder.SCRIPTS, "left()"));
    }
}
