/*
 * Checks under Robolectric that starting the app through AppHost leaves the activity, its view
 * tree, the renderer and the content service as expected. A local content server is started on a
 * system-chosen port before the activity so its URL can be passed on as a system property.
 */
package com.brivorio.android.lepton.vce3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.brivorio.android.lepton.ContentManagerQS;
import com.brivorio.android.lepton.Lepton;
import com.brivorio.android.lepton.LeptonRenderer;
import com.brivorio.android.lepton.UI;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    private ContentServer server;

    @After
    public void tearDown()
    {
        // Both are stopped after each test, so the next test starts with its own server and
        // service.
        ContentManagerQS.stopThreads();
        server.stop();
    }

    @Test
    public void startLaysOutRendererAndPageAndStartsTheContentService() throws Exception
    {
        server = ContentServer.start(0);
        // This must be set before AppHost.start, which creates the activity and starts the
        // service; the last assertion checks that the service took this URL as its base.
        System.setProperty(AppHost.CONTENT_URL, server.url());
        ActivityController<VCE3D> controller = AppHost.start();

        assertSame(controller.get(), Lepton.activity);
        ViewGroup views = Lepton.views;
        // Child order matters: the GL renderer comes first and the page view second, so the page
        // is drawn over the 3D view.
        assertEquals(2, views.getChildCount());
        assertSame(Lepton.renderer, views.getChildAt(0));
        assertSame(UI.webView, views.getChildAt(1));
        assertEquals(views.getWidth(), Lepton.renderer.getWidth());
        // These widths are only set because AppHost.start makes the activity visible and runs the
        // surface callbacks before it returns.
        assertEquals(views.getWidth(), LeptonRenderer.framebufferWidth);
        assertTrue(Lepton.SERVICE_STARTED);
        assertNotNull(ContentManagerQS.thisContentManager);
        assertEquals(server.url(), ContentManagerQS.BASE_URL);
    }
}
