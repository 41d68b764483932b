/*
 * Copies the sample model from stubs/content/sample into APP_DIR and checks what LeptonRenderer
 * builds from it: objects, meshes, materials and textures, the effects of the init script, and
 * unloading. setUp starts the app against a local ContentServer and stops the content threads at
 * once, so only the files the tests copy in are used. Each load request takes effect on a later
 * AppHost.frame. Other tests cover alpha triangles sorted to the front, a model with its geometry
 * file missing, sky images created by page commands, and the u range of a panorama mesh seen from
 * inside.
 */
package com.brivorio.android.lepton.vce3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.brivorio.android.lepton.ContentManagerQS;
import com.brivorio.android.lepton.Cubemap;
import com.brivorio.android.lepton.EquiRectMesh;
import com.brivorio.android.lepton.Lepton;
import com.brivorio.android.lepton.LeptonMaterial;
import com.brivorio.android.lepton.LeptonModel;
import com.brivorio.android.lepton.LeptonObject;
import com.brivorio.android.lepton.LeptonRenderer;
import com.brivorio.android.lepton.LeptonScript;
import com.brivorio.android.lepton.LeptonVRImage;
import com.brivorio.android.lepton.LeptonView;
import com.brivorio.android.lepton.UI;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

// The sample model of the stand-in content (stubs/content/sample), installed as a download leaves it
@RunWith(HostRunner.class)
public class ModelLoadTest
{
    private ContentServer server;

    @Before
    public void setUp() throws Exception
    {
        ContentManagerQS.thisContentManager = null;
        server = ContentServer.start(0);
        System.setProperty(AppHost.CONTENT_URL, server.url());
        AppHost.start();
        // Stops the download that AppHost.start begins and turns INSTART_MODE off, so files are
        // not taken from the server.
        ContentManagerQS.stopThreads();
        Lepton.INSTART_MODE = false;
        // Clears modelState and other globals set by an earlier init script, so the check in the
        // first test is fresh.
        UI.GLOBAL_VAR.clear();
    }

    @After
    public void tearDown()
    {
        // The unload completes on a frame, which is why tearDown runs one before stopping threads.
        LeptonRenderer.unload3DModel();
        AppHost.frame();
        ContentManagerQS.stopThreads();
        ContentManagerQS.thisContentManager = null;
        server.stop();
    }

    private static File install(String folder) throws Exception
    {
        // Replaces any earlier copies, so several folders can hold the sample and each test can
        // alter one file in its own folder.
        File dir = new File(ContentManagerQS.APP_DIR, folder);
        dir.mkdirs();
        for (File f : new File("stubs/content/sample").listFiles())
        {
            Files.copy(f.toPath(), new File(dir, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return dir;
    }

    private static int[] mesh(LeptonObject obj)
    {
        // Packs faces, material count, first material index, triangles of that material and vertex
        // buffer length for one comparison. For box: 12 faces, 12 * 3 * 8 = 288 floats at 8 floats
        // per vertex.
        return new int[] {obj.faces, obj.matLen, obj.mat[0], obj.matCount[0], obj.VERTEX_BUFFER.length};
    }

    @Test
    public void sampleModelLoadsPlaysItsInitScriptAndUnloads() throws Exception
    {
        install("sample");
        LeptonRenderer.load3DModel("sample");
        // Loading finishes on the next frame, and until then MODEL_LOADING stays true.
        assertTrue(LeptonRenderer.MODEL_LOADING);
        AppHost.frame();

        LeptonModel model = Lepton.MODEL;
        assertFalse(LeptonRenderer.MODEL_LOADING);
        // The order follows the model file with scene first; the other three objects are scene's
        // children.
        assertEquals(Arrays.asList("scene", "box", "floor", "halo"), Arrays.asList(model.objectsVector.stream().map(o -> o.objID).toArray()));
        assertSame(model.objects.get("scene"), Lepton.SCENE);
        assertEquals(3, Lepton.SCENE.children.length);
        assertArrayEquals(new int[] {12, 1, 0, 12, 12 * 3 * 8}, mesh(model.objects.get("box")));
        assertArrayEquals(new int[] {2, 1, 1, 2, 2 * 3 * 8}, mesh(model.objects.get("floor")));
        // 12 box triangles plus 2 floor triangles make 14, so halo adds none to the count.
        assertEquals(14, LeptonObject.sceneTriangleCount());
        LeptonMaterial paint = model.materials.get(0);
        assertEquals("paint", paint.matID);
        assertSame(model.lightMaps.elements().nextElement(), paint.lightMap);
        assertEquals(0.3f, Lepton.ambientLightIntensity, 1e-6);
        LeptonMaterial floor = model.materials.get(1);
        assertSame(model.textures.get("floor.png"), floor.texture);
        assertEquals(8, floor.texture.width);
        assertFalse(floor.texture.hasAlpha);
        assertEquals(1000, model.mm, 0);
        assertTrue(LeptonRenderer.INIT_SCRIPT_RUNNING);

        // The init script (0.5 s) moves the camera to its view and lifts the box with its sequence
        for (long end = System.nanoTime() + 5000000000L; LeptonRenderer.INIT_SCRIPT_RUNNING && System.nanoTime() < end; )
        {
            AppHost.frame();
            Thread.sleep(20);
        }
        assertFalse(LeptonRenderer.INIT_SCRIPT_RUNNING);
        assertEquals("ready", UI.GLOBAL_VAR.get("modelState"));
        assertEquals(1.5f, model.objects.get("box").y, 1e-6);
        assertEquals(6, LeptonView.CAMERA.dist, 1e-6);
        assertEquals("lepton.fireEvent(\"renderingStarted\")", shadowOf(UI.webView).getLastEvaluatedJavascript());
        LeptonObject halo = model.objects.get("halo");
        assertTrue(halo.ehlReady);
        assertSame(halo, model.objects.get("box").ehlObject.get(0));

        LeptonRenderer.unload3DModel();
        AppHost.frame();
        assertNull(Lepton.MODEL);
        assertNull(Lepton.SCENE);
        // -1 is expected again after unload, as before any model was loaded.
        assertEquals(-1, LeptonObject.vboID[0]);
    }

    @Test
    public void fakeAlphaTrianglesComeFirst() throws Exception
    {
        // The floor texture gets a transparent top left quarter, which only the second of the
        // floor's triangles covers (v is inverted by the mesh decoder)
        Bitmap bmp = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // Opaque gray 8x8 image with pixels x 0–3, y 0–3 made transparent.
        bmp.eraseColor(Color.GRAY);
        for (int x = 0; x < 4; x++)
            for (int y = 0; y < 4; y++)
                bmp.setPixel(x, y, Color.TRANSPARENT);
        try (FileOutputStream out = new FileOutputStream(new File(install("sample"), "floor.png")))
        {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        LeptonRenderer.load3DModel("sample");
        AppHost.frame();

        LeptonObject floor = Lepton.MODEL.objects.get("floor");
        assertTrue(Lepton.MODEL.materials.get(1).texture.hasAlpha);
        // One triangle of the floor's single material falls on transparent pixels.
        assertArrayEquals(new int[] {1}, floor.alphaCount);
        // Index 11 is vertex 1 at 8 floats per vertex with u at offset 3. That vertex lies in the
        // buffer's first triangle, so the alpha triangle has moved to the front.
        assertEquals(0, floor.VERTEX_BUFFER[8 + 3], 0);  // u of the second triangle's second vertex
        assertArrayEquals(new int[] {-1}, Lepton.MODEL.objects.get("box").alphaCount);   // untextured
    }

    @Test
    public void missingGeometryIsReportedAndLeavesNoModel() throws Exception
    {
        // A good model is loaded first so the test shows that a failed load also clears it.
        install("sample");
        LeptonRenderer.load3DModel("sample");
        AppHost.frame();
        new File(install("broken"), "geometry_raw.bin").delete();

        LeptonRenderer.load3DModel("broken");
        AppHost.frame();
        // After the failure there is no model, no loading flag and no buffer, and the page gets a
        // console.error naming the model.
        assertNull(Lepton.MODEL);
        assertNull(Lepton.SCENE);
        assertFalse(LeptonRenderer.MODEL_LOADING);
        assertEquals(-1, LeptonObject.vboID[0]);
        String js = shadowOf(UI.webView).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("console.error(\"3D model broken not loaded"));
    }

    @Test
    public void cubemapAndPanoramaFromThePageAreDrawnBehindTheScene() throws Exception
    {
        File dir = install("sky");
        // Six copies of floor.png named face0 to face5, so the face*.png pattern below matches six
        // files.
        for (int i = 0; i < 6; i++)
        {
            Files.copy(new File(dir, "floor.png").toPath(), new File(dir, "face" + i + ".png").toPath());
        }
        LeptonRenderer.load3DModel("sky");
        AppHost.frame();
        // Commands as the page sends them: a cubemap named sky from the six faces, with 6 VR
        // images expected.
        UI.thisJSInterface.exec("createVRImageCM sky sky/face*.png 100");
        AppHost.frame();
        assertEquals(6, Lepton.VRIMAGE_COUNT);

        // The panorama adds one image and deleting sky removes the six cubemap ones, leaving 1.
        UI.thisJSInterface.exec("createVRImage 360 pano sky/face0.png 50 undefined scene 0 0 0 0 0 0");
        UI.thisJSInterface.exec("deleteVRImage sky");
        AppHost.frame();
        assertEquals(1, Lepton.VRIMAGE_COUNT);
    }

    @Test
    public void panoramaSeenFromInsideSamplesOnlyItsImagesAreaOfTheTexture()
    {
        LeptonVRImage image = new LeptonVRImage();
        image.inner = true;
        image.onPOT_W = 0.5f;   // an image padded to twice its width in its power-of-two texture
        float[] mesh = new EquiRectMesh(image).mesh;
        // vcnt vertices of 8 floats each, with u at offset 3. With onPOT_W 0.5, every u must stay
        // within 0 to 0.5.
        for (int i = 0; i < EquiRectMesh.vcnt; i++)
        {
            float u = mesh[8 * i + 3];
            assertTrue("u " + u, u >= 0 && u <= 0.5f);
        }
    }
}
