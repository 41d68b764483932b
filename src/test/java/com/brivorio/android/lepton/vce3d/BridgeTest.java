package com.brivorio.android.lepton.vce3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.brivorio.android.lepton.ContentManagerQS;
import com.brivorio.android.lepton.Lepton;
import com.brivorio.android.lepton.PointLights;
import com.brivorio.android.lepton.UI;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import javax.imageio.ImageIO;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// The page's commands, sent as the page sends them, reach their handlers
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageRecorder.class)
public class BridgeTest
{
    private ContentServer server;

    @Before
    public void setUp() throws Exception
    {
        PageRecorder.SCRIPTS.clear();
        server = ContentServer.start(0);
        System.setProperty(AppHost.CONTENT_URL, server.url());
        AppHost.start();
    }

    @After
    public void tearDown()
    {
        ContentManagerQS.stopThreads();
        server.stop();
        System.clearProperty(ZXingScannerView.IMAGE);
    }

    @Test
    public void unknownCommandIsReportedToThePage()
    {
        UI.thisJSInterface.exec("setPositon obj 0 1 0");
        assertNotNull(PageRecorder.await("console.error(\"Unknown command: setPositon obj 0 1 0\")"));
    }

    @Test
    public void downloadFetchesItsFileFromTheServer() throws Exception
    {
        byte[] served = Files.readAllBytes(new File(server.root(), "index.html").toPath());
        UI.thisJSInterface.exec("downloadAPI extra%2Fcopy.html " + server.url() + "/index.html 0123");
        assertNotNull(PageRecorder.await("downloaded(extra/copy.html,100," + served.length + ")"));
        assertArrayEquals(served, Files.readAllBytes(new File(ContentManagerQS.APP_DIR, "extra/copy.html").toPath()));
    }

    @Test
    public void pointLightIsAdded() throws Exception
    {
        Field lights = PointLights.class.getDeclaredField("pointLights");
        lights.setAccessible(true);
        ((Map<?, ?>) lights.get(null)).clear();
        Lepton.POINT_LIGHTS_AUTO = false;
        UI.thisJSInterface.exec("addPointLight lamp 1 2 3");
        AppHost.frame();
        assertTrue(((Map<?, ?>) lights.get(null)).containsKey("lamp"));
    }

    @Test
    public void scannedCodeReachesThePage() throws Exception
    {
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
        System.setProperty(ZXingScannerView.IMAGE, png.getPath());

        UI.thisJSInterface.exec("scanQR");
        assertNotNull(PageRecorder.await("lepton.fireEvent(\"QR(Pump \\\"X\\\" 7)\")"));
    }
}
