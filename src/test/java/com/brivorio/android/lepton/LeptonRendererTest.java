/*
 * Robolectric tests that drive the engine through AppHost frames, with content served by a
 * ContentServer started for each test. Setup points AppHost.CONTENT_URL at that server, resets
 * compression detection and the manifest, and clears the scripts the page recorder has captured.
 * Teardown unloads the model, runs one more frame and then stops the content threads and the
 * server. The tests check triangle counts and alpha draw order, drawing of a green-screen
 * material, the shadow-map projection, the manifest choice after the GL surface exists, and the
 * saving of a requested screenshot.
 */
package com.brivorio.android.lepton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Environment;

import com.brivorio.android.lepton.vce3d.AppHost;
import com.brivorio.android.lepton.vce3d.ContentServer;
import com.brivorio.android.lepton.vce3d.PageRecorder;
import com.brivorio.android.lepton.vce3d.VCE3D;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageRecorder.class)
public class LeptonRendererTest
{
    private ContentServer server;

    @Before
    public void setUp() throws Exception
    {
        server = ContentServer.start(0);
        System.setProperty(AppHost.CONTENT_URL, server.url());
        // These statics outlive a single test, so each test is reset to compression not yet
        // determined and the primary manifest.
        Lepton.SUPPORTED_COMPRESSION_DETERMINED = false;
        ContentManagerQS.MANIFEST = ContentManagerQS.MANIFEST_PRIMARY;
        PageRecorder.SCRIPTS.clear();
    }

    @After
    public void tearDown()
    {
        LeptonRenderer.unload3DModel();
        AppHost.frame();
        ContentManagerQS.stopThreads();
        server.stop();
    }

    // The ids of the objects of the alpha batches in the order they were drawn
    private static List<String> alphaOrder()
    {
        List<String> ids = new ArrayList<>();
        // Batches flagged isEHL are left out, so the list holds only object ids in the order the
        // batches were drawn.
        for (LeptonRenderer.AlphaBatch batch : LeptonRenderer.alphaBatches)
        {
            if (!batch.isEHL)
            {
                ids.add(batch.object.objID);
            }
        }
        return ids;
    }

    @Test
    public void theSampleModelIsDrawnFrameByFrameWithItsAlphaBackToFrontAndItsEventsSentToThePage() throws Exception
    {
        AppHost.start();
        PageRecorder.loadSample();
        int faces = Lepton.MODEL.objectsVector.stream().mapToInt(obj -> obj.faces).sum();
        // Each model face must be drawn at least once and exactly once in the reflection pass; the
        // total may also include other geometry.
        assertTrue(Lepton.TRI_COUNT >= faces);
        assertEquals(faces, Lepton.REFL_TRI_COUNT);

        UI.thisJSInterface.exec("hotspot lid box 0 0.5 0");
        LeptonObject.setAlpha("box", 0.5f);
        LeptonObject.setAlpha("floor", 0.5f);
        LeptonObject.setPosition("box", 0, 0.5f, 5);
        AppHost.frame();
        // With box at z 5 it is drawn before floor, and at z -3 after it, so the order follows
        // depth from the camera rather than a fixed order.
        assertEquals(Arrays.asList("box", "floor"), alphaOrder());
        // Once the two objects are half transparent, the alpha count equals the model's face
        // total.
        assertEquals(faces, Lepton.ALPHA_TRI_COUNT);
        // The hotspot added above must have reached the page as a trackedHotspots event that names
        // lid.
        assertTrue(PageRecorder.SCRIPTS.stream().anyMatch(js -> js.startsWith("lepton.fireEvent(\"trackedHotspots(lid ")));

        LeptonObject.setPosition("box", 0, 0.5f, -3);
        AppHost.frame();
        assertEquals(Arrays.asList("floor", "box"), alphaOrder());
    }

    @Test
    public void greenScreenMaterialWithoutItsVideoYetIsDrawn() throws Exception
    {
        AppHost.start();
        PageRecorder.loadSample();
        // a green screen material (composite="%") without an image, whose video is not played yet
        Lepton.MODEL.materialsByName.get("paint").composite = LeptonMaterial.Composite.GREEN;
        AppHost.frame();
        assertTrue(Lepton.TRI_COUNT > 0);
    }

    // s, t and depth in the shadow map of the world point x, y, z
    private static float[] inShadowMap(float x, float y, float z)
    {
        float[] p = new float[4];
        // s, t and depth must each lie strictly between 0 and 1, that is inside the shadow map and
        // its depth range.
        android.opengl.Matrix.multiplyMV(p, 0, FloorShadow.textureProjectionModelView, 0, new float[] {x, y, z, 1}, 0);
        for (int i = 0; i < 3; i++)
        {
            assertTrue(Arrays.toString(p), p[i] > 0 && p[i] < 1);
        }
        return p;
    }

    @Test
    public void theShadowPassMapsTheFloorAndTheModelFromAboveIntoTheShadowMap() throws Exception
    {
        AppHost.start();
        PageRecorder.loadSample();
        assertTrue(FloorShadow.shadowTexID[0] != 0);

        // The model's top is taken as the centre of the floor box's extent at FLOOR_MAX_Y.
        float[] top = inShadowMap((Lepton.FLOOR_MIN_X + Lepton.FLOOR_MAX_X) / 2, Lepton.FLOOR_MAX_Y, (Lepton.FLOOR_MIN_Z + Lepton.FLOOR_MAX_Z) / 2);
        List<String> points = new ArrayList<>();
        points.add(top[0] + " " + top[1]);
        for (float x : new float[] {Lepton.FLOOR_MIN_X, Lepton.FLOOR_MAX_X})
        {
            for (float z : new float[] {Lepton.FLOOR_MIN_Z, Lepton.FLOOR_MAX_Z})
            {
                float[] corner = inShadowMap(x, Lepton.FLOOR_MIN_Y, z);
                assertTrue(corner[2] > top[2]); // the floor lies farther from the light than the model's top
                points.add(corner[0] + " " + corner[1]);
            }
        }
        // The centre and the four floor corners must map to five different s,t points, so the
        // projection does not collapse the floor.
        assertEquals(5, points.stream().distinct().count());
    }

    @Test
    public void theContentServiceWaitsForTheSurfaceToChooseItsManifest() throws Exception
    {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo()); // Lepton looks it up on resume, as AppHost.start sets it
        Robolectric.buildActivity(VCE3D.class).setup().visible();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Starting the service by hand stands in for the system delivering the intent the activity
        // started.
        Robolectric.buildService(ContentManagerQS.class, service).create().startCommand(0, 1);
        Thread.sleep(1500);
        // Before any GL surface exists, the content service keeps the primary manifest.
        assertEquals(ContentManagerQS.MANIFEST_PRIMARY, ContentManagerQS.MANIFEST);

        Lepton.renderer.onSurfaceCreated(null, null);
        // The test polls for up to ten seconds, 100 tries of 100 ms each, for the manifest to
        // change once the surface is created.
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

        // The screenshot's number 7 appears in the file name as the ".7.jpg" suffix.
        File[] shots = pictures.listFiles((dir, name) -> name.startsWith("AR_") && name.endsWith(".7.jpg"));
        assertEquals(1, shots.length);
        assertTrue(shots[0].length() > 0);
        // The pixel buffer holds one element per framebuffer pixel.
        assertEquals(LeptonRenderer.framebufferWidth * LeptonRenderer.framebufferHeight, LeptonRenderer.PIXEL_BUFFER.length);
        AppHost.frame();
        // A further frame must not save a second picture, so exactly one jpg remains.
        assertEquals(1, pictures.listFiles((dir, name) -> name.endsWith(".jpg")).length);
    }
}
