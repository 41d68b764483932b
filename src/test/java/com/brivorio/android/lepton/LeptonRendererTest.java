package com.brivorio.android.lepton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.brivorio.android.lepton.vce3d.AppHost;
import com.brivorio.android.lepton.vce3d.ContentServer;
import com.brivorio.android.lepton.vce3d.VCE3D;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LeptonRendererTest
{
    private ContentServer server;

    @Before
    public void setUp() throws Exception
    {
        server = ContentServer.start(0);
        System.setProperty(AppHost.CONTENT_URL, server.url());
        Lepton.SUPPORTED_COMPRESSION_DETERMINED = false;
        ContentManagerQS.MANIFEST = ContentManagerQS.MANIFEST_PRIMARY;
    }

    @After
    public void tearDown()
    {
        ContentManagerQS.stopThreads();
        server.stop();
    }

    @Test
    public void theContentServiceWaitsForTheSurfaceToChooseItsManifest() throws Exception
    {
        Robolectric.buildActivity(VCE3D.class).setup().visible();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(ContentManagerQS.class, service).create().startCommand(0, 1);
        Thread.sleep(1500);
        assertEquals(ContentManagerQS.MANIFEST_PRIMARY, ContentManagerQS.MANIFEST);

        Lepton.renderer.onSurfaceCreated(null, null);
        for (int i = 0; i < 100 && ContentManagerQS.MANIFEST.equals(ContentManagerQS.MANIFEST_PRIMARY); i++)
        {
            Thread.sleep(100);
        }
        assertTrue(ContentManagerQS.MANIFEST, ContentManagerQS.MANIFEST.contains("dds"));
    }

    @Test
    public void aScreenshotAskedForIsSavedAfterTheNextFrame()
    {
        AppHost.start();
        AppHost.frame();
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        LeptonRenderer.screenshot(7);
        AppHost.frame();

        File[] shots = pictures.listFiles((dir, name) -> name.startsWith("AR_") && name.endsWith(".7.jpg"));
        assertEquals(1, shots.length);
        assertTrue(shots[0].length() > 0);
        assertEquals(LeptonRenderer.framebufferWidth * LeptonRenderer.framebufferHeight, LeptonRenderer.PIXEL_BUFFER.length);
        AppHost.frame();
        assertEquals(1, pictures.listFiles((dir, name) -> name.endsWith(".jpg")).length);
    }
}
