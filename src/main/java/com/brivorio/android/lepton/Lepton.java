/*
 * Runs the app's single activity. onCreate reads device and display metrics, settles the content
 * base URL from a launch link or a saved file, builds a Panel holding the renderer and the UI web
 * view, and then starts page or index loading through ContentManagerQS. Nearly all state sits in
 * public static fields that other classes read and write, so a recreated activity can reuse the UI
 * and the last page URL. onDestroy records loadedWebPageURL and DESTROY_TIME, which the next
 * onCreate uses to restore the page and to detect a real orientation change. Permission results
 * decide whether LeptonARCore is created, the ContainerVR browser is launched, or the process is
 * killed.
 */
package com.brivorio.android.lepton;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.StrictMode;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.khronos.opengles.GL10;

import org.java_websocket.WebSocket;
import org.java_websocket.exceptions.WebsocketNotConnectedException;

//
// Lepton app itself
//
public class Lepton extends Activity implements Runnable, SurfaceHolder.Callback
{
    public static final String TAG = "Lepton";
    //
    // Single place for production and quality assessment QA variants
    //
    public static final boolean SUPPORT_RAW_GEOMETRY = true;
    public static String BASE_DIR;
    // Parameterization
    public static boolean CONTAINERVR = false;
    /**
     * True on API level S and above. Then requestMyPermissions asks for the Bluetooth scan and
     * connect group instead of the location group, and onRequestPermissionsResult checks the
     * matching key permission.
     */
    public static boolean CONTAINERVR_NEW_BLUETOOTH_PERMISSIONS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    /**
     * While true, onResume skips its call to requestMyPermissions, so the permission request must
     * be made elsewhere.
     */
    public static boolean CONTAINERVR_PERMISSIONS_IN_SERVICE = true;
    public static boolean USE_APPS_KAONADN_NET = true;
    public static boolean LEPTONVR = false;
    public static boolean TELEPORT_ANYWHERE = true;
    public static boolean BLUETOOTH_ENABLED = false;
    public static boolean POINT_LIGHTS_ENABLED = false;
    public static boolean POINT_LIGHTS_AUTO = false;
    public static boolean CONSISTENT_Z = false;
    public static boolean CONSISTENT_Z_DEFAULT = false;
    public static boolean IGNORE_LIVE_SEGMENTS = false;
    public static boolean VR_ENABLED = false;
    public static boolean VR_ACTIVE = false;
    public static boolean KEEP_ALL_MODELS_IN_MEMORY = false;
    public static boolean REAL_OCCLUSION = false;
    public static boolean RECREATE_WEBVIEW = true;
    public static boolean PRELOAD = false;
    public static String WEBGL_URL = null;
    public static boolean PRODUCTION = true;
    public static boolean DONT_CHECK_FOR_INCREMENTAL_TOO_OFTEN = false;
    /**
     * When PRODUCTION is set, the static block below raises this to 1.0 minutes, so 0.5 applies
     * only to non-production builds.
     */
    public static float CHECK_FOR_INCREMENTAL_UPDATE_EVERY_N_MINUTES = 0.5f;
    public static boolean INSTART_ENABLED = true;
    public static boolean INSTART_MODE = false;
    public static boolean LEPTON_VIEWER = false;
    public static boolean PROGRESSIVE_TEXTURES = Version.VERSION_10_OR_Later;
    /**
     * Marked volatile so a value written on one thread is seen by the others without locking.
     */
    public static volatile int IS_PROGRESSIVE_UPDATE = 0;
    public static boolean LOADING_PROGRESSBAR = false;
    public static boolean KEEP_GZIPPED = Version.VERSION_10_OR_Later;
    public static boolean KEEP_GZIPPED_IN_PAR = Version.VERSION_10_OR_Later;
    /**
     * Copies KEEP_GZIPPED once, at class initialization. Static fields initialize in textual
     * order, so KEEP_GZIPPED already holds its value here, but later changes to it are not
     * followed.
     */
    public static boolean KEEP_GZIPPED_ASTC = KEEP_GZIPPED;
    public static boolean PRINT_EXTENSIONS = true;
    public static boolean TEST_WEBGL = false;
    public static boolean ACTUAL_MD5 = true;
    public static boolean CAN_HAVE_DYNAMIC_URL = true;
    public static boolean USE_SOCIAL_NETWORKS = false;
    public static boolean FORCE_USE_PRIMARY_MANIFEST = false;
    public static boolean TRACE = false;
    public static int RENDERMODE = 1; // 0-RENDERMODE_WHEN_DIRTY,1-RENDERMODE_CONTINUOUSLY
    public static boolean USE_COMPRESSED_TEXTURES = true;
    public static boolean USE_ETC_COMPRESSION = false;
    public static boolean USE_ASTC_COMPRESSION = false;
    public static boolean SUPPORTED_COMPRESSION_DETERMINED = false;
    public static boolean USE_ALPHA_SORT = true;
    public static boolean RENDER_ALPHA_ONLY = false;
    public static boolean RENDER_OPAQUE_ONLY = false;
    public static boolean RENDER_EHL = true;
    public static boolean RENDER_FOR_DIGGER = false;
    public static boolean USE_GRADIENT = true;
    public static boolean USE_BACK_BUTTON_TO_TOGGLE_XXX = false;
    public static boolean XXX = false;
    public static boolean BENCHMARKING = false;
    public static boolean SHOW_FPS = true;
    public static boolean VISUALIZE_HOTSPOTS = false;
    public static boolean VR_HOTSPOTS_VISIBLE = true;
    public static boolean VISUALIZE_RENDERED_HOTSPOTS = false;
    public static boolean CLEAR_DEPTH_ON_GRAD = true;
    public static boolean SIMULATE_CONTENT_CHANGES = false;
    public static boolean SIMULATE_ERRONEOUS_FILES = false;
    public static boolean SIMULATE_3G = false;
    /**
     * The production static block sets this to null, so any reader must allow a null vector.
     */
    public static Vector<String> SIMULATE_ERROR_ON_DOWNLOAD = new Vector<String>();
    public static boolean DETECT_FAKE_ALPHA = true;
    public static boolean ACCU_MEASURE = true;
    public static boolean USE_ISLIT_UNIFORM = true;
    public static boolean DIFFUSE_IN_LIGHTMAP = true;
    public static boolean OM_CULL = true;
    public static boolean SPHERICAL_NORMALS = false;
    public static boolean ALPHA_UNSORTED_ALWAYS = false;
    // Application specific identification
    public static String APP_NAME = "LeptonQA";
    // End of Parameterization
    public static String FILENAME_FROM_URL = null;
    public static boolean DXT_SUPPORTED = false;
    public static boolean ETC_SUPPORTED = false;
    public static boolean PVR_SUPPORTED = false;
    public static boolean ASTC_ENABLED = true;
    public static boolean ASTC_SUPPORTED = false;
    public static String UUID = null;
    public static UI ui = null;
    /**
     * Set to the newest instance in each onCreate. The delayed termination in
     * onRequestPermissionsResult reaches the activity through this field.
     */
    public static Lepton activity;
    public static Context context;
    public static LeptonRenderer renderer = null;
    /**
     * Holds the one Panel in the window. onCreate strips the old Panel's children before making a
     * new one, and onDestroy sets the field to null.
     */
    public static Panel views = null;
    public static int REFLECTED_LIGHTMAP = 1;
    /**
     * Example: 90 * DEG_TO_RAD gives about 1.5708.
     */
    public static float DEG_TO_RAD = 3.14159265f/180; // Degree-to-radian conversion constant
    public static LeptonModel MODEL = null;
    public static int COMMON_VERTEX_BUFFER_INDEX;
    public static LeptonObject SCENE = null;
    /**
     * Each matrix is 16 floats, one 4x4 matrix.
     */
    public static float[] MODELVIEW_MATRIX = new float[16];
    public static float[] MODELVIEW_MATRIX_ORIG = new float[16];
    public static float[] PROJECTION_MATRIX = new float[16];
    public static boolean isCullFaceEnabled = false;
    public static int TRI_COUNT;
    public static int ALPHA_TRI_COUNT;
    public static int REFL_TRI_COUNT;
    public static int BATCH_COUNT;
    public static int ALPHA_BATCH_COUNT;
    public static int ALPHA_SORT_COUNT;
    public static int VRIMAGE_COUNT;
    // VR-related constants&variables
    public static float FLOOR_MIN_X;
    public static float FLOOR_MAX_X;
    public static float FLOOR_MIN_Y;
    public static float FLOOR_MAX_Y;
    public static float FLOOR_MIN_Z;
    public static float FLOOR_MAX_Z;
    /**
     * When true, the next onResume only clears this flag and returns, skipping the renderer, web
     * view, audio and video resume.
     */
    private boolean ON_PAUSE_IGNORED = false;
    public static ArrayList<LeptonHotspot> hotspots = new ArrayList<>();
    public static double LAST_TIME;
    public static double CURRENT_TIME;
    public static double CAMERA_MOTION_LAST_TIME;
    /**
     * Saved from the web view in onDestroy and reloaded by the next onCreate. getURLFromURI clears
     * it when a link brings a new page.
     */
    public static String loadedWebPageURL = null;
    public static boolean HAS_BEEN_RECREATED_AFTER_UPDATE = false;

    private static boolean HAS_BEEN_DESTROYED = false;
    public static boolean handleBackButtonInUI = false;
    public static boolean dirtyMinY;
    public static boolean RUNNING_IN_BACKGROUND = false;
    public static boolean NEXUS_7_2013 = false;
    public static boolean KINDLE_FIRE = false;
    /**
     * Stays 1.0 until onCreate reads it from the display metrics.
     */
    public static float scaledDensity = 1.0f;
    public static ViewGroup kindleView = null;
    public static boolean POST_PROC_SHADERS = true;
    public static boolean LANDSCAPE_ONLY = false;
    public static boolean PORTRAIT_ONLY = false;
    /**
     * setRequiredOrientation applies this one when isAndroidPhone is true, and TABLET_ORIENTATION
     * otherwise.
     */
    public static int PHONE_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    public static int TABLET_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    /**
     * Written by getURLFromURI when a LeptonQA link arrives and read by setRequiredOrientation. It
     * holds either "Landscape" or "Portrait".
     */
    private static String LEPTONQA_ORIENTATION_FILE = "$$$orientation.txt";
    public static boolean ANDROID_5 = false;
    /**
     * A pending file-chooser callback. onActivityResult calls it once and then clears it.
     */
    public static ValueCallback<Uri> uploadMessage = null;
    public static LeptonScript RUNNING;
    /**
     * Reset to false at each onCreate. It is volatile so that other threads see the write.
     */
    public static volatile boolean SERVICE_STARTED = false;
    /**
     * When true, onStop starts the killer thread for runs that were started from a link.
     */
    public static volatile boolean KILL_AFTER_RELOAD = true;
    public static boolean SHADOW_ENABLED = true;
    public static boolean SHADOW_VISIBLE = true;
    public static boolean SELF_SHADOWS = true;
    public static boolean REFLECTION_ENABLED = true;
    public static boolean REFLECTION_VISIBLE = true;
    public static float thetaShadowIncrement = 0;
    public static float phiShadowIncrement = 0;
    public static float REFLECTION_ANGLE_THRESHOLD = 5.0f;
    // Tango
    public static boolean TANGO_2_ENABLED = false;
    public static boolean TANGO_DEVICE = false;
    /**
     * The fraction of the real screen height not covered by the app area, divided by 2.5. It is
     * computed in onCreate.
     */
    public static float touchAdjustment;

    public static float GLOBAL_MAX_Z;
    public static float GLOBAL_MIN_Z;
    /**
     * The display rotation index stored by setAndroidOrientation.
     */
    public static int tangoAndroidRotation;
    public static LeptonARCore arcore; // Instance of the ARCore application itself
    public static boolean ARCORE_ENABLED = false;
    public static boolean ARCORE_DEVICE = false;
    public static AtomicBoolean TANGO_FRAME_UPDATED = new AtomicBoolean(false);
    public static String FILE_PROVIDER = "";
    public static boolean DAYDREAM_DEVICE = false;
    public static boolean ALLOW_DAYDREAM_DEVICE = false;
    public static boolean EMULATE_VR_ON_DAYDREAM_DEVICE = false;
    private static boolean ACTIVATE_VR_THREAD_STARTED = false;
    private static boolean TRACE_STARTED = false;
    public static ContainerVRInt containerVR = null;
    public static boolean POLARIS = false;
    public static int TEST_CASE = 0;
    public static ImageBG imageBG = null;
    public static boolean VR_CLIENT = false;
    public static String INDEX_HTML = "index.html";
    public static String VRINDEX_HTML = "vrindex.html";
    public static String CDN_FOR_VRSERVER = "";
    public static boolean SET_DEFAULT_POINT_LIGHTS = false;

    public static boolean firstResume = true;
    public static LeptonHotspot TRACK_HOTSPOT;
    /**
     * Static, so checkForSpecialDevices does its work only once per process, even across activity
     * recreation.
     */
    private static boolean SPECIAL_DEVICE_CHECKED = false;
    public SurfaceView oculusView;

    public static float currAspectScale;

    public static float canvasWidth;
    public static float canvasHeight;
    public static int xdpi;
    public static GL10 gl;

    public static WebSocket currentWebSocket = null; // used by ContainerVR to notify the browser
    private PackageManager packageManager;
    /**
     * Holds Configuration.orientation from the last onConfigurationChanged call.
     */
    public static int currentDeviceOrientation;

    /**
     * The request code that onActivityResult matches to deliver the file-chooser result to
     * uploadMessage.
     */
    public static final int FILECHOOSER_RESULTCODE = 1;
    /**
     * True when getURLFromURI found data in the launch intent.
     */
    public static boolean gotURL;
    /**
     * Diagonal in inches, truncated to one decimal place in onCreate.
     */
    public static float SCREEN_DIAGONAL;
    public static boolean OCULUS_DEVICE = false;
    public static boolean HTC_DEVICE = false;
    public static boolean WEB_SERVER = false;
    public static boolean DETECT_HOTSPOTS;
    public static String INIT_SCRIPT_NAME;
    //
    public static float ambientLightIntensity;
    /**
     * Prevents showQAMessage from starting a second dialog thread while one is still pending.
     */
    static boolean QA_MESSAGE_SHOWN = false;
    /**
     * These three flags are reset and then set by getURLFromURI at each onCreate. They choose what
     * onCreate loads and whether onStop kills the process.
     */
    public static boolean hasBeenStartedByCustomURL = false;
    public static boolean hasBeenStartedByCustomURL_QA = false;
    public static boolean hasBeenStartedByCustomURL_LeptonQA = false;

    // Production settings override the defaults above
    static
    {
        // A static block runs in textual order after the field initializers above, so these
        // assignments replace the earlier defaults. Fields declared further down initialize later
        // and are not touched here.
        if (PRODUCTION)
        {
            ACTUAL_MD5 = true;
            FORCE_USE_PRIMARY_MANIFEST = false;
            TRACE = false;
            USE_COMPRESSED_TEXTURES = true;
            USE_ETC_COMPRESSION = false;
            USE_ASTC_COMPRESSION = false;
            USE_ALPHA_SORT = true;
            RENDER_ALPHA_ONLY = false;
            RENDER_OPAQUE_ONLY = false;
            RENDER_EHL = true;
            USE_GRADIENT = true;
            USE_BACK_BUTTON_TO_TOGGLE_XXX = false;
            XXX = false;
            BENCHMARKING = false;
            SHOW_FPS = true;
            VISUALIZE_HOTSPOTS = false;
            VR_HOTSPOTS_VISIBLE = true;
            CLEAR_DEPTH_ON_GRAD = true;
            SIMULATE_CONTENT_CHANGES = false;
            SIMULATE_ERROR_ON_DOWNLOAD = null;
            DETECT_FAKE_ALPHA = true;
            DIFFUSE_IN_LIGHTMAP = true;
            USE_ISLIT_UNIFORM = true;
            OM_CULL = true;
            SPHERICAL_NORMALS = false;
            SIMULATE_3G = false;
            DONT_CHECK_FOR_INCREMENTAL_TOO_OFTEN = true;
            // Example: with PRODUCTION true, incremental checks are spaced 1.0 minute apart
            // instead of 0.5.
            CHECK_FOR_INCREMENTAL_UPDATE_EVERY_N_MINUTES = 1.0f;
            TEST_WEBGL = false;
            SHADOW_ENABLED = true;
            SHADOW_VISIBLE = true;
            REFLECTION_ENABLED = true;
            REFLECTION_VISIBLE = true;
            ALPHA_UNSORTED_ALWAYS = false;
        }
    }

    /**
     * Set only through setVRView.
     */
    private VR vrview;
    private DisplayManager.DisplayListener displayListener; // registered on AR devices until onDestroy

    //
    public void requestMyPermissions()
    {
        // Acts only when BLUETOOTH_ENABLED or CONTAINERVR is set. It checks one key permission. If
        // that is missing, the whole group is requested, and onRequestPermissionsResult later
        // launches the ContainerVR browser. If it is granted, the browser is launched at once. The
        // request codes 9 and 8 only tag the call, since the result handler does not branch on
        // them.
        Log.w(TAG,"requestMyPermissions CONTAINERVR_NEW_BLUETOOTH_PERMISSIONS=" + CONTAINERVR_NEW_BLUETOOTH_PERMISSIONS);
        if(BLUETOOTH_ENABLED || CONTAINERVR)
        {
            if(CONTAINERVR_NEW_BLUETOOTH_PERMISSIONS)
            {
                // BLUETOOTH_SCAN stands for the whole group; BLUETOOTH_ADMIN and BLUETOOTH_CONNECT
                // are not checked on their own.
                int result =
                        ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN);
                if (result != PackageManager.PERMISSION_GRANTED)
                {
                    Log.w(TAG, "Permission BLUETOOTH_SCAN not granted, request permission");
                    ActivityCompat.requestPermissions(this,
                            new String[] {
                                    Manifest.permission.BLUETOOTH_ADMIN,
                                    Manifest.permission.BLUETOOTH_SCAN,
                                    Manifest.permission.BLUETOOTH_CONNECT
                            }, 9);
                }
                else
                {
                    Log.w(TAG,"Permissions are already granted");
                    if(CONTAINERVR)
                    {
                        Log.w(TAG,"Lepton calls this.containerVR.launchBrowser()");
                        containerVR.launchBrowser();
                    }
                }
            }
            else
            {
                // Below API level S, ACCESS_FINE_LOCATION is the one permission checked, and the
                // location, Bluetooth and overlay permissions are requested together when it is
                // missing.
                int result =
                        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
                if (result != PackageManager.PERMISSION_GRANTED)
                {
                    Log.w(TAG, "Permission ACCESS_FINE_LOCATION not granted, request permission");
                    ActivityCompat.requestPermissions(this,
                            new String[] {
                                    Manifest.permission.SYSTEM_ALERT_WINDOW,
                                    Manifest.permission.BLUETOOTH,
                                    Manifest.permission.BLUETOOTH_ADMIN,
                                    Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION
                            }, 8);
                }
                else
                {
                    Log.w(TAG,"Permissions are already granted");
                    if(CONTAINERVR)
                    {
                        Log.w(TAG,"Lepton calls this.containerVR.launchBrowser()");
                        containerVR.launchBrowser();
                    }
                }
            }
        }
    }
    //
    // onCreate()
    //
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The steps below run in a fixed order. The base URL is settled first (forced to HTTPS,
        // host swapped, cloud copy kept, link or saved QA URL applied). Then the display metrics
        // are read, then the views are built, then content loading starts. Several early returns
        // cut this short: a version mismatch returns before any view exists, and ContainerVR
        // returns right after its empty Panel is shown.
        Log.d(TAG, "*************************************");
        Log.d(TAG, "*              onCreate             *");
        Log.d(TAG, "*************************************");
        if(CONTAINERVR)
        {
            beep();
        }
        // Reset at every creation, so a recreated activity does not inherit the previous value.
        SERVICE_STARTED = false;
        packageManager= getPackageManager();
        super.onCreate(savedInstanceState);

        // Both device flags are recomputed from Build at each onCreate. OCULUS_DEVICE needs a
        // manufacturer match and an exact model match.
        OCULUS_DEVICE = (Build.MANUFACTURER.equals("Oculus") || Build.MANUFACTURER.equals("Meta")) && Build.MODEL.equals("Quest");
        HTC_DEVICE = Build.MANUFACTURER.equals("HTC");

        // Force HTTPS except for local addresses
        if(ContentManagerQS.BASE_URL != null && ContentManagerQS.BASE_URL.startsWith("http://"))
        {
            if(ContentManagerQS.BASE_URL.indexOf("10.10.0") != -1 || ContentManagerQS.BASE_URL.indexOf("localhost") != -1 || ContentManagerQS.BASE_URL.indexOf("192.168.1.178") != -1 )
                ;
            else
            {
                ContentManagerQS.BASE_URL = "https://" + ContentManagerQS.BASE_URL.substring(7);
                Log.e(TAG,"**** http BASE_URL converted to https");
            }
        }

        // The application context and this instance are published here, before setCurrentDir and
        // the file reads further down in this method.
        ContentManagerQS.setContext(context = getApplicationContext());
        activity = this;
        ContentManagerQS.setCurrentDir();
        if(USE_APPS_KAONADN_NET && ContentManagerQS.BASE_URL != null)
        {
            // replaceFirst treats its first argument as a regular expression, so each '.' in it
            // matches any character. Only the first occurrence is swapped, and replaceBASE_URL
            // runs only when the string really changed.
            String newBaseURL = ContentManagerQS.BASE_URL.replaceFirst("kaoncdn.s3.amazonaws.com", "apps.kaonadn.net");
            if(!newBaseURL.equals(ContentManagerQS.BASE_URL))
            {
                ContentManagerQS.BASE_URL = newBaseURL;
                ContentManagerQS.replaceBASE_URL();
                Log.w(Lepton.TAG, "***** Use cloud URL " + ContentManagerQS.BASE_URL);
            }
        }
        // BASE_CLOUD_URL keeps the released URL before a link or a saved QA file can overwrite
        // BASE_URL. showQAMessage and a qa link with an empty path restore BASE_URL from it.
        ContentManagerQS.BASE_CLOUD_URL = ContentManagerQS.BASE_URL;
        // Get URL from URI on startup
        gotURL = getURLFromURI();
        if (!KINDLE_FIRE) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        // permitAll turns off StrictMode checks for this thread, so disk and network calls made on
        // the UI thread are not flagged.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

        try
        {
            PackageInfo pInfo = packageManager.getPackageInfo(getPackageName(), 0);
            {
                POLARIS = Build.MODEL.equals("polaris");
                String version = pInfo.versionName;
                // If the manifest versionName differs from Version.VERSION, onCreate stops right
                // after showing the dialog, before any content view is set. ContainerVR builds
                // skip this check, and a null versionName passes it.
                if (version != null && !CONTAINERVR && !version.equals(Version.VERSION))
                {
                    Log.d(TAG, "****************************************************");
                    Log.d(TAG, "* Version in manifest:" + version + " In source code:" + Version.VERSION);
                    Log.d(TAG, "* Device:  " + Build.MANUFACTURER + "/" + Build.MODEL + " SDK: " + android.os.Build.VERSION.SDK_INT);
                    Log.d(TAG, "* Hardware:  " + Build.DEVICE + "/" + Build.HARDWARE + " ID: " + Build.ID);
                    Log.d(TAG, "****************************************************");
                    //fatal error that must require user's response
                    ContentManagerQS.DOWNLOAD_MESSAGE = "* Build error: Version in manifest:" + version + " In source code:" + Version.VERSION + " *";
                    Log.e(TAG, ContentManagerQS.DOWNLOAD_MESSAGE);
                    ContentManagerQS.showDialog();
                    return;
                }
                else
                {
                    Log.d(TAG, "*****************************************************");
                    Log.d(TAG, "* Lepton started. Version " + Version.VERSION + " Application " + APP_NAME);
                    Log.d(TAG, "* Manufacturer/Device:  " + android.os.Build.MANUFACTURER + "/" + android.os.Build.MODEL + " SDK: " + android.os.Build.VERSION.SDK_INT);
                    Log.d(TAG, "* Hardware:  " + android.os.Build.DEVICE + "/" + Build.HARDWARE + " ID: " + Build.ID);
                    Log.d(TAG, "* Serial No.:  " + Build.SERIAL);
                    Log.d(TAG, "* Screen size: " + activity.getWindowManager().getDefaultDisplay().getWidth() + "x" + activity.getWindowManager().getDefaultDisplay().getHeight());
                    // NEXUS_7_2013 is set only when the model string matches and the shorter
                    // screen side is at least 1000 pixels.
                    if (android.os.Build.MODEL.equals("Nexus 7") && Math.min(activity.getWindowManager().getDefaultDisplay().getWidth(), activity.getWindowManager().getDefaultDisplay().getHeight()) >= 1000) {
                        NEXUS_7_2013 = true;
                    }
                    // True above API level KITKAT. It picks the theme near the end of onCreate.
                    ANDROID_5 = android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT;

                    DisplayMetrics metrics = new DisplayMetrics();
                    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

                    // Each side in inches is truncated to one decimal place. Example: 1080 px /
                    // 400 dpi = 2.7 and 2340 px / 400 dpi = 5.85, which becomes 5.8.
                    double x = (int) (metrics.widthPixels / metrics.xdpi * 10.0f)/10.0d;
                    double y = (int) (metrics.heightPixels / metrics.ydpi * 10.0f)/10.0d;

                    // Continuing the example: sqrt(2.7² + 5.8²) ≈ 6.398, times 10 is 63.98,
                    // truncated to 63, then divided by 10 gives 6.3 inches.
                    SCREEN_DIAGONAL = 10.0f*(float)Math.sqrt(x*x + y*y);
                    SCREEN_DIAGONAL = (int)SCREEN_DIAGONAL/10f;

                    Log.d(TAG, "Screen diagonal is " + SCREEN_DIAGONAL + " inches x="+x+" y="+y);

                    // canvasWidth and canvasHeight come from getMetrics, before the real-size call
                    // below overwrites metrics.
                    canvasWidth = metrics.widthPixels;
                    Log.d(TAG,"Width =" + canvasWidth + " xdpi=" + metrics.xdpi);
                    canvasHeight = metrics.heightPixels;
                    Log.d(TAG,"Height =" + canvasHeight + " ydpi=" + metrics.ydpi);
                    scaledDensity = metrics.scaledDensity;
                    Log.d(TAG,"Scaled Density =" + scaledDensity);
                    xdpi = metrics.densityDpi;
                    boolean isDebuggable =  ( 0 != ( getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) );
                    // getRealMetrics overwrites metrics with the full display size, so every
                    // metrics read after this line sees the real size.
                    activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
                    Log.d(TAG,"Real screen " + metrics.widthPixels + "x" + metrics.heightPixels);
                    // Leave some touchable area on the screen
                    touchAdjustment = ((float)metrics.heightPixels - canvasHeight)/2.5f/(float)metrics.heightPixels;
                    Log.d(TAG,"Touch adjustment " + touchAdjustment);
                    Log.d(TAG,"Is debuggable =" + isDebuggable);
                    Log.d(TAG,"Display Refresh Rate =" + (int)(activity.getWindowManager().getDefaultDisplay().getRefreshRate() + 0.5f));
                    // Uses the real display size read above.
                    boolean orientLandscape =  metrics.widthPixels > metrics.heightPixels;
                    // A recreation within one second of destroy with another orientation is a real orientation change
                    Log.e(TAG, " orientLandscape="+orientLandscape+" LAST_ORIENTATION_LANDSCAPE="+LAST_ORIENTATION_LANDSCAPE+" getTime()="+getTime()+" DESTROY_TIME="+DESTROY_TIME);
                    // The flag is true only when the orientation differs from the one recorded
                    // before and the previous onDestroy happened less than 1.0 s ago. Example:
                    // destroyed in portrait at t=100.0 and created in landscape at t=100.4 gives
                    // true, and the existing UI is then reused.
                    ORIENTATION_CHANGED = (orientLandscape != LAST_ORIENTATION_LANDSCAPE) && (getTime() - DESTROY_TIME < 1.0);
                    LAST_ORIENTATION_LANDSCAPE = orientLandscape;
                }
            }
        } catch (Exception e)
        {
            // If anything above throws, the metrics, the diagonal and the orientation flags keep
            // their earlier static values.
            e.printStackTrace();
        }

        // isARAllowed depends on SCREEN_DIAGONAL, so this check must follow the metrics block.
        if(!isARAllowed())
        {
            ARCORE_ENABLED = false;
        }
        Log.d(TAG, "Lepton.context=" + context);

        // When a qa link started this run, getURLFromURI has already put the new URL in BASE_URL,
        // and saveBASE_URL stores it.
        if(hasBeenStartedByCustomURL_QA) // a new URL from the link has been received
        {
            ContentManagerQS.loadFileBytes(ContentManagerQS.LEPTONQA_URL_FILE);
            ContentManagerQS.saveBASE_URL();
        }
        else
        {
            // For QA: load previous link
            if(!VR_CLIENT)
            {
                // With no such link, the last QA URL saved in LEPTONQA_URL_FILE replaces BASE_URL,
                // so a preview survives restarts until it is switched back. VR_CLIENT builds skip
                // this.
                byte[] bb = ContentManagerQS.loadFileBytes(ContentManagerQS.LEPTONQA_URL_FILE);
                Log.d(TAG, "Old URL from LEPTONQA_URL_FILE=" + (bb != null));
                if (bb != null)
                {
                    ContentManagerQS.BASE_URL = new String(bb);
                    Log.d(TAG, "BASE_URL restored from LEPTONQA_URL_FILE=" + ContentManagerQS.BASE_URL);
                }
            }
        }

        Log.d(TAG, "BASE_CLOUD_URL = " + ContentManagerQS.BASE_CLOUD_URL + "\nBASE_URL=" + ContentManagerQS.BASE_URL);
        boolean newUI;
            // In the KINDLE_FIRE layout the renderer alone is the content view. The UI is created
            // after addKindleWebView, unless a real orientation change lets the old one be kept.
            if (KINDLE_FIRE) {
            setContentView(renderer = new LeptonRenderer(this), new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            newUI = true;
            if (ui != null && ORIENTATION_CHANGED)
            {
                newUI = false;
            }
            // keep the UI on a real orientation change
            addKindleWebView(newUI);
            if (newUI)
            {
                ui = new UI(this);
            }

        } else
        { // not Kindle
            // Only one Panel can exist. Removing one if exists
            if(views != null)
            {
                views.removeAllViews(); // just in case
            }
            // ContainerVR gets an empty Panel with no renderer. In every other mode a new
            // LeptonRenderer is created with firstDraw reset first.
            setContentView(views = new Panel(context));
            if (!CONTAINERVR)
            {
                LeptonRenderer.firstDraw = true;
                renderer = new LeptonRenderer(context);
                views.addView(renderer);
            }

            newUI = true;
            // After a real orientation change the existing UI and its web page are kept. In every
            // other case a new UI is built.
            if (ui != null && ORIENTATION_CHANGED)
            {
                newUI = false;
            } else
            {
                ui = new UI(context);
            }
            // When the web view is not recreated, the existing UI.webView is attached to the new
            // Panel so its page survives.
            if (!RECREATE_WEBVIEW && !CONTAINERVR) {
                views.addView(UI.webView.getWebView());// avoid recreating the UI
            }
            views.requestLayout();
        }

        // ContainerVR stops here. It gets no shader setup, page load, orientation, theme or
        // display listener.
        if(CONTAINERVR) {
            return;
        }
        if (PRELOAD)
        {
            Log.d(TAG, "Empty page loaded");
            // With PRELOAD set, a minimal HTML page is loaded into the web view before any
            // content.
            UI.webView.loadData("<!DOCTYPE html>\n<html>\n  <body bgcolor=#ff0000><div id=\"body\">\n  </div></body>\n</html>","text/html",null);
        }
        Shaders.setAllPreprocessorVariables();

        // Cleared here and set again in onDestroy.
        HAS_BEEN_DESTROYED = false;
        if (LEPTON_VIEWER)
        {
            Log.d(Lepton.TAG, "***** LeptonViewer loads " + ContentManagerQS.BASE_URL + File.separator + INDEX_HTML);
            // The viewer reloads the page the web view showed before onDestroy. Without one, it
            // opens INDEX_HTML under BASE_URL.
            if(loadedWebPageURL != null)
            {
                ui.load(loadedWebPageURL);
            }
            else
            {
                ui.load(ContentManagerQS.BASE_URL + File.separator + INDEX_HTML);
            }
        }
        else if(!LEPTONVR)
        {
            LiveSegments.load();
            Log.e(Lepton.TAG, "***** LOAD from URL: " + FILENAME_FROM_URL);
            // When a qa or LeptonQA link started this run, nothing is loaded here. If
            // ContentManagerQS has no instance yet, its service is started instead.
            if (ContentManagerQS.thisContentManager != null
                    && !(hasBeenStartedByCustomURL_QA || hasBeenStartedByCustomURL_LeptonQA))
            {
                String url = null;

                if (FILENAME_FROM_URL != null)
                {
                    // FILENAME_FROM_URL is used once, then cleared, so a later recreation falls
                    // back to loadedWebPageURL.
                    url = new String(FILENAME_FROM_URL); // try to restore
                    FILENAME_FROM_URL = null;
                } else
                {
                    if (loadedWebPageURL != null)
                    {
                        url = loadedWebPageURL;
                        int postfixPosition = loadedWebPageURL.lastIndexOf("product");
                        if (postfixPosition != -1)
                        {
                            url = loadedWebPageURL.substring(postfixPosition);
                        }
                    }
                }
                Log.e(Lepton.TAG, "***** Try to reload url=" + url);
                // A restored URL is loaded only when a customer link started the app. Otherwise a
                // new UI, or a LeptonQA build with no BASE_URL, gets the index page, and a UI kept
                // after an orientation change loads nothing.
                if (url != null && hasBeenStartedByCustomURL) {
                    ui.load(url);
                }
                else if(newUI || (isLeptonQA() && ContentManagerQS.BASE_URL == null) )
                {
                    ContentManagerQS.loadIndexHtml(false);
                }
            } else
            {
                Log.e(Lepton.TAG, "NO CM service");
                startService(new Intent(this, ContentManagerQS.class));
            }
        }
        // Runs after the content view is set. onResume and onRestart repeat it, so a file-based or
        // device-based lock is reapplied each time.
        setRequiredOrientation();
        if (ANDROID_5)
        {
            setTheme(android.R.style.Theme_Light_Panel);
        } else
        {
            setTheme(android.R.style.Theme_DeviceDefault);
        }
        if(ARCORE_DEVICE)
        {
            // Only AR devices register this listener. onDestroy unregisters it through the
            // displayListener field.
            DisplayManager displayManager = (DisplayManager)getSystemService(Context.DISPLAY_SERVICE);
            if(displayManager != null)
            {
                Log.d(Lepton.TAG, "DisplayManager registers DisplayListener");
                displayManager.registerDisplayListener(displayListener = new DisplayManager.DisplayListener() {
                    @Override
                    public void onDisplayAdded(int displayId) {}
                    @Override
                    public void onDisplayChanged(int displayId) {
                        // Locks on the anonymous listener itself. setAndroidOrientation refreshes
                        // tangoAndroidRotation after each display change.
                        synchronized (this) {
                            setAndroidOrientation();
                        }
                    }
                    @Override
                    public void onDisplayRemoved(int displayId) {}
                }, null);
            }
        }
        Log.d(TAG, "*************************************");
        Log.d(TAG, "*  onCreate ended VR_ENABLED=" + VR_ENABLED + " *");
        Log.d(TAG, "*************************************");
    }

    public static String QAMessage()
    {
        // Drops up to four leading dot-separated segments from BASE_URL, and i counts how many
        // were dropped. When all four are found (i reaches 4), the rest is formatted by character
        // position. Otherwise the string gets only a space.
        String url = ContentManagerQS.BASE_URL;
        int i = 0;
        for(;i<4;++i)
        {
            int pos = url.indexOf(".");
            if(pos == -1)
            {
                break;
            }
            url = url.substring(pos + 1);
        }
        String date = "";
        if(i>3)
        {
            char[] v = url.toCharArray();
            // Needs at least 13 characters after the fourth dot. Characters 0–5 become
            // "v0v1/v2v3/v4v5", character 6 is skipped, and characters 7–12 become
            // "@v7v8:v9v10:v11v12".
            date = " " + v[0] + v[1] + "/" + v[2] + v[3] + "/" + v[4] + v[5] + "@" + v[7] + v[8] + ":" + v[9] + v[10] + ":" + v[11] + v[12] + " ";
        }
        else
        {
            date = " ";
        }
        String res = "WARNING: Running" + date + "preview version on platform version " + Version.VERSION;
        return res;
    }

    //
    // Offers to switch from the preview back to the released content
    //
    private void showQAMessage()
    {
        // The dialog blocks, so it runs on its own thread. The 500 ms sleep gives the resumed UI
        // time before the dialog appears.
        if(QA_MESSAGE_SHOWN)
        {
            return;
        }
        QA_MESSAGE_SHOWN = true;
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Thread.sleep(500);
                }
                catch(Exception e)
                {
                }
                // When showDialogAndWait returns false, BASE_URL returns to BASE_CLOUD_URL and is
                // saved, and the model is unloaded. The content manager thread is then stopped if
                // it is running and restarted. Setting hasBeenStartedByCustomURL_QA also makes
                // onStop start the killer thread later.
                if(!TerminalError.showDialogAndWait("", QAMessage(), "Use Released Version", "Use Preview version", true, false))
                {
                    hasBeenStartedByCustomURL_QA = true;
                    ContentManagerQS.BASE_URL = ContentManagerQS.BASE_CLOUD_URL;
                    Log.e(TAG, "***** BASE_URL restored to BASE_CLOUD_URL");
                    ContentManagerQS.saveBASE_URL();
                    LeptonRenderer.unload3DModel();
                    if(ContentManagerQS.thisContentManager != null)
                    {
                        if(ContentManagerQS.thisContentManagerThread != null)
                        {
                            ContentManagerQS.stopThreads();
                        }
                        ContentManagerQS.thisContentManager.startThread();
                    }
                }
                // Cleared after the dialog closes, so a later onResume can show it again.
                QA_MESSAGE_SHOWN = false;
            }
        }).start();
    }

    private void activateVR() {
        // Only logs.
        Log.e(TAG,"activateVR VR support eliminated");
    }

    private void checkForSpecialDevices() {
        // Called from Panel.onLayout on every layout pass, so this static guard limits the work to
        // the first call in the process.
        if(SPECIAL_DEVICE_CHECKED) {
            Log.w(TAG,"***** Second call of checkForSpecialDevices rejected.");
            return;
        }
        SPECIAL_DEVICE_CHECKED = true;

        // Screens of 7 inches or more return here. Example: a 7.2-inch diagonal returns, even
        // though isAndroidPhone counts it as a phone.
        if(SCREEN_DIAGONAL >= 7) // Tablets are skipped
        {
            return;
        }
        Log.w(TAG,"***** checkForSpecialDevices() 2");
        // From here on, only screens under 7 inches reach the code: VR is turned off, and ARCore
        // is turned off at API level M and below.
        VR_ENABLED = false;
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.M)
        {
            ARCORE_ENABLED = false;
        }

        if(ARCORE_ENABLED && !DAYDREAM_DEVICE)
        {
            // ARCORE_DEVICE is asked of LeptonARCore only when ARCore is still enabled and the
            // device is not a DAYDREAM_DEVICE.
            ARCORE_DEVICE = LeptonARCore.isSupported();
        }

        try
        {
            Log.w(TAG, "***** Request permissions");
            if(ARCORE_DEVICE)
            {
                // The answer arrives in onRequestPermissionsResult, which creates LeptonARCore
                // only if CAMERA is granted. The request code 7 is not examined there.
                ActivityCompat.requestPermissions(
                        this, new String[] {
                                        Manifest.permission.CAMERA,
                                        Manifest.permission.ACCESS_NETWORK_STATE
                                },
                                7);
            }
        }
        catch (Exception e)
        {
            System.err.println(e);
        }
        catch (NoSuchMethodError ee)
        {
            // NoSuchMethodError is an Error, not an Exception, so it needs its own catch.
            System.err.println(ee);
        }
    }

    public void setVRView(VR vr)
    {
        // Only stores the reference.
        this.vrview = vr;
    }

    /**
     * Handles each permission separately. A CAMERA answer creates LeptonARCore at most once, or
     * clears ARCORE_DEVICE when denied. Any grant, and any answer under ContainerVR, is only
     * logged. A denied ACCESS_COARSE_LOCATION terminates after 4 s, and any other denial
     * terminates at once. The requestCode is only logged.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults)
    {
        Log.w(TAG, "**** onRequestPermissionsResult requestCode=" + requestCode + " length=" + grantResults.length);
        for(int i=0;i<grantResults.length;++i)
        {
            Log.w(TAG, "Permission " + permissions[i] + " = " + (grantResults[i] == PackageManager.PERMISSION_GRANTED));
            boolean permGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
            if (permissions[i].equals(Manifest.permission.CAMERA))
            {
                if (ARCORE_DEVICE)
                {
                    if (permGranted)
                    {
                        if(arcore == null)
                        {
                            arcore = new LeptonARCore();
                            Log.w(TAG, "ARCore created " + arcore);
                        }
                    }
                    else
                    {
                        ARCORE_DEVICE = false;
                    }
                }
            }
            else if(CONTAINERVR || permGranted) // CONTAINERVR
            {
                Log.w(TAG,"onRequestPermissions");
            }
            else if(permissions[i].equals(Manifest.permission.ACCESS_COARSE_LOCATION))
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        (new Handler()).postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Log.e(TAG, "***** Application has been terminated as the user denied neccessary permissions 0");
                                activity.terminate();
                            }
                        }, 4000);
                    }
                });
            }
            else
            {
                // terminate sleeps 500 ms and kills the process, so later permissions in this
                // result array may never be examined.
                Log.e(TAG, "***** Application has been terminated as the user denied neccessary permissions 1");
                terminate();
            }
        }
        // Under ContainerVR, the browser is launched only if the key permission (BLUETOOTH_SCAN or
        // ACCESS_FINE_LOCATION) is now granted, matching what requestMyPermissions checked.
        if(CONTAINERVR) // Run after user grant permission
        {
            if(ContextCompat.checkSelfPermission(this,
                    CONTAINERVR_NEW_BLUETOOTH_PERMISSIONS ? Manifest.permission.BLUETOOTH_SCAN : Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            {
                Log.w(TAG, "Needed permission granted. Lepton calls this.containerVR.launchBrowser()");
                containerVR.launchBrowser();
            }
        }
    }

    public static boolean isAndroidPhone()
    {
        // ContainerVR is never treated as a phone.
        if(CONTAINERVR)
        {
            return false;
        }
        // Rounds the diagonal to the nearest inch before comparing. Example: 6.6 rounds to 7,
        // giving 6.99 < 7, so it is a phone, while 7.5 rounds to 8, giving 7.99, so it is not.
        float diag = (float) Math.round(SCREEN_DIAGONAL) - 0.01f;
        return diag < 7.0f;
    }

    public static boolean isARAllowed()
    {
        // AR use is tied only to phone size, so a false result makes onCreate turn ARCORE_ENABLED
        // off.
        return isAndroidPhone();
    }

    public void setRequiredOrientation() {
        // Checked in priority order: OCULUS_DEVICE, then the LeptonQA saved file, then the
        // PORTRAIT_ONLY and LANDSCAPE_ONLY flags, then phone versus tablet. A LeptonQA build with
        // no saved file leaves the orientation unchanged.
        if (OCULUS_DEVICE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if(isLeptonQA()) {
            byte[] outBuffer = ContentManagerQS.loadFileBytes(LEPTONQA_ORIENTATION_FILE);
            if(outBuffer == null) {
                return;
            }
            String ori = new String(outBuffer);
            Log.e(TAG, "setRequestedOrientation ori file="+ori);
            // Any content other than exactly "Landscape" means portrait. The matching ONLY flag
            // stays set for the rest of the process.
            if(ori.equals("Landscape")) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                LANDSCAPE_ONLY=true;
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                PORTRAIT_ONLY=true;
            }
        } else if (PORTRAIT_ONLY) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (LANDSCAPE_ONLY) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else if(isAndroidPhone()) {
            setRequestedOrientation(PHONE_ORIENTATION);
        } else {
            setRequestedOrientation(TABLET_ORIENTATION);
        }
    }

    private String getMetaData(String key)
    {
        try
        {
            // Reads the activity's meta-data bundle. A missing bundle, a missing key, or a failed
            // lookup all give null. A non-String value throws ClassCastException, which the catch
            // turns into null.
            ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(),
                    PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
            Bundle metadata = info.metaData;

            if(metadata != null)
            {
                return (String)metadata.get(key);
            }

            Log.e(TAG, "metaData is null. Unable to get meta data for " + key);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Stores the current web page URL so the next onCreate can reload it. It stops the renderer
     * except on OCULUS_DEVICE, empties and drops the Panel, and unregisters the display listener.
     * It clears killTheApp, which cancels a pending killer thread. DESTROY_TIME is set last, and
     * the next onCreate compares against it with a one-second window.
     */
    @Override
    public void onDestroy()
    {
        Log.d(TAG, "*************************************");
        Log.d(TAG, "*              onDestroy            *");
        Log.d(TAG, "*************************************");
        if(UI.webView != null) loadedWebPageURL = UI.webView.getUrl();
        Log.d(TAG, "onDestroy loadedWebPageURL=" + loadedWebPageURL);
        if ((renderer != null) && !OCULUS_DEVICE) {
            renderer.stop(); //TODO-CR use destroy instead of stop
        }
        if (views != null) {views.removeAllViews(); views = null;}
        if (displayListener != null) ((DisplayManager)getSystemService(Context.DISPLAY_SERVICE)).unregisterDisplayListener(displayListener);
        LoadingIndicator.hide();
        HAS_BEEN_DESTROYED = true;
        super.onDestroy();
        // Clearing this before the killer thread wakes up makes its run() skip terminate.
        killTheApp = false;
        TerminalError.dismiss();
        DESTROY_TIME = getTime();
    } // onDestroy()
    //
    // onStop
    //
    @Override
    public void onStop()
    {
        super.onStop();
        Log.d(TAG, "*************************************");
        Log.d(TAG, "*              onStop               *");
        if(CONTAINERVR)
        {
            Log.d(TAG, "*             IGNORED               *");
            Log.d(TAG, "*************************************");
            return;
        }
        Log.d(TAG, "*************************************");
        if (VR_ENABLED && LeptonRenderer.RENDERING_FOR_VR && OCULUS_DEVICE) {
            return;
        }
        // For the matched model, when a renderer exists but no model is loaded, the Panel is
        // emptied. onRestart rebuilds it for that same case.
        if(Build.MODEL.equals("Nexus 7") && renderer != null && MODEL == null)
        {
            views.removeAllViews();
        }
        // Link-started runs end their process shortly after leaving the foreground, through the
        // killer thread.
        if (KILL_AFTER_RELOAD)
        {
            if (hasBeenStartedByCustomURL || hasBeenStartedByCustomURL_QA || hasBeenStartedByCustomURL_LeptonQA)
            {
                startKillerThread();
            }
        }
        // Dismisses open dialogs. onRestart rebuilds those whose callers still wait.
        TerminalError.dismissAll();
    }
    //
    // onPause
    //
    @Override
    public void onPause()
    {
        Log.d(TAG, "*************************************");
        Log.d(TAG, "*              onPause              *");
        Log.d(TAG, "*************************************");
    	// Method tracing started by trace or onBackPressed is stopped here whenever TRACE is set.
    	if( TRACE )
    	{
	    		Debug.stopMethodTracing();
    	}
        UI.fireEvent("goingBackground");
        if (ui != null)
        {
            UI.webView.onPause();
        }
    	if ((renderer != null) && !OCULUS_DEVICE)
    	{
    		renderer.onPause();
    	}
    	AudioPlayers.pauseAll();
    	if (!OCULUS_DEVICE)
    	{
            // On OCULUS_DEVICE the app is never marked as running in the background.
            RUNNING_IN_BACKGROUND = true;
    	}
        VideoTexture.pauseAll();
    	super.onPause();
        if (ARCoreMode())
        {
            arcore.deactivate(true, true);
        }
    }
    //
    // onResume
    //
    @Override
    public void onResume()
    {
        super.onResume();
        Log.d(TAG, "*************************************");
        Log.d(TAG, "*              onResume             *");
        Log.d(TAG, "*************************************");
        // This runs before the ContainerVR early return, so ContainerVR still requests permissions
        // here when CONTAINERVR_PERMISSIONS_IN_SERVICE is false.
        if(!CONTAINERVR_PERMISSIONS_IN_SERVICE)
        {
            Log.d(TAG, "*       requestMyPermissions()            *");
            requestMyPermissions();
        }
    	if( CONTAINERVR )
        {
            Log.e(TAG, "ContainerVR ignores on Resume()");
            return;
        }
    	if( ON_PAUSE_IGNORED )
    	{
    		ON_PAUSE_IGNORED = false;
    		Log.w(TAG, "onResume event ignored");
            return;
    	}
        if ((renderer != null) && !OCULUS_DEVICE)
        	{
            renderer.onResume();
        	}
       UI.fireEvent("goingForeground");
  	   if (ui != null)
  	   {
  		 UI.webView.onResume();
  	   }
       AudioPlayers.resumeAll();
       RUNNING_IN_BACKGROUND = false;
       VideoTexture.resumeAll();
       setRequiredOrientation();
       LeptonRenderer.resume();
       Log.e(TAG,"ContentManagerQS.BASE_URL="+ContentManagerQS.BASE_URL + " ContentManagerQS.BASE_CLOUD_URL="+ContentManagerQS.BASE_CLOUD_URL);
       if(!LEPTONVR && !isLeptonQA() && !ContentManagerQS.BASE_URL.equals(ContentManagerQS.BASE_CLOUD_URL) && !VR_CLIENT && !CONTAINERVR)
       {
           showQAMessage();
       }
        // Refreshes the stored display rotation, which may have changed while paused.
        if(ARCORE_DEVICE)
        {
            this.setAndroidOrientation();
        }
    }
    public static boolean ARCoreMode()
    {
        // True only when ARCore is enabled, an instance exists, and it reports that it is
        // positioned.
        return ARCORE_ENABLED && (arcore!=null) && arcore.isPositioned();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        // Only logs the new size.
        Log.e(Lepton.TAG, "Lepton surfaceChanged called " + width + "x" + height);
    }

    /**
     * Returns quarter turns, not degrees. The camera angle is first turned into a step count
     * (90→1, 180→2, 270→3, anything else→0), that count is subtracted from the display rotation,
     * and the result wraps by adding 4. Example: display rotation 1 with camera 270 gives 1 − 3 =
     * −2, plus 4, which is 2.
     */
    private int getColorCameraToDisplayAndroidRotation(int displayRotation,
                                                       int cameraRotation)
    {
        int cameraDisplayDegreesClockwise = 0;
        int cameraRotationNormalizedToDisplay = displayRotation - (cameraRotation == 90 ? 1 : cameraRotation == 180 ? 2 : cameraRotation == 270 ? 3 : 0);
        if(cameraRotationNormalizedToDisplay >= 0)
        {
            cameraDisplayDegreesClockwise = cameraRotationNormalizedToDisplay;
        }
        else
        {
            cameraDisplayDegreesClockwise = cameraRotationNormalizedToDisplay + 4;
        }
        return cameraDisplayDegreesClockwise;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
    }

//
// onRestart
//
    @Override
    public void onRestart()
    {
        super.onRestart();
        Log.d(TAG, "*************************************");
        Log.d(TAG, "*              onRestart            *");
        if(CONTAINERVR)
        {
            Log.d(TAG, "*             IGNORED               *");
            Log.d(TAG, "*************************************");
            return;
        }
        Log.d(TAG, "*************************************");
        if(Build.MODEL.equals("Nexus 7") && MODEL == null)
        {
            setContentView(views = new Panel(this));
            renderer = new LeptonRenderer(this);
            LeptonRenderer.firstDraw = true;
            if(!CONTAINERVR)
            {
                views.addView(renderer);
                views.addView(UI.webView);
            }
        }
        setRequiredOrientation();
        TerminalError.rebuild(); // the dialogs onStop dismissed, whose callers still wait
    }

//
// onAttachedToWindow
//
    @Override
    public void onAttachedToWindow()
    {
    	super.onAttachedToWindow();
    	// Asks for a 32-bit RGBA window surface once the activity is attached.
    	getWindow().setFormat(PixelFormat.RGBA_8888);
    }
//
// onActivityResult()
//
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
    								Intent intent)
    {
	    Log.w(TAG, "************************** onActivityResult");
    	// Only the file chooser is handled. A cancelled result or a missing intent delivers null,
    	// and the callback is cleared so it is used once.
    	if (requestCode == FILECHOOSER_RESULTCODE)
    	{
			if (null == uploadMessage) return;
			Uri result = intent == null || resultCode != RESULT_OK ? null
					: intent.getData();
			uploadMessage.onReceiveValue(result);
			uploadMessage = null;
    	}
    }

    // KillerThread
    private static boolean killTheApp = false;
    private void startKillerThread()
    {
        if(APP_NAME != "ContainerVR")
        {
            // The thread runs this activity's run() method.
            killTheApp = true;
            (new Thread(this)).start();
        }
    }
    /**
     * Sleeps 500 ms, then terminates only if killTheApp is still set, so an onDestroy inside that
     * window cancels the kill.
     */
    @Override
    public void run()
    {
        Log.w(TAG, "Killer thread started");
        try
        {
            Thread.sleep(500);
        }
        catch(Exception e)
        {
        }
        if(killTheApp)
        {
            terminate();
            Log.w(TAG, "*********************** Activity terminated ***************************************");
        }
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only records the new orientation for other code to read.
        Log.e(TAG, "************* onConfigurationChanged ******** newConfig=" + newConfig.orientation);
        super.onConfigurationChanged(newConfig);
        currentDeviceOrientation = newConfig.orientation;
    }
    //
    // trace()
    //
    public static void trace()
    {
        // Each call toggles TRACE_STARTED. The off-to-on call starts method tracing, and the
        // on-to-off call creates an "hprof" file in ContentManagerQS.APP_DIR and logs its path.
        if( TRACE_STARTED )
    	{
    		File traceFile = new File(ContentManagerQS.APP_DIR,"hprof");
            traceFile.setReadable(true, false);
            try
            {
            	traceFile.createNewFile();
            	Log.e(TAG,"Hprof data saved in " + traceFile.getAbsolutePath());
            }
            catch(Exception e)
            {
            	e.printStackTrace();
            }
    		TRACE_STARTED = false;
    	}
    	else
    	{
    		startTracing();
    		TRACE_STARTED = true;
    	}
    }
    //
    // onBackPressed()
    //
    @Override
    public void onBackPressed()
    {
        // ContainerVR and a false handleBackButtonInUI both use the default back action. With
        // TRACE set, back toggles tracing the same way trace() does. With
        // USE_BACK_BUTTON_TO_TOGGLE_XXX, it flips XXX. Otherwise a link-started run terminates,
        // and any other run sends "systemBack()" to the page.
        if(CONTAINERVR)
        {
            Log.e(Lepton.TAG, "onBackPressed called");
            super.onBackPressed();
            return;
        }
        if (!handleBackButtonInUI)
		{
			super.onBackPressed();
		}
		else if (USE_BACK_BUTTON_TO_TOGGLE_XXX || TRACE)
    	{
			if (TRACE)
			{
				if( TRACE_STARTED )
            	{
        			File traceFile = new File(ContentManagerQS.APP_DIR,"hprof");
                    traceFile.setReadable(true, false);
                    try
                    {
                    	traceFile.createNewFile();
                    	Log.e(TAG,"Hprof data saved in " + traceFile.getAbsolutePath());
                    }
                    catch(Exception e)
                    {
                    	e.printStackTrace();
                    }
            		TRACE_STARTED = false;
            	}
            	else
            	{
            		startTracing();
            		TRACE_STARTED = true;
            	}
			}
			else
			{
    		XXX = !XXX;
			}
    	}
    	else
    	{
    	if(hasBeenStartedByCustomURL)
    	{
    	terminate();
    	return;
		}
		else
		{
			UI.fireEvent("systemBack()");
		}
    	}
    }

    public static void startTracing()
    {
    	    	        // The trace name "trace2" is handed to Debug.startMethodTracing, which
    	    	        // places it in its default trace location.
    	    	        Debug.startMethodTracing("trace2");
    }

	public static boolean isLeptonQA()
	{
		// Compared by content, so any APP_NAME equal to "LeptonQA" counts.
		return APP_NAME.equals("LeptonQA");
	}

	private boolean getURLFromURI()
	{
		// Resets all three link flags and FILENAME_FROM_URL, then reads the intent data. The data
		// is cleared at the end, so a recreated activity with the same intent returns false and
		// keeps its state. The result is true whenever the intent carried data.
		hasBeenStartedByCustomURL = false;
		hasBeenStartedByCustomURL_QA = false;
		hasBeenStartedByCustomURL_LeptonQA = false;
		Intent intent = getIntent();
		Uri data = intent.getData();
		Log.e(TAG, "******* URL from link : " + (data == null ? "null" : data.toString()));
	    FILENAME_FROM_URL = null;
        if(data != null)
        {
	        // i marks the scheme's ':'. Text from i on is reused with a new scheme, and text from
	        // i+3 on skips "://".
	        int i = data.toString().indexOf(":");
            if(isLeptonQA()) // Leptonqa case
            {
				// Inside this branch isLeptonQA() is true, so the LeptonQA flag becomes true and
				// the QA flag false.
				hasBeenStartedByCustomURL_LeptonQA = isLeptonQA();
				hasBeenStartedByCustomURL_QA = !isLeptonQA();
				if(data.toString().indexOf("192.168.1.178") == -1 && data.toString().indexOf("localhost") == -1)
				{
					ContentManagerQS.BASE_URL = "https" + data.toString().substring(i);
				} else {
					ContentManagerQS.BASE_URL = "http" + data.toString().substring(i);
				}

				byte[] buffer = ContentManagerQS.loadFileBytes(ContentManagerQS.LEPTONQA_URL_FILE);
				if(buffer != null)
				{
					Log.w(TAG, "Old URL=" + new String(buffer));
				}
				Log.w(TAG, "New URL=" + ContentManagerQS.BASE_URL);

				// Only a URL different from the saved one is saved. The model is then unloaded,
				// content threads are stopped, and all stored content is erased, so reopening the
				// same link keeps the cache.
				if(buffer == null || !ContentManagerQS.BASE_URL.equals(new String(buffer)))
				{
					Log.w(TAG, "***** ContentManagerQS.saveBASE_URL()");
					ContentManagerQS.saveBASE_URL();
					LeptonRenderer.unload3DModel();
					if (ContentManagerQS.thisContentManager != null)
					{
						if (ContentManagerQS.thisContentManagerThread != null)
						{
							ContentManagerQS.stopThreads();
						}
						if (isLeptonQA())
						{
							ContentManagerQS.thisContentManager.eraseAll();
						}
					}
				}
				// Remember the orientation the link was opened in
				try
				{
					// The orientation the link arrived in is saved to LEPTONQA_ORIENTATION_FILE,
					// and setRequiredOrientation keeps enforcing it on later starts.
					int ori = getResources().getConfiguration().orientation;
					if(ori == Configuration.ORIENTATION_LANDSCAPE)
					{
						Log.e(TAG, "Saved orientation: landscape");
						ContentManagerQS.write(LEPTONQA_ORIENTATION_FILE, "Landscape".getBytes());
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					} else {
						Log.e(TAG, "Saved orientation: portrait");
						ContentManagerQS.write(LEPTONQA_ORIENTATION_FILE, "Portrait".getBytes());
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					}
				}
				catch(Exception e)
				{
					System.err.println(e);
				}

	        } else {
	            String filename = data.toString().substring(i + 3);
	            Log.e(TAG, "filename=" + filename);
	            // A scheme ending in "qa" selects a preview. An empty path returns to
	            // BASE_CLOUD_URL, and any other path becomes the https base URL. The manifest name
	            // is then cleared (the cached bytes in the viewer, the stored file otherwise), so
	            // the manifest is fetched again.
	            if(data.toString().substring(0,i).endsWith("qa")) // detect qa://... prefix
				{
					hasBeenStartedByCustomURL_QA = true;
					if(filename.equals(""))
					{
						ContentManagerQS.BASE_URL = ContentManagerQS.BASE_CLOUD_URL;
					} else {
						ContentManagerQS.BASE_URL = "https" + data.toString().substring(i);
					}
					if(Lepton.LEPTON_VIEWER)
					{
						if(ContentManagerQS.thisContentManager != null)
						{
							ContentManagerQS.thisContentManager.manifestBytes = null;
						}
					}
					else
					{
						ContentManagerQS.deleteManifestNameFile();
					}
				}
	            else	// Customer url case
				{
					// '*' in the link stands for ':'
					filename = filename.replace('*', ':');
					// The name must be an optional run of letters, digits and "/._$@ -" characters
					// ending in any character plus "html", followed by an optional "#" fragment.
					// An empty name also matches. Anything else falls back to INDEX_HTML.
					Matcher m = Pattern.compile("([A-Za-z0-9/._$@ -]+.html)?(#.+)?").matcher(filename);
					if (!m.matches())
					{
						Log.e(TAG, "Invalid URL: " + filename);
						filename = INDEX_HTML;
					}
					hasBeenStartedByCustomURL = true;
				}
	        	// Set URL of the page or index.html
				if(!hasBeenStartedByCustomURL_QA)
				{
					Log.e(TAG, "Load page from URL: " + filename);
					FILENAME_FROM_URL = filename;
					hasBeenStartedByCustomURL = true;
				}
	        }
			// A customer link supersedes the page remembered from before. qa links and the viewer
			// keep it.
			if(!hasBeenStartedByCustomURL_QA && !LEPTON_VIEWER)
			{
				loadedWebPageURL = null; // will be reloaded from the link
			}
			// Clear the URI in the intent
			getIntent().setData(null);
			if(LEPTON_VIEWER)
	        {
	            // In the viewer, any link empties viewerCache.
	            ContentManagerQS.viewerCache.clear();
	        }
	        return true;
        }
        return false;
    }

    public void terminate()
    {
        // finish and moveTaskToBack run first. The 500 ms sleep comes before the process is
        // killed, and nothing after killProcess runs.
        finish();
        moveTaskToBack(true);
        SystemClock.sleep(500);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Set at the end of onDestroy from getTime(); onCreate measures the one-second recreation
     * window against it.
     */
    private static double DESTROY_TIME = 0;
    /**
     * The orientation of the last onCreate, taken from the real display size.
     */
    public static boolean LAST_ORIENTATION_LANDSCAPE = false;
    private static boolean ORIENTATION_CHANGED=false; // Used to detect the real change

	/**
	 * All three helpers read System.nanoTime, which is monotonic with an arbitrary origin, so only
	 * differences are meaningful. Example: 1,500,000,000 ns gives 1,500,000 µs, 1 whole second, or
	 * 1.5 s as a double.
	 */
	public static long getTimeMicros()
	{
		return System.nanoTime()/1000L;
	}
	public static long getTimeSeconds()
	{
		return System.nanoTime()/1000000000L;
	}
	public static double getTime()
	{
		return (double)System.nanoTime()/1000000000.0d;
	}

	public void setAndroidOrientation()
    {
        // Only the display rotation index is stored. The camera info for camera 0 is fetched but
        // not read.
        Display display = getWindowManager().getDefaultDisplay();
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(0, info);
		tangoAndroidRotation = display.getRotation();
    }

    public static void shootSound()
    {
        // Plays nothing when the notification stream volume is 0. The player is created once and
        // then reused. MediaPlayer.create can return null, which is why the second check exists.
        AudioManager audioManager = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        if (volume != 0)
        {
            if (shootMP == null)
            {
                shootMP = MediaPlayer.create(context, Uri
                        .parse("file:///system/media/audio/ui/camera_click.ogg"));
            }
            if (shootMP != null)
            {
                shootMP.start();
            }
        }
    }
    private static MediaPlayer shootMP = null;
    //
    // setDefaultPageTransition
    //
    public void setDefaultPageTransition()
    {
    }

    public void setDefaultPointLights()
    {
        // Only logs.
        Log.w(TAG, "Default point lights are not set");
    }

    public static void showInContainerVR(String text)
    {
        // Does nothing without an open socket. When a socket exists, LeptonVRDialog.message is set
        // before sending, and a send on a disconnected socket is silently dropped.
        if(currentWebSocket == null)
        {
            Log.e(TAG, "showInContainerVR, WebSocket is not open. ");
            return;
        }
        Log.e(TAG, "showInContainerVR " + text);
        LeptonVRDialog.message = text;
        try
        {
            currentWebSocket.send("show " + text);
        }
        catch(WebsocketNotConnectedException e)
        {
        }
    }

    public static void showMenuInContainerVR(String[] items)
    {
        // Builds one HTML block with a Connect button per item, where each button sends "connect
        // <index>" to the Bluetooth server. Example: ["A", "B*"] gives indices 0 and 101, and the
        // '*' stays in the shown text.
        if(currentWebSocket == null)
        {
            Log.e(TAG, "VR Menu ignored, WebSocket is not open. ");
            return;
        }
        String menu = "";
        for(int i = 0; i < items.length; i++)
        {
            // Items marked with '*' get their index shifted by 100
            int index = items[i].endsWith("*") ? i + 100 : i;
            menu = menu + items[i] + "<button onclick='lepton.sendToBluetoothServer(\"connect " + index
                    + "\")'> Connect </button><br><br>";
        }
        try
        {
            currentWebSocket.send("show " + menu);
        }
        catch(WebsocketNotConnectedException e)
        {
        }
    }

    public static void beep()
    {
        // Creates a new ToneGenerator on every call and plays a 100 ms beep at full volume on the
        // music stream.
        new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME).startTone(ToneGenerator.TONE_PROP_BEEP, 100);
    }

    public static boolean ARMode()
    {
        // Always false.
        return false;
    }

    public void addKindleWebView(boolean recreateUI)
    {}

    //
    // requestVideoRecordingPermission()
    //
    public void requestVideoRecordingPermission(int timeout)
    {
    }

    //
    // Panel class
    //
    class Panel extends ViewGroup
    {
		/**
		 * Set false on the first layout and not read in the code shown.
		 */
		boolean firstCall = true;
			
    	Panel(Context c)
    	{
    		super(c);
    	}
    	/**
    	 * Gives the web view, the renderer and any screen image the box from (l, t) to (width,
    	 * height), where width = r − l and height = b − t. The framebuffer size is updated before
    	 * UI.setSize so the UI sees the new size. The special-device check runs from here because
    	 * the layout pass comes after onCreate has read the metrics.
    	 */
    	@Override
    	public void onLayout(boolean changed, int l, int t, int r, int b)
    	{
    		Log.e(TAG,"Lepton.onLayout "+changed + " " + l + " " + t + " " + r + " " + b);
    		final int width = r - l;
    		final int height = b - t;
    		firstCall = false;
    		if (ui != null)
			{
				UI.webView.getWebView().layout(l, t, width, height);
			}
			if(renderer != null)
			{
				renderer.layout(l,t,width,height);
				LeptonRenderer.framebufferWidth = width;
				LeptonRenderer.framebufferHeight = height;
				if (ui != null)
				{
					UI.setSize();
				}
				Log.w(TAG, "WebView getPaddingLeft()=" + UI.webView.getWebView().getPaddingLeft());
				Log.w(TAG, "WebView getPaddingTop()=" + UI.webView.getWebView().getPaddingTop());
				Log.w(TAG, "WebView getPaddingRight()=" + UI.webView.getWebView().getPaddingRight());
				Log.w(TAG, "WebView getPaddingBottom()=" + UI.webView.getWebView().getPaddingBottom());
			}
			if(ScreenImageView.screenImageView != null)
			{
				ScreenImageView.screenImageView.layout(l,t,width,height);
			}
            // Runs on every layout while ARCore is enabled, and the static guard inside
            // checkForSpecialDevices limits its effect to the first call.
            if(ARCORE_ENABLED)
            {
                checkForSpecialDevices();
            }
        }
   	}
}
