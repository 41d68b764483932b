// The host's part under Robolectric: creates VCE3D as Android would, starts the ContentManagerQS
// service from the intent the activity started, calls the renderer's surface callbacks and frames
// as the GL thread would, starts the QR scanner activity when the app asks for it, and hands each
// line of standard input to the page's bridge. The device is on Wi-Fi and its speech engine is
// ready; dialogs are printed, and an input line "press <button>" presses a button of the dialog
// showing; "press Back" presses the device's Back key, "press Home" sends the app to the background
// and "press VCE3D" (its launcher icon) brings it back; "sayText <text>" and "abortSpeech" go to
// the page's speech bridge as the page's sayText() and abortSpeech() send them. With the setting
// vce3d.device (a folder) the app's files persist from one start to the next, as on a device; with
// vce3d.offline=true the device has no network. TLS is this machine's (Conscrypt off), which trusts
// the content server stand-in's certificate.
package com.brivorio.android.lepton.vce3d;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Button;

import com.brivorio.android.lepton.ContentManagerQS;
import com.brivorio.android.lepton.Lepton;
import com.brivorio.android.lepton.LeptonTTS;
import com.brivorio.android.lepton.LeptonTTSInterface;
import com.brivorio.android.lepton.QRCode;
import com.brivorio.android.lepton.UI;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;
import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(HostRunner.class)
@Config(shadows = PrintingWebView.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AppHost
{
    public static final String CONTENT_URL = "vce3d.content.url";
    private static final String END = new String("end of input");
    private static String dialogShown;
    private static boolean background; // the app is in the background, its GL view paused

    @Test
    public void run() throws Exception
    {
        ShadowLog.stream = System.out;
        String device = System.getProperty("vce3d.device");
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        if (device != null && new File(device).isDirectory())
        {
            copy(new File(device).toPath(), files.toPath());
        }
        setOnline(!Boolean.getBoolean("vce3d.offline"));
        String link = System.getProperty("vce3d.link"); // started by a link, e.g. vce3d://page2.html
        ActivityController<VCE3D> controller = start(link == null ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        answerPermissions(true);
        VideoDecoder.install();
        // The device's speech engine is ready
        shadowOf(LeptonTTS.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        LeptonTTSInterface leptontts = (LeptonTTSInterface) shadowOf(UI.webView).getJavascriptInterface("leptontts");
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
            String key = line != null && line.startsWith("press ") ? line.substring(6) : null;
            if (key != null && !background && key.equals("Back"))
            {
                Dialog dialog = showing();
                back(dialog != null ? dialog : Lepton.activity);
                if (Lepton.activity.isFinishing())
                {
                    System.out.println("Launch: Back left VCE3D, which finished");
                    break;
                }
            }
            else if (key != null && !background && key.equals("Home"))
            {
                controller.pause().stop();
                background = true;
            }
            else if (key != null && background && key.equals("VCE3D"))
            {
                // the singleTask activity comes back; the GL view's surface too, in the context it kept
                controller.restart().resume();
                background = false;
                if (Lepton.renderer.getPreserveEGLContextOnPause())
                {
                    Lepton.renderer.onSurfaceChanged(null, Lepton.renderer.getWidth(), Lepton.renderer.getHeight());
                }
                else
                {
                    surface();
                }
            }
            else if (key != null)
            {
                System.out.println(press(key) ? "PRESSED " + key : "NO BUTTON " + key);
            }
            else if (line != null && line.startsWith("sayText "))
            {
                // as the page's sayText(text, function spoken() {...}) calls the speech bridge
                leptontts.sayText(line.substring(8), "function spoken() { }");
                System.out.println("SPOKEN " + shadowOf(LeptonTTS.tts).getLastSpokenText());
            }
            else if (line != null && line.equals("abortSpeech"))
            {
                leptontts.abortSpeech();
            }
            else if (line != null && !line.trim().isEmpty())
            {
                System.out.println("PAGE> " + line);
                UI.thisJSInterface.exec(line);
            }
            frame();
        }
        controller.pause().stop().destroy();
        if (device != null)
        {
            ContentManagerQS.stopThreads();
            copy(files.toPath(), new File(device).toPath());
        }
    }

    // Replaces the folder to with a copy of the folder from
    private static void copy(Path from, Path to) throws IOException
    {
        if (Files.exists(to))
        {
            try (Stream<Path> old = Files.walk(to))
            {
                old.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        try (Stream<Path> all = Files.walk(from))
        {
            for (Path p : (Iterable<Path>) all::iterator)
            {
                Files.copy(p, to.resolve(from.relativize(p).toString()));
            }
        }
    }

    // Creates and resumes VCE3D, lays it out, and starts the service it asked for
    public static ActivityController<VCE3D> start()
    {
        return start(null);
    }

    // Started by a link when intent has one
    public static ActivityController<VCE3D> start(Intent intent)
    {
        // The phone's back camera, which Lepton looks up on resume when AR is on
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        ActivityController<VCE3D> controller = Robolectric.buildActivity(VCE3D.class, intent).setup();
        controller.visible();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (service != null)
        {
            Robolectric.buildService(ContentManagerQS.class, service).create().startCommand(0, 1);
        }
        surface();
        return controller;
    }

    // The GL thread's callbacks for a new surface
    private static void surface()
    {
        Lepton.renderer.onSurfaceCreated(null, null);
        Lepton.renderer.onSurfaceChanged(null, Lepton.renderer.getWidth(), Lepton.renderer.getHeight());
    }

    // The device's Back key, as Android hands it to the window in front
    private static void back(Window.Callback window)
    {
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The user answers the app's last permission request: the camera as allowCamera says, the others
    // (normal permissions, granted on install) granted; Android hands the answer to the activity
    public static void answerPermissions(boolean allowCamera)
    {
        Activity activity = Lepton.activity;
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null)
        {
            return;
        }
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        app.grantPermissions(request.requestedPermissions);
        if (!allowCamera)
        {
            app.denyPermissions(Manifest.permission.CAMERA);
        }
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++)
        {
            results[i] = activity.checkSelfPermission(request.requestedPermissions[i]);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    // One frame as the GL thread would draw it, then the main thread's pending work
    public static void frame()
    {
        if (!background)
        {
            Lepton.renderer.onDrawFrame(null);
        }
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        if (started != null && started.getComponent() != null
                && started.getComponent().getClassName().equals(QRCode.class.getName()))
        {
            Robolectric.buildActivity(QRCode.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        printDialog();
    }

    // The device's network: Wi-Fi, or none
    public static void setOnline(boolean online)
    {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    // The dialog in front of the activity, or null
    private static Dialog showing()
    {
        Dialog showing = null;
        for (Dialog d : ShadowDialog.getShownDialogs())
        {
            showing = d.isShowing() ? d : showing;
        }
        return showing;
    }

    // Prints the dialog showing when it appears or changes
    private static void printDialog()
    {
        String text = null;
        for (Dialog d : ShadowDialog.getShownDialogs())
        {
            if (d.isShowing() && d instanceof AlertDialog)
            {
                text = "DIALOG " + shadowOf((AlertDialog) d).getTitle() + ": " + shadowOf((AlertDialog) d).getMessage();
                for (int which = -1; which >= -3; which--)
                {
                    Button b = ((AlertDialog) d).getButton(which);
                    text += b != null && b.getVisibility() == Button.VISIBLE ? " [" + b.getText() + "]" : "";
                }
            }
        }
        if (text != null && !text.equals(dialogShown))
        {
            System.out.println(text);
        }
        dialogShown = text;
    }

    // Presses the button of a showing dialog as the user would; false if no dialog shows it
    public static boolean press(String button)
    {
        for (Dialog d : ShadowDialog.getShownDialogs())
        {
            for (int which = -1; which >= -3 && d.isShowing() && d instanceof AlertDialog; which--)
            {
                Button b = ((AlertDialog) d).getButton(which);
                if (b != null && b.getVisibility() == Button.VISIBLE && b.getText().toString().equals(button))
                {
                    b.performClick();
                    shadowOf(Looper.getMainLooper()).idle();
                    return true;
                }
            }
        }
        return false;
    }
}
