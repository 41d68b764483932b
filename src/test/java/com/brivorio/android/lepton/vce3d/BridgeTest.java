/*
 * Checks that commands sent through UI.thisJSInterface.exec, as the page sends them, reach their
 * handlers. Each test starts the app against a local content server with the PageRecorder shadow,
 * which keeps every script sent to the page in SCRIPTS. A test either draws frames and then reads
 * the model's state, or waits with PageRecorder.await for the exact script a handler sends back.
 * setUp empties the recorded scripts and the content manager first, so earlier tests leave no
 * callbacks or threads behind.
 */
package com.brivorio.android.lepton.vce3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;

import com.brivorio.android.lepton.ColladaTransform;
import com.brivorio.android.lepton.ContentManagerQS;
import com.brivorio.android.lepton.Digger;
import com.brivorio.android.lepton.Lepton;
import com.brivorio.android.lepton.LeptonObject;
import com.brivorio.android.lepton.LeptonRenderer;
import com.brivorio.android.lepton.LeptonView;
import com.brivorio.android.lepton.PointLights;
import com.brivorio.android.lepton.ShaderPostProc;
import com.brivorio.android.lepton.Shaders;
import com.brivorio.android.lepton.UI;
import com.brivorio.android.lepton.VideoTexture;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;

import javax.imageio.ImageIO;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

// The page's commands, sent as the page sends them, reach their handlers
@RunWith(HostRunner.class)
@Config(shadows = PageRecorder.class)
public class BridgeTest
{
    private ContentServer server;

    @Before
    public void setUp() throws Exception
    {
        PageRecorder.SCRIPTS.clear();
        ContentManagerQS.thisContentManager = null;
        ContentManagerQS.thisContentManagerThread = null;
        server = ContentServer.start(0);
        System.setProperty(AppHost.CONTENT_URL, server.url());
        AppHost.setOnline(true);
        AppHost.start();
    }

    @After
    public void tearDown()
    {
        LeptonRenderer.unload3DModel();
        AppHost.frame();
        ContentManagerQS.stopThreads();
        server.stop();
        System.clearProperty(ZXingScannerView.IMAGE);
    }

    @Test
    public void sceneEditChangesItsObject() throws Exception
    {
        PageRecorder.loadSample();
        LeptonObject box = Lepton.MODEL.objects.get("box");
        // The command is applied by the next frame, not during exec.
        UI.thisJSInterface.exec("setPosition box 1 2 3");
        AppHost.frame();
        assertArrayEquals(new float[] {1, 2, 3}, new float[] {box.x, box.y, box.z}, 0);
    }

    @Test
    public void scriptPlaysAndMovesItsObject() throws Exception
    {
        PageRecorder.loadSample();
        LeptonObject box = Lepton.MODEL.objects.get("box");
        UI.thisJSInterface.exec("setPosition box 0 0 0");
        UI.thisJSInterface.exec("addScriptFromUI {\"id\": \"up\", \"at\": [{\"t\": 0, \"sequence\": \"lift\", \"wp\": 0, \"next\": 1},"
                + " {\"t\": 0.3, \"sequence\": \"lift\", \"wp\": 1}]}");
        UI.thisJSInterface.exec("playScript up");
        assertNotNull(PageRecorder.await("scriptDone(up)"));
        // The script is done when scriptDone(up) is sent; 1.5 is the y of the lift sequence's
        // waypoint 1.
        assertEquals(1.5f, box.y, 1e-4);
    }

    @Test
    public void colladaGetterCallsThePagesCallback() throws Exception
    {
        PageRecorder.loadSample();
        Lepton.MODEL.COLLADA = true;
        // An empty transforms list, so the translate is the only transform and the getter returns
        // exactly its values, as floats.
        Lepton.MODEL.objects.get("box").transforms = new ArrayList<ColladaTransform>();
        UI.thisJSInterface.exec("setColladaTranslate box 4 5 6");
        UI.thisJSInterface.exec("getColladaTranslate box gotTranslate");
        assertNotNull(PageRecorder.await("gotTranslate(4.0,5.0,6.0);"));
    }

    @Test
    public void splineIsCreated() throws Exception
    {
        PageRecorder.loadSample();
        UI.thisJSInterface.exec("create3DSpline trail floor.png 1 1 true 90 0,0,0,1,1,0,0,1,2,1,0,1 20 0,0,1,1 true");
        AppHost.frame();
        LeptonObject trail = Lepton.MODEL.objects.get("trail");
        assertNotNull(trail.spline3D);
        // The spline's box corner x is expected near 2, the largest x of its points.
        assertEquals(2, trail.bb[7][0], 1);
    }

    @Test
    public void videoCommandReachesVideoTexture() throws Exception
    {
        UI.thisJSInterface.exec("setVideoVolume paint 0.5");
        // Sent before the sample loads, so paint is not yet a material and the page gets an error.
        assertNotNull(PageRecorder.await("console.error(\"Invalid material paint in setVideoVolume\")"));
        PageRecorder.loadSample();
        File clip = new File(ContentManagerQS.APP_DIR, "clip.mp4");
        Files.write(clip.toPath(), new byte[16]);
        // The clip is 16 zero bytes; the media info gives it duration 1000 and no preparation
        // delay, so it starts at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        UI.thisJSInterface.exec("playVideoTexture paint clip.mp4 true");
        assertNotNull(PageRecorder.await("videoStarted(paint)"));
        VideoTexture first = Lepton.MODEL.materialsByName.get("paint").texture.videoTexture;
        assertNotNull(first);

        Field player = VideoTexture.class.getDeclaredField("player");
        player.setAccessible(true);
        ShadowMediaPlayer firstPlayer = Shadows.shadowOf((MediaPlayer) player.get(first));
        UI.thisJSInterface.exec("playVideoTexture paint clip.mp4 true");
        AppHost.frame();
        assertNotSame(first, Lepton.MODEL.materialsByName.get("paint").texture.videoTexture);
        // Playing again makes a new video texture, and the first player is left in the END state.
        assertEquals(ShadowMediaPlayer.State.END, firstPlayer.getState());   // released
    }

    @Test
    public void unknownCommandIsReportedToThePage()
    {
        UI.thisJSInterface.exec("setPositon obj 0 1 0");
        // The error quotes the whole command as sent.
        assertNotNull(PageRecorder.await("console.error(\"Unknown command: setPositon obj 0 1 0\")"));
    }

    @Test
    public void downloadFetchesItsFileFromTheServer() throws Exception
    {
        byte[] served = Files.readAllBytes(new File(server.root(), "index.html").toPath());
        // as the page does, once the content is installed and the user has answered its dialog
        Thread install = ContentManagerQS.thisContentManagerThread;
        // At most 2000 rounds of 16 ms, pressing OK each time, until the install thread ends.
        for (int i = 0; i < 2000 && install.isAlive(); i++)
        {
            AppHost.press("OK");
            AppHost.frame();
            Thread.sleep(16);
        }
        // The target path is URL-encoded; the callback and file use it decoded, as
        // extra/copy.html, with 100 and the byte count.
        UI.thisJSInterface.exec("downloadAPI extra%2Fcopy.html " + server.url() + "/index.html 0123");
        assertNotNull(PageRecorder.await("downloaded(extra/copy.html,100," + served.length + ")"));
        assertArrayEquals(served, Files.readAllBytes(new File(ContentManagerQS.APP_DIR, "extra/copy.html").toPath()));
    }

    // The sample model loaded, and its point lights, none yet
    private static Map<?, ?> sampleWithoutPointLights() throws Exception
    {
        PageRecorder.loadSample();
        // Reads the private static map by reflection and empties it; the live map is returned, so
        // later additions show in it.
        Field lights = PointLights.class.getDeclaredField("pointLights");
        lights.setAccessible(true);
        Map<?, ?> pointLights = (Map<?, ?>) lights.get(null);
        pointLights.clear();
        return pointLights;
    }

    @Test
    public void pointLightIsAddedAndLightsItsObject() throws Exception
    {
        Map<?, ?> lights = sampleWithoutPointLights();
        UI.thisJSInterface.exec("setPointLights 0.5 0.8");
        UI.thisJSInterface.exec("addPointLight lamp 1 2 3");
        UI.thisJSInterface.exec("setPointLitObjects box true");
        AppHost.frame();
        AppHost.frame();
        assertTrue(lights.containsKey("lamp"));
        assertTrue(Lepton.MODEL.objects.get("box").isPointLit);
    }

    @Test
    public void autoPointLightsGoOverTheFloorUnderTheOrbitCamerasEye() throws Exception
    {
        Map<?, ?> lights = sampleWithoutPointLights();
        UI.thisJSInterface.exec("boxObjectTex ground floor 4 4 floor.png 0 0 1 1 true");
        UI.thisJSInterface.exec("setPosition ground 20 0 0");
        AppHost.frame();
        // the eye, 1 in front of the target, is over the ground; the origin is not
        LeptonView.CAMERA.x = 20;
        LeptonView.CAMERA.z = LeptonView.CAMERA.theta = LeptonView.CAMERA.phi = 0;
        LeptonView.CAMERA.dist = 1;
        UI.thisJSInterface.exec("setPointLights 0.5 0.8 2");
        AppHost.frame();
        assertEquals(4, lights.size());
    }

    @Test
    public void diggerIsSetOnItsOneMaterialPlane() throws Exception
    {
        UI.thisJSInterface.exec("createDigger hole box floor floor.png");
        PageRecorder.loadSample();
        UI.thisJSInterface.exec("setDigger hole 0.5");
        AppHost.frame();
        AppHost.frame();
        // The digger is made before the sample loads; once set, no error must have reached the
        // page.
        assertEquals("[]", PageRecorder.SCRIPTS.stream().filter(js -> js.startsWith("console.error")).toList().toString());
    }

    @Test
    public void diggerOnAPlaneWithDecreasingUVsDrawsOverTheWholeImage() throws Exception
    {
        UI.thisJSInterface.exec("createDigger hole box floor floor.png");
        PageRecorder.loadSample();
        float[] vertices = Lepton.MODEL.objects.get("floor").VERTEX_BUFFER;
        for (int k = 0; k < 6; k++)
        {
            // Each of the six vertices holds 8 floats, u and v at 3 and 4; both are set to 1 -
            // k/5, falling from 1 at k = 0 to 0 at k = 5.
            vertices[8 * k + 3] = vertices[8 * k + 4] = 1 - k / 5f;
        }
        UI.thisJSInterface.exec("setDigger hole 0.5");
        AppHost.frame();
        Digger hole = Digger.diggers.get("hole");
        for (String size : new String[] {"viewportWidth", "viewportHeight"})
        {
            Field f = Digger.class.getDeclaredField(size);
            f.setAccessible(true);
            // Each viewport size is expected to equal the texture's alphaWidth.
            assertEquals(Lepton.MODEL.textures.get("floor.png").alphaWidth, f.get(hole));
        }
    }

    @Test
    public void reappliedShaderTakesOverItsObjects() throws Exception
    {
        PageRecorder.loadSample();
        LeptonObject box = Lepton.MODEL.objects.get("box");
        UI.thisJSInterface.exec("applyShader grey box , 0.1");
        AppHost.frame();
        ShaderPostProc fading = box.shader;
        int program = Shaders.program[0];
        UI.thisJSInterface.exec("applyShader grey box , 0");
        // The faster call waits at most 100 frames of 16 ms for the fading shader to be replaced.
        for (int i = 0; i < 100 && box.shader == fading; i++)
        {
            AppHost.frame();
            Thread.sleep(16);
        }
        AppHost.frame();
        assertNotSame(fading, box.shader);
        assertTrue(Shaders.program[0] != program);   // rebuilt with the new shader's text

        // the one that took over has duration 0, so it goes at once
        ShaderPostProc instant = box.shader;
        UI.thisJSInterface.exec("applyShader grey box , 0");
        AppHost.frame();
        assertNotNull(box.shader);
        assertNotSame(instant, box.shader);
    }

    @Test
    public void shaderUniformGivenFewerValuesThanItsTypeIsSet() throws Exception
    {
        PageRecorder.loadSample();
        Files.write(new File(ContentManagerQS.APP_DIR, "tint.glsl").toPath(), "uniform vec3 tint;\ncurrColor.rgb *= tint;\n".getBytes());
        UI.thisJSInterface.exec("applyShader tint box , 0 tint.glsl");
        // The vec3 uniform gets a single value, and the shader must still be applied.
        UI.thisJSInterface.exec("setUniform tint 0.5");
        AppHost.frame();
        AppHost.frame();
        assertNotNull(Lepton.MODEL.objects.get("box").shader);
    }

    @Test
    public void scannedCodeReachesThePage() throws Exception
    {
        // The text holds quotes, so the page must receive them escaped inside fireEvent's string.
        BitMatrix code = new QRCodeWriter().encode("Pump \"X\" 7", BarcodeFormat.QR_CODE, 120, 120);
        BufferedImage image = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 120; y++)
        {
            for (int x = 0; x < 120; x++)
            {
                image.setRGB(x, y, code.get(x, y) ? 0 : 0xffffff);
            }
        }
        File png = File.createTempFile("qrcode", ".png");
        png.deleteOnExit();
        ImageIO.write(image, "png", png);
        // The scanner view reads the image to scan from this property, cleared in tearDown.
        System.setProperty(ZXingScannerView.IMAGE, png.getPath());

        UI.thisJSInterface.exec("scanQR");
        assertNotNull(PageRecorder.await("lepton.fireEvent(\"QR(Pump \\\"X\\\" 7)\")"));
    }
}
