/*
 * Puts the renderer into emulated VR and supplies the camera model-view matrix each frame. The
 * matrix comes from an ARCore session when one is running and otherwise from the rotation vector
 * sensor. initialize sets the flags and tells JavaScript; on Daydream or ARCore devices it also
 * starts the sensor listener, and on ARCore devices the ARCore session. onSensorChanged copies
 * sensor values into rotation and getModelView reads them, both holding the lock of the listener
 * instance, so start must run before getModelView. getModelView also sets PSI_RAD and ORIG_THETA,
 * which adjustFOV and reset use.
 */
package com.brivorio.android.lepton;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import com.google.ar.core.Camera;
import com.google.ar.core.Config;
import com.google.ar.core.Frame;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.SessionPausedException;

public class LeptonVREmulation implements SensorEventListener
{
	private static String TAG = "Lepton";
	/**
	 * When false, getModelView uses the sensor even if an ARCore session is running.
	 */
	public static boolean USE_ARCORE = true;

	private static SensorManager sensorManager;
	private static Sensor rotationSensor;
	private static LeptonVREmulation thisVREmulation;
    private static float[] cameraModelView = new float[16];
    
    /**
     * First three rotation vector components from the latest sensor event, guarded by the
     * thisVREmulation lock.
     */
    static float[] rotation = new float[3];
    /**
     * After a sensor-based getModelView, holds azimuth, pitch and roll in degrees, taken from the
     * remapped matrix.
     */
    public static float[] angles = new float[3];
    static float[] temp = new float[16];

	/**
	 * Sentinel: any value at or below -9999 means not yet recorded. The first getModelView stores
	 * a value, and reset restores the sentinel.
	 */
	static float ORIG_THETA = -10000;
	/**
	 * Head roll in radians, written by getModelView and read by adjustFOV.
	 */
	static float PSI_RAD;
	static { MatrUtil.loadIdentity(cameraModelView); }

    private static Session session;
    private static Camera arCamera;
    private static Config config;
    private static Frame frame;
    private static AlertDialog choiceDialog;

	private static float[] frameModelView = new float[16];
	/**
	 * Name of the external texture ARCore writes the camera image into; starts at 0.
	 */
	private static int[] texID = new int[1];
	private Pose pose;

	static public void initialize()
	{
		LeptonRenderer.VR_EMULATION = true;
		VR.stereoPass = 0;
		VR.PRODUCT_TOUR_MODE = false;
		// Need to be careful here - JavaScript function invoked by message queue later
		UI.execute("var VR_EMULATION = true;");
		Log.w(TAG,"VR_EMULATION = true");
   		UI.fireEvent("vrDisplayOn(true,EVR)");
   		
   		if (Lepton.DAYDREAM_DEVICE || Lepton.ARCORE_DEVICE)  {
   			LeptonRenderer.VR_EMULATION_ORI = true;
   			LeptonVREmulation.start();
   		}
   		
   		// See if ARCore is available
    	if (Lepton.ARCORE_DEVICE) {
    		startARCoreSession();
    	}
 		Log.w(TAG,"***** WebView removed from hierarchy");
	}

	/**
	 * If the Session constructor throws, session is left as it was; if a later step throws,
	 * session is set to null. allocateTexture makes GL calls, so this needs a current GL context
	 * on the calling thread.
	 */
	private static void startARCoreSession()
	{
		// Create ARCore AR session
		try {
			session = new Session(Lepton.activity);
		} catch (Exception e) {
			Log.e(TAG,"ARCore refused to initialize AR!");
			return;
		}
		config = new Config(session);
		session.configure(config);
		try {
			session.setDisplayGeometry(Lepton.tangoAndroidRotation, LeptonRenderer.framebufferWidth, LeptonRenderer.framebufferHeight);
			allocateTexture();
			session.setCameraTextureName(texID[0]);
			session.resume();
	   		Log.w(TAG,"***** ARCore session resumed!");
		} catch (Exception e) {
			System.err.println(e);
			session = null;   // not running: getModelView falls back to the sensor
		}
	}
	
	/**
	 * Creates the texture only when glIsTexture does not recognise texID, as on first use since
	 * texID starts at 0. It binds the texture on unit 8 as an external OES texture with clamped
	 * edges and linear filtering.
	 */
	private static void allocateTexture()
	{
		if (texID[0] == -1 || !GLES20.glIsTexture(texID[0]) )
		{
			GLES20.glGenTextures(1, texID, 0);
			GLES20.glActiveTexture(GLES20.GL_TEXTURE8);
			GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texID[0]);
			GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T,GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);
			session.setCameraTextureName(texID[0]);
		}
	}

	static public void start()
 	{
		Log.w(TAG,"***** Start LeptonVREmulation(Gravity) session for emulated VR");
		// The listener of an earlier start is replaced, not kept running beside the new one
		if (thisVREmulation != null) sensorManager.unregisterListener(thisVREmulation);
		sensorManager = (SensorManager)Lepton.activity.getSystemService(Context.SENSOR_SERVICE);
		Log.w(TAG,"***** sensorManager created");
	  	rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
	  	thisVREmulation = new LeptonVREmulation();
	  	// Sampling period of 1000 microseconds, with no batching latency.
	  	sensorManager.registerListener(thisVREmulation, rotationSensor,1000,0);
	}
	
	// Fills modelView with the camera model view matrix, from ARCore or from the rotation vector sensor (ORI)
	static public void getModelView( float[] modelView )
	{
		// Throws NullPointerException if start has not run, since thisVREmulation is then null.
		synchronized (thisVREmulation)
		{
			if (USE_ARCORE && Lepton.ARCORE_DEVICE && session!=null)
			{
				boolean useARCore = false;
				try
				{
					// A CameraNotAvailableException returns with modelView unchanged. A
					// SessionPausedException leaves useARCore false, so the method also returns
					// without writing modelView and does not fall back to the sensor.
					frame = session.update();
					useARCore = true;
				}
				catch (CameraNotAvailableException e)
				{
					Log.e(TAG,"Camera not available");
					return;
				}
				catch (SessionPausedException e)
				{
					Log.e(TAG,"Session paused");
				}
				if (useARCore)
				{
					arCamera = frame.getCamera();
					arCamera.getViewMatrix(modelView,0);
					// Scales ARCore metres into model units. With mm = 1, s = 0.001, so 1 m
					// becomes 1000. Without a model, mm is 1 as a model's default.
					float s = (Lepton.MODEL != null ? Lepton.MODEL.mm : 1)/1000.0f;
					modelView[12]/=s; modelView[13]/=s; modelView[14]/=s;
					
			        // PSI_RAD is the roll taken from the view matrix. ORIG_THETA is taken once,
			        // from the first ARCore frame after startup or reset.
			        PSI_RAD = -(float)Math.atan2(modelView[4], modelView[5]);  // left-right head tilt or roll
					float THETA_RAD = (float)Math.atan2(modelView[6], modelView[10]);  // up-down motion or pitch
				 	if (ORIG_THETA <= -9999) ORIG_THETA = (float)Math.atan2(-modelView[2],Math.sqrt(modelView[6]*modelView[6]+modelView[10]*modelView[10]));
				}
				return;
			}
			// Without an ARCore session, use ORI
			SensorManager.getRotationMatrixFromVector(cameraModelView, rotation);
				    
			// The remapped matrix in temp only feeds getOrientation; modelView receives the matrix
			// before remapping.
			SensorManager.remapCoordinateSystem(cameraModelView, SensorManager.AXIS_X, SensorManager.AXIS_MINUS_Z, temp);
			SensorManager.getOrientation( temp, angles);
	  	    // Stored before the degree conversion, so PSI_RAD stays in radians while angles ends
	  	    // up in degrees.
	  	    PSI_RAD = angles[2];
	        for (int i=0; i<3; i++) angles[i] *= 57.29578f;  // radians to degrees

	       	if (ORIG_THETA <= -9999) ORIG_THETA = angles[0];
	       	
		    System.arraycopy(cameraModelView,0,modelView,0,16);  
		}
	}
    
	// called by SensorManager
	public void onAccuracyChanged(Sensor sensor, int accuracy)
 	{
 	}
    
	/**
	 * Runs on the sensor thread; copying under the same lock keeps getModelView from reading a
	 * half-written vector.
	 */
	public void onSensorChanged( SensorEvent event)
	{
	    synchronized (thisVREmulation)
		{
	        System.arraycopy(event.values, 0, rotation, 0, 3);  //ORI
		}
   }

	/**
	 * The next getModelView records a new ORIG_THETA.
	 */
	static public void reset()
	{
		ORIG_THETA = -10000;
  }
	
	/**
	 * Blends FOV with FOV/widthHack by an eased head-roll weight: |roll| in degrees maps through
	 * |deg-90|/90, so 0 or 180 degrees gives 1 and 90 gives 0 before easing. Example: a 1920x1080
	 * framebuffer gives Awindow 1.778 and widthHack 1.389, so FOV 90 is blended between 90 and
	 * 64.8. A 1080x1920 framebuffer is inverted to the same ratio.
	 */
	public static float adjustFOV( float FOV )
	{
		float easeTilt = (float)Math.abs(PSI_RAD / Math.PI * 180.0f); // degrees of head tilt
		easeTilt = Math.abs(easeTilt-90)/90;
		easeTilt = Ease.easeInOutCubic(easeTilt);
		
		// hack: portrait projection widens the field of view
		float Awindow = (float)LeptonRenderer.framebufferWidth/LeptonRenderer.framebufferHeight;
		if (Awindow<1) Awindow = 1/Awindow;
		// Awindow = 1 -> 1
		// Awindow = 2 -> 1.5
		// Awindow = 3 -> 2
		// (Awindow-1)/2+1 {1..3} -> {1..2}
		float widthHack = ((Awindow-1.0f)/2.0f + 1.0f);
		FOV = (FOV*easeTilt + (1-easeTilt)*(FOV/widthHack) );  // make it wider for portrait mode
		return FOV;
	}
	
}
