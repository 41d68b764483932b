package com.brivorio.android.lepton;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class LeptonRenderer extends GLSurfaceView implements GLSurfaceView.Renderer
{
    public static class AlphaBatch
    {
        public LeptonObject object;
        public LeptonMaterial mat;
        public float effectiveAlpha;
        public boolean isEHL;
        public int offset;
        public int length;
    }

    public static boolean REFLECTION_PASS;
    public static boolean RENDER_SHADOW;
    public static boolean RENDER_DEPTH;
    public static boolean CHECK_GL_ERROR = false;
    public static boolean ALLOW_HOTSPOTS_BEHIND_TRANSLUCENT = false;
    public static boolean TRACKED_HOTSPOT_Z = false;
    public static StringBuilder trackedHotspotsList;
    public static int trackCount;
    public static int DETECT_HOTSPOTS_ON_FRAME;
    public static int framebufferWidth;
    public static int framebufferHeight;
    public static int TOOLBAR_HEIGHT = 0;
    public static int[] PIXEL_BUFFER;
    public static int currentVBO = -1;
    public static int frameNo;
    public static double FRAME_START_TIME;
    public static float GLOBAL_MIN_Y;
    public static float GLOBAL_MAX_Y;
    public static float[] TEMP_MATRIX = new float[16];
    public static float[] REFLECTION_PAR = new float[4];
    public static float FADE_ALL_ALPHA = 1;
    public static boolean firstDraw;
    public static volatile boolean RENDERING_PAUSED;
    public static boolean RENDERING_FOR_VR;
    public static boolean VR_EMULATION;
    public static boolean VR_EMULATION_ORI;
    public static volatile boolean MODEL_LOADING;
    public static boolean INIT_SCRIPT_RUNNING;
    public static boolean VERSION_MISMATCH_ERROR;
    public static boolean WAITING_FOR_UPDATE_VR;
    public static boolean WAITING_FOR_CONNECTIVITY_VR;

    public LeptonRenderer(Context context)
    {
        super(context);
    }

    public static void checkGLError(String where)
    {
    }

    public static void setGlobalBufferObject(int vboIndex, boolean force)
    {
    }

    public static void addAlphaBatch(LeptonObject obj, LeptonMaterial mat, int firstVertex, int vertexCount, float effectiveAlpha, boolean isEHL, boolean b1, boolean b2)
    {
    }

    public static void addFadingBatch(LeptonObject obj, LeptonMaterial mat, int firstVertex, int vertexCount, float effectiveAlpha, boolean isEHL, boolean b1, boolean b2)
    {
    }

    public static void pause(long period)
    {
        RENDERING_PAUSED = true;
    }

    public static void resume()
    {
        RENDERING_PAUSED = false;
    }

    public void buildProjection()
    {
    }

    public void stop()
    {
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        determineSupportedCompressions();
    }

    // The texture compressions of this GL context; the content service waits for them to pick its manifest
    private static void determineSupportedCompressions()
    {
        String extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);
        if (extensions == null)
        {
            extensions = "";
        }
        if (Lepton.PRINT_EXTENSIONS)
        {
            Log.d(Lepton.TAG, "GL extensions: " + extensions);
        }
        Lepton.DXT_SUPPORTED = extensions.contains("GL_EXT_texture_compression_s3tc");
        Lepton.ETC_SUPPORTED = extensions.contains("GL_OES_compressed_ETC1_RGB8_texture");
        Lepton.PVR_SUPPORTED = extensions.contains("GL_IMG_texture_compression_pvrtc");
        Lepton.ASTC_SUPPORTED = Lepton.ASTC_ENABLED && extensions.contains("GL_KHR_texture_compression_astc_ldr");
        Lepton.SUPPORTED_COMPRESSION_DETERMINED = true;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
        framebufferWidth = width;
        framebufferHeight = height;
    }

    @Override
    public void onDrawFrame(GL10 gl)
    {
        runQueuedGLWork();
    }

    // GL work asked for from other threads (model load and unload), run at the start of a frame
    private static ConcurrentLinkedQueue<Runnable> glQueue = new ConcurrentLinkedQueue<Runnable>();

    public static void queueGLWork(Runnable r)
    {
        glQueue.add(r);
    }

    private static void runQueuedGLWork()
    {
        for (Runnable r; (r = glQueue.poll()) != null; )
        {
            r.run();
        }
    }

    /**
     * Loads the model of folder (relative to the content root) on the GL thread, replacing the
     * current one; callable from any thread. A failed load is reported to the page and leaves no
     * model. The model's init script is played when the load ends.
     */
    public static void load3DModel(final String folder)
    {
        MODEL_LOADING = true;
        queueGLWork(new Runnable()
        {
            @Override
            public void run()
            {
                releaseModel();
                try
                {
                    LeptonModel.load(folder);
                }
                catch (Exception e)
                {
                    e.printStackTrace(System.err);
                    UI.printError("3D model " + folder + " not loaded: " + e);
                    releaseModel();
                    MODEL_LOADING = false;
                    return;
                }
                MODEL_LOADING = false;
                if (Lepton.INIT_SCRIPT_NAME != null)
                {
                    INIT_SCRIPT_RUNNING = LeptonScript.playScript(Lepton.INIT_SCRIPT_NAME, true, false);
                }
            }
        });
    }

    // Drops the model on the GL thread; callable from any thread
    public static void unload3DModel()
    {
        queueGLWork(new Runnable()
        {
            @Override
            public void run()
            {
                releaseModel();
            }
        });
    }

    // Releases what the model load made, on the GL thread
    private static void releaseModel()
    {
        if (Lepton.MODEL == null)
        {
            return;
        }
        Log.d(Lepton.TAG, "Unload 3D model " + Lepton.BASE_DIR);
        LeptonScript.resetScripts();
        INIT_SCRIPT_RUNNING = false;
        LeptonObject.releaseVBO();
        VideoTexture.releaseAll();
        Digger.releaseAll();
        ShaderPostProc.release();
        LeptonMirror.deleteMirrors();
        for (LightMap lightMap : Lepton.MODEL.lightMaps.values())
        {
            lightMap.release();
        }
        for (LeptonTexture texture : Lepton.MODEL.textures.values())
        {
            if (texture.texID[0] != 0)
            {
                GLES20.glDeleteTextures(1, texture.texID, 0);
            }
        }
        LightMap.currentlyBoundLightMapTexID = -1;
        LeptonTexture.currentlyBoundTexture = -1;
        Lepton.SCENE = null;
        Lepton.MODEL = null;
    }
}
