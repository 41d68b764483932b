// The host's part under Robolectric: creates VCE3D as Android would, starts the ContentManagerQS
// service from the intent the activity started, calls the renderer's surface callbacks and frames
// as the GL thread would, starts the QR scanner activity when the app asks for it, and hands each
// line of standard input to the page's bridge.
package com.brivorio.android.lepton.vce3d;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.brivorio.android.lepton.ContentManagerQS;
import com.brivorio.android.lepton.Lepton;
import com.brivorio.android.lepton.QRCode;
import com.brivorio.android.lepton.UI;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrintingWebView.class)
public class AppHost
{
    public static final String CONTENT_URL = "vce3d.content.url";
    private static final String END = new String("end of input");

    @Test
    public void run() throws Exception
    {
        ShadowLog.stream = System.out;
        ActivityController<VCE3D> controller = start();
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in)))
            {
                for (String line; (line = in.readLine()) != null; )
                {
                    lines.add(line);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            lines.add(END);
        });
        reader.setDaemon(true);
        reader.start();
        for (;;)
        {
            String line = lines.poll(16, TimeUnit.MILLISECONDS);
            if (line == END)
            {
                break;
            }
            if (line != null && !line.trim().isEmpty())
            {
                System.out.println("PAGE> " + line);
                UI.thisJSInterface.exec(line);
            }
            frame();
        }
        controller.pause().stop().destroy();
    }

    // Creates and resumes VCE3D, lays it out, and starts the service it asked for
    public static ActivityController<VCE3D> start()
    {
        ActivityController<VCE3D> controller = Robolectric.buildActivity(VCE3D.class).setup();
        controller.visible();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (service != null)
        {
            Robolectric.buildService(ContentManagerQS.class, service).create().startCommand(0, 1);
        }
        Lepton.renderer.onSurfaceCreated(null, null);
        Lepton.renderer.onSurfaceChanged(null, Lepton.renderer.getWidth(), Lepton.renderer.getHeight());
        return controller;
    }

    // One frame as the GL thread would draw it, then the main thread's pending work
    public static void frame()
    {
        Lepton.renderer.onDrawFrame(null);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        if (started != null && started.getComponent() != null
                && started.getComponent().getClassName().equals(QRCode.class.getName()))
        {
            Robolectric.buildActivity(QRCode.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }
}
