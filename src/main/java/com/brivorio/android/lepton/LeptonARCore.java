package com.brivorio.android.lepton;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import com.google.ar.core.Anchor;
import com.google.ar.core.ArCoreApk;
import com.google.ar.core.Camera;
import com.google.ar.core.Config;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.exceptions.CameraNotAvailableException;

/**
 * AR placement on a phone. Created on the UI thread once the camera permission is granted; the
 * renderer drives it on the GL thread (update). The first frame of the session anchors the model
 * where the page's camera showed it; from then on the AR camera looks at the anchor.
 */
public class LeptonARCore
{
    private static String TAG = "Lepton";
    public static boolean MULTIOBJECT = false;  // objects with an anchor of their own are placed by it

    private Session session;
    private boolean resumed;
    private Anchor anchor;
    private int[] texID = new int[1];
    private float[] viewMatrix = new float[16];
    private float[] anchorMatrix = new float[16];
    private float[] anchorView = new float[16];

    public static boolean isSupported()
    {
        return ArCoreApk.getInstance().checkAvailability(Lepton.activity).isSupported();
    }

    public LeptonARCore()
    {
        try {
            session = new Session(Lepton.activity);
        } catch (Exception e) {
            Log.e(TAG, "ARCore refused to initialize AR!");
            return;
        }
        session.configure(new Config(session));
    }

    public boolean isPositioned()
    {
        return anchor != null;
    }

    // Called from onPause. The anchor is kept: the model is where it was when the session resumes.
    public synchronized void deactivate(boolean a, boolean b)
    {
        session.pause();
        resumed = false;
    }

    // Scripts move the objects under the anchor; the placement does not change
    public void animationStarted()
    {
    }

    public void animationEnded()
    {
    }

    // An object with its own anchor: the AR camera, its anchor, its local transform
    public void getWorldTransform(LeptonObject obj, float[] parentWorld)
    {
        obj.anchor.getPose().toMatrix(anchorMatrix, 0);
        toModelUnits(anchorMatrix);
        MatrUtil.multiply(anchorView, viewMatrix, anchorMatrix);
        MatrUtil.multiply(obj.worldTransform, anchorView, obj.localTransform);
    }

    // Each frame on the GL thread, with the page's camera in modelView: once the model is placed,
    // modelView becomes the AR camera looking at the anchor
    public synchronized void update(float[] modelView)
    {
        if (session == null)
            return;
        try {
            if (!resumed) {
                if (texID[0] == 0) {
                    GLES20.glGenTextures(1, texID, 0);
                    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texID[0]);
                    session.setCameraTextureName(texID[0]);
                }
                session.setDisplayGeometry(Lepton.tangoAndroidRotation, LeptonRenderer.framebufferWidth, LeptonRenderer.framebufferHeight);
                session.resume();
                resumed = true;
            }
            Camera camera = session.update().getCamera();
            if (anchor == null) {
                float s = Lepton.MODEL.mm/1000.0f;
                // The model's origin stays where the page's camera showed it, upright in the room
                float[] origin = { modelView[12]*s, modelView[13]*s, modelView[14]*s };
                anchor = session.createAnchor(Pose.makeTranslation(camera.getPose().transformPoint(origin)));
                Lepton.SCENE.anchor = anchor;
                Log.w(TAG, "***** ARCore model placed");
            }
            camera.getViewMatrix(viewMatrix, 0);
            toModelUnits(viewMatrix);
            anchor.getPose().toMatrix(anchorMatrix, 0);
            toModelUnits(anchorMatrix);
            MatrUtil.multiply(modelView, viewMatrix, anchorMatrix);
        } catch (CameraNotAvailableException e) {
            Log.e(TAG, "Camera not available");
        }
    }

    // ARCore metres into model units, as LeptonVREmulation
    private static void toModelUnits(float[] m)
    {
        float s = Lepton.MODEL.mm/1000.0f;
        m[12]/=s; m[13]/=s; m[14]/=s;
    }
}
