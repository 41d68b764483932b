/*
 * Runs the app's activity against a local content server and checks how the sample model is placed
 * once AR starts or is refused. setUp clears the static AR state and, by reflection, the private
 * device-checked flag so the device check runs again for each activity. loadSample copies the stub
 * model, loads it and draws frames until its scripts finish, after which the page's camera is in
 * MODELVIEW_MATRIX. With AR on, every expected world transform is computed by placed as the scene
 * anchor's pose times the object's local transform.
 */
package com.brivorio.android.lepton.vce3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.brivorio.android.lepton.ContentManagerQS;
import com.brivorio.android.lepton.Lepton;
import com.brivorio.android.lepton.LeptonARCore;
import com.brivorio.android.lepton.LeptonObject;
import com.brivorio.android.lepton.LeptonRenderer;
import com.brivorio.android.lepton.LeptonScript;
import com.brivorio.android.lepton.LeptonView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

// AR placement on the default (phone-sized) screen, on the AR stand-in: a device resting where its
// session started, so the AR camera is the session's origin and a world transform is the anchor's
// pose times the local transform (the sample model is in metres)
@RunWith(HostRunner.class)
public class ARPlacementTest
{
    private ContentServer server;
    private ActivityController<VCE3D> controller;

    @Before
    public void setUp() throws Exception
    {
        Field checked = Lepton.class.getDeclaredField("SPECIAL_DEVICE_CHECKED");
        checked.setAccessible(true);
        checked.setBoolean(null, false);
        Lepton.arcore = null;
        Lepton.ARCORE_DEVICE = false;
        Lepton.views = null;  // the panel of an earlier test's activity, which would take the check
        ContentManagerQS.thisContentManager = null;
        server = ContentServer.start(0);
        // The content address is set before the app starts, where it is read.
        System.setProperty(AppHost.CONTENT_URL, server.url());
        controller = AppHost.start();
        ContentManagerQS.stopThreads();
        Lepton.INSTART_MODE = false;
    }

    @After
    public void tearDown()
    {
        LeptonRenderer.unload3DModel();
        AppHost.frame();
        Lepton.arcore = null;
        Lepton.ARCORE_DEVICE = false;
        // One test turns MULTIOBJECT on; it is static, so it is turned off here.
        LeptonARCore.MULTIOBJECT = false;
        ContentManagerQS.stopThreads();
        ContentManagerQS.thisContentManager = null;
        server.stop();
    }

    // The sample model loaded and drawn until its init script has set the page's camera
    private static void loadSample() throws Exception
    {
        File dir = new File(ContentManagerQS.APP_DIR, "sample");
        dir.mkdirs();
        for (File f : new File("stubs/content/sample").listFiles())
        {
            Files.copy(f.toPath(), new File(dir, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        LeptonRenderer.load3DModel("sample");
        AppHost.frame();
        // At most 100 rounds of 20 ms, about 2 seconds, for the init script to finish.
        for (int i = 0; i < 100 && LeptonScript.isRunning(); i++)
        {
            Thread.sleep(20);
            AppHost.frame();
        }
        assertFalse(LeptonScript.isRunning());
    }

    private static float[] placed(LeptonObject obj)
    {
        float[] m = new float[16];
        Lepton.SCENE.anchor.getPose().toMatrix(m, 0);
        // The left operand is a copy because Matrix.multiplyMM gives undefined results when the
        // result array overlaps an input.
        android.opengl.Matrix.multiplyMM(m, 0, m.clone(), 0, obj.localTransform, 0);
        return m;
    }

    @Test
    public void cameraGrantedPlacesTheModelWhereThePageShowedItAndKeepsItAtItsAnchor() throws Exception
    {
        assertTrue(Arrays.asList(shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.CAMERA));
        loadSample();
        float[] pageCamera = Lepton.MODELVIEW_MATRIX.clone();

        AppHost.answerPermissions(true);
        assertNotNull(Lepton.arcore);
        assertFalse(Lepton.ARCoreMode());
        // AR is created on the permission answer but takes over only at the next frame.
        AppHost.frame();
        assertTrue(Lepton.ARCoreMode());
        LeptonObject box = Lepton.MODEL.objects.get("box");
        // The scene's origin lands where the page's camera had put it: the translations at 12 to
        // 14 match.
        assertArrayEquals(Arrays.copyOfRange(pageCamera, 12, 15), Arrays.copyOfRange(placed(Lepton.SCENE), 12, 15), 1e-5f);
        assertArrayEquals(placed(box), box.worldTransform, 1e-5f);

        // The page's camera no longer moves the model, a pause keeps the placement, and with
        // MULTIOBJECT an object with its own anchor is placed by it
        LeptonView.CAMERA.theta += 90;
        controller.pause().resume();
        LeptonARCore.MULTIOBJECT = true;
        Lepton.SCENE.y = 1;
        Lepton.SCENE.dirty = true;
        AppHost.frame();
        assertTrue(Lepton.ARCoreMode());
        assertEquals(1, Lepton.SCENE.localTransform[13], 0);
        assertArrayEquals(placed(Lepton.SCENE), Lepton.SCENE.worldTransform, 1e-5f);
    }

    @Test
    public void refusedCameraLeavesAROffAndTheModelDrawnAsUsual() throws Exception
    {
        AppHost.answerPermissions(false);
        assertFalse(Lepton.ARCORE_DEVICE);
        assertNull(Lepton.arcore);
        assertFalse(controller.get().isFinishing());

        loadSample();
        float[] pageCamera = Lepton.MODELVIEW_MATRIX.clone();
        LeptonView.CAMERA.theta += 90;
        AppHost.frame();
        assertFalse(Lepton.ARCoreMode());
        // Without AR the turned camera changes the modelview, and the scene's world transform is
        // that modelview exactly.
        assertFalse(Arrays.equals(pageCamera, Lepton.MODELVIEW_MATRIX));
        assertArrayEquals(Lepton.MODELVIEW_MATRIX, Lepton.SCENE.worldTransform, 0);
    }
}
