/*
 * A GLSurfaceView that is also its own GLES 2.0 renderer: it draws the loaded model each frame and
 * runs model loading and unloading on its GL thread. onDrawFrame first runs GL work queued from
 * other threads, then draws the scene when a model is present, not loading and not paused;
 * otherwise it clears the screen and shows the VR dialog. drawScene keeps a fixed order: scripts,
 * camera, transforms, optional shadow map, clear, reflection, mirrors, the opaque scene (which
 * collects translucent batches), floor shadow, then the translucent batches. Static flags such as
 * REFLECTION_PASS and RENDER_SHADOW tell the scene's render calls which pass is running, and
 * currentVBO caches the bound vertex buffer.
 */
package com.brivorio.android.lepton;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class LeptonRenderer extends GLSurfaceView implements GLSurfaceView.Renderer
{
    /**
     * One draw range of a translucent material, held back during renderScene and drawn after all
     * opaque geometry; offset and length are the vertex range.
     */
    public static class AlphaBatch
    {
        public LeptonObject object;
        public LeptonMaterial mat;
        public float effectiveAlpha;
        public boolean isEHL;
        public int offset;
        public int length;
        float depth; // view-space depth of the object's box centre, for the back-to-front order
    }

    public static boolean REFLECTION_PASS;
    public static boolean RENDER_SHADOW;
    public static boolean RENDER_DEPTH;
    static boolean SHADOW_DRAWN; // the shadow map was drawn this frame, so the floor shows it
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
    /**
     * -1 means no buffer is known to be bound, so the next setGlobalBufferObject binds even
     * without force.
     */
    public static int currentVBO = -1;
    public static int frameNo;
    public static double FRAME_START_TIME;
    public static float GLOBAL_MIN_Y;
    public static float GLOBAL_MAX_Y;
    public static float[] TEMP_MATRIX = new float[16];
    public static float[] REFLECTION_PAR = new float[] {-1, 0.5f, 0.5f, 0};
    public static float FADE_ALL_ALPHA = 1;
    public static boolean firstDraw;
    /**
     * volatile because pause and resume may be called from threads other than the GL thread, which
     * reads the flag each frame.
     */
    public static volatile boolean RENDERING_PAUSED;
    public static boolean RENDERING_FOR_VR;
    public static boolean VR_EMULATION;
    public static boolean VR_EMULATION_ORI;
    /**
     * Set to true by load3DModel on the caller's thread and cleared on the GL thread, so it must
     * be volatile.
     */
    public static volatile boolean MODEL_LOADING;
    public static boolean INIT_SCRIPT_RUNNING;
    public static boolean VERSION_MISMATCH_ERROR;
    public static boolean WAITING_FOR_UPDATE_VR;
    public static boolean WAITING_FOR_CONNECTIVITY_VR;

    private static final String TAG = "Lepton";
    private static final float FOV = 60; // vertical field of view, degrees
    static ArrayList<AlphaBatch> alphaBatches = new ArrayList<AlphaBatch>();
    static ArrayList<AlphaBatch> fadingBatches = new ArrayList<AlphaBatch>();
    private static long pauseEndMicros;
    private static volatile int screenshotRequested = -1; // number of the screenshot asked for, -1 none
    /**
     * The previous frame's camera matrix, compared each frame to tell whether the camera moved.
     */
    private static float[] lastCamera = new float[16];
    private static int fpsFrames;
    private static double fpsStartTime;

    private static final Comparator<AlphaBatch> BACK_TO_FRONT = new Comparator<AlphaBatch>()
    {
        @Override
        public int compare(AlphaBatch a, AlphaBatch b)
        {
            // Ascending view-space z; farther objects have more negative z, so they sort first and
            // are drawn first.
            return Float.compare(a.depth, b.depth);
        }
    };

    public LeptonRenderer(Context context)
    {
        super(context);
        setEGLContextClientVersion(2);
        setEGLConfigChooser(8, 8, 8, 8, 16, 8); // the mirrors need a stencil buffer
        setPreserveEGLContextOnPause(true); // the model's buffers and textures live in this context
        setRenderer(this);
        // In the on-demand render mode, onDrawFrame asks for further frames itself while something
        // is moving.
        setRenderMode(Lepton.RENDERMODE);
    }

    public static void checkGLError(String where)
    {
        int error;
        // glGetError returns and clears one error flag per call, so the loop drains all flags
        // recorded since the last check.
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR)
        {
            Log.e(TAG, where + ": glError 0x" + Integer.toHexString(error));
        }
    }

    // Binds the buffer of slot vboIndex of LeptonObject.vboID with the vertex layout: 8 floats, position, uv, normal
    public static void setGlobalBufferObject(int vboIndex, boolean force)
    {
        // The bind is skipped when the slot is already current; force is needed after something
        // else has rebound GL_ARRAY_BUFFER or the pointers.
        if (!force && vboIndex == currentVBO)
        {
            return;
        }
        currentVBO = vboIndex;
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, LeptonObject.vboID[vboIndex]);
        GLES20.glEnableVertexAttribArray(0);
        // A stride of 32 bytes is 8 floats: position at byte 0, uv at byte 12 (after 3 floats),
        // normal at byte 20 (after 5 floats).
        GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, 32, 0);
        GLES20.glEnableVertexAttribArray(1);
        GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 32, 12);
        GLES20.glEnableVertexAttribArray(2);
        GLES20.glVertexAttribPointer(2, 3, GLES20.GL_FLOAT, false, 32, 20);
    }

    // The same vertex layout from vertices in client memory (no VBO bound); the normals when asked for
    public static void setClientVertices(FloatBuffer vertices, boolean normals)
    {
        // With no buffer bound, the pointer calls take client memory; currentVBO is reset so the
        // next setGlobalBufferObject rebinds.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        currentVBO = -1;
        vertices.position(0);
        GLES20.glEnableVertexAttribArray(0);
        GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, 32, vertices);
        // Buffer positions count floats, so 3 and 5 match byte offsets 12 and 20 of the VBO
        // layout.
        vertices.position(3);
        GLES20.glEnableVertexAttribArray(1);
        GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 32, vertices);
        if (normals)
        {
            vertices.position(5);
            GLES20.glEnableVertexAttribArray(2);
            GLES20.glVertexAttribPointer(2, 3, GLES20.GL_FLOAT, false, 32, vertices);
        }
    }

    public static void addAlphaBatch(LeptonObject obj, LeptonMaterial mat, int firstVertex, int vertexCount, float effectiveAlpha, boolean isEHL, boolean b1, boolean b2)
    {
        // Filled while renderScene runs and cleared at the start of each drawScene, so batches
        // live for a single frame.
        alphaBatches.add(newBatch(obj, mat, firstVertex, vertexCount, effectiveAlpha, isEHL));
    }

    public static void addFadingBatch(LeptonObject obj, LeptonMaterial mat, int firstVertex, int vertexCount, float effectiveAlpha, boolean isEHL, boolean b1, boolean b2)
    {
        // Fading batches are drawn after all alpha batches and are never sorted.
        fadingBatches.add(newBatch(obj, mat, firstVertex, vertexCount, effectiveAlpha, isEHL));
    }

    private static AlphaBatch newBatch(LeptonObject obj, LeptonMaterial mat, int firstVertex, int vertexCount, float effectiveAlpha, boolean isEHL)
    {
        AlphaBatch batch = new AlphaBatch();
        batch.object = obj;
        batch.mat = mat;
        batch.offset = firstVertex;
        batch.length = vertexCount;
        batch.effectiveAlpha = effectiveAlpha;
        batch.isEHL = isEHL;
        return batch;
    }

    // Pauses rendering for at most period microseconds, until resume()
    public static void pause(long period)
    {
        // The pause ends on its own at the first frame after pauseEndMicros; for example,
        // pause(2000000) hides the scene for two seconds unless resume comes earlier.
        pauseEndMicros = Lepton.getTimeMicros() + period;
        RENDERING_PAUSED = true;
    }

    public static void resume()
    {
        RENDERING_PAUSED = false;
    }

    // The page asks for a screenshot; it is taken on the GL thread once the next frame is drawn
    public static void screenshot(int num)
    {
        screenshotRequested = num;
        if (Lepton.renderer != null)
        {
            // requestRender lets the capture happen even when frames are drawn only on demand.
            Lepton.renderer.requestRender();
        }
    }

    // The perspective of the camera, its near and far planes around the visible meshes
    public void buildProjection()
    {
        // Near is half the distance to the nearest bound and far is twice the distance to the
        // farthest; for GLOBAL_MAX_Z -10 and GLOBAL_MIN_Z -100, near is 5 and far is 200.
        float near = -Lepton.GLOBAL_MAX_Z / 2;
        float far = -Lepton.GLOBAL_MIN_Z * 2;
        // Written as !(far > 0) so that a NaN far also falls back to the 1 to 10000 range.
        if (!(far > 0) || Float.isInfinite(far))
        {
            near = 1;
            far = 10000;
        }
        // Near is kept at least far/1000, which also replaces a negative near when the camera is
        // inside the bounds; with far 200, near becomes at least 0.2.
        if (near < far / 1000)
        {
            near = far / 1000;
        }
        // The aspect uses the height without the toolbar, matching the viewport set in
        // onSurfaceChanged.
        Matrix.perspectiveM(Lepton.PROJECTION_MATRIX, 0, FOV, (float) framebufferWidth / (framebufferHeight - TOOLBAR_HEIGHT), near, far);
    }

    public void stop()
    {
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        // This runs for each new GL context, so programs, uniforms and the floor shadow are
        // recreated here and the state caches are reset.
        Lepton.gl = gl;
        determineSupportedCompressions();
        Shaders.loadPrograms();
        Uniforms.init();
        Shaders.useProgram(Shaders.MAIN_SHADER);
        FloorShadow.create();
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        // Blending with GL_ONE as the source factor expects colours with premultiplied alpha.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        LeptonMaterial.isCullFaceEnabled = false;
        currentVBO = -1;
    }

    // The texture compressions of this GL context; the content service waits for them to pick its manifest
    private static void determineSupportedCompressions()
    {
        String extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);
        if (extensions == null)
        {
            // A null extension string is treated as empty, so every compression flag reads false.
            extensions = "";
        }
        if (Lepton.PRINT_EXTENSIONS)
        {
            Log.d(Lepton.TAG, "GL extensions: " + extensions);
        }
        Lepton.DXT_SUPPORTED = extensions.contains("GL_EXT_texture_compression_s3tc");
        Lepton.ETC_SUPPORTED = extensions.contains("GL_OES_compressed_ETC1_RGB8_texture");
        Lepton.PVR_SUPPORTED = extensions.contains("GL_IMG_texture_compression_pvrtc");
        // ASTC also requires Lepton.ASTC_ENABLED, even when the context offers it.
        Lepton.ASTC_SUPPORTED = Lepton.ASTC_ENABLED && extensions.contains("GL_KHR_texture_compression_astc_ldr");
        Lepton.SUPPORTED_COMPRESSION_DETERMINED = true;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
        framebufferWidth = width;
        framebufferHeight = height;
        // The viewport leaves out the top TOOLBAR_HEIGHT rows of the surface.
        GLES20.glViewport(0, 0, width, height - TOOLBAR_HEIGHT);
        buildProjection();
    }

    @Override
    public void onDrawFrame(GL10 gl)
    {
        // Queued work runs first, so a load or unload finishes before this frame checks MODEL and
        // SCENE.
        runQueuedGLWork();
        FRAME_START_TIME = Lepton.CURRENT_TIME = Lepton.getTime();
        frameNo++;
        if (firstDraw)
        {
            firstDraw = false;
            fpsStartTime = FRAME_START_TIME;
            fpsFrames = 0;
        }
        Lepton.TRI_COUNT = Lepton.ALPHA_TRI_COUNT = Lepton.REFL_TRI_COUNT = Lepton.BATCH_COUNT = Lepton.VRIMAGE_COUNT = 0;
        // An expired pause is lifted here, before this frame decides whether to draw the scene.
        if (RENDERING_PAUSED && Lepton.getTimeMicros() > pauseEndMicros)
        {
            resume();
        }
        ShaderPostProc.handleCommands();
        if (ShaderPostProc.RELOAD_MAIN)
        {
            ShaderPostProc.RELOAD_MAIN = false;
            Shaders.reloadMain();
        }
        // The passes leave blending and the depth mask changed, so each frame starts from a known
        // state.
        GLES20.glDepthMask(true);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_BLEND);
        if (Lepton.SCENE != null && Lepton.MODEL != null && !MODEL_LOADING && !RENDERING_PAUSED)
        {
            drawScene();
        }
        else
        {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_STENCIL_BUFFER_BIT);
            LeptonVRDialog.renderVRDialog();
        }
        countFrame();
        if (screenshotRequested >= 0)
        {
            // The request is read and cleared before capturing, so a new request that arrives
            // during the capture is kept for the next frame.
            int num = screenshotRequested;
            screenshotRequested = -1;
            Screenshot.capture(num);
        }
        // When rendering on demand, frames go on while the view box, a post-processing fade or a script moves
        if (ViewBox.hasBeenChanged() || ShaderPostProc.postProcShadersChanging || LeptonScript.isRunning())
        {
            requestRender();
        }
    }

    private void drawScene()
    {
        // Scripts run first, so the camera and object moves of this frame are applied before the
        // transforms are computed.
        LeptonScript.performScript();

        setCamera(Lepton.MODELVIEW_MATRIX, LeptonView.CAMERA, LeptonView.CAMERA_MODE == 1 ? LeptonView.CAMERA.dist : 0);
        if (Lepton.arcore != null)
        {
            Lepton.arcore.update(Lepton.MODELVIEW_MATRIX);
        }
        if (ViewBox.VIEWBOX != null)
        {
            ViewBox.VIEWBOX.applyTransform(Lepton.MODELVIEW_MATRIX);
        }
        // The camera matrix is saved because renderShadow overwrites MODELVIEW_MATRIX with the
        // light's view.
        System.arraycopy(Lepton.MODELVIEW_MATRIX, 0, Lepton.MODELVIEW_MATRIX_ORIG, 0, 16);
        boolean cameraChanged = !Arrays.equals(Lepton.MODELVIEW_MATRIX, lastCamera);
        System.arraycopy(Lepton.MODELVIEW_MATRIX, 0, lastCamera, 0, 16);

        // cameraChanged lets the transform pass know whether the view part changed since the last
        // frame.
        Lepton.SCENE.calculateAllTransforms(true, cameraChanged);
        if (Lepton.dirtyMinY)
        {
            // Objects moved: the bounds, the reflection floor under them and the depth range again
            Lepton.dirtyMinY = false;
            LeptonObject.getMinMaxY();
            LeptonObject.getMinMaxXYZ(true);
            Lepton.SCENE.calculateAllTransforms(true, true);
        }

        if (Digger.HAS_DIGGER && Digger.USE_DIGGER)
        {
            Shaders.useProgram(Shaders.MAIN_SHADER);
            for (Enumeration<Digger> e = Digger.diggers.elements(); e.hasMoreElements(); )
            {
                e.nextElement().renderDigger();
            }
        }
        // The projection is rebuilt after the bounds may have changed, since near and far follow
        // them.
        buildProjection();

        // A countdown: a value of 2 is decremented to 1 this frame and reaches 0 on the next
        // frame, which runs detection; its id colours are then wiped by the clear below.
        if (DETECT_HOTSPOTS_ON_FRAME > 0 && --DETECT_HOTSPOTS_ON_FRAME == 0)
        {
            detectHotspots();
        }

        // Because of short-circuit evaluation, renderShadow runs only when shadows are enabled,
        // visible and VR is off; its result decides whether the floor is drawn.
        SHADOW_DRAWN = Lepton.SHADOW_ENABLED && Lepton.SHADOW_VISIBLE && !VR.ACTIVE && renderShadow();

        // The stencil buffer is cleared too, since the mirrors use it.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_STENCIL_BUFFER_BIT);
        Shaders.useProgram(Shaders.MAIN_SHADER);
        ShaderPostProc.setPostShaderParams();
        if (Lepton.POINT_LIGHTS_ENABLED)
        {
            Shaders.useProgram(Shaders.POINT_LIGHT_SHADER);
            PointLights.setPointLightUniforms();
        }
        LeptonVRImage.renderImages(false);
        Shaders.useProgram(Shaders.MAIN_SHADER);
        if (Lepton.REFLECTION_ENABLED && Lepton.REFLECTION_VISIBLE && !VR.ACTIVE)
        {
            renderReflection();
        }
        if (Lepton.MODEL.hasMirrors)
        {
            LeptonMirror.renderMirrors();
        }

        // Both lists must be empty before renderScene fills them for this frame.
        alphaBatches.clear();
        fadingBatches.clear();
        trackedHotspotsList = new StringBuilder();
        Lepton.SCENE.renderScene();
        if (SHADOW_DRAWN)
        {
            // The floor uses the saved camera matrix, because MODELVIEW_MATRIX may hold per-object
            // transforms after the scene render.
            MatrUtil.multiply(TEMP_MATRIX, Lepton.PROJECTION_MATRIX, Lepton.MODELVIEW_MATRIX_ORIG);
            FloorShadow.renderFloor(TEMP_MATRIX);
        }
        renderAlphaBatches();
        Spline3D.renderPostponedSplines3D();
        LeptonVRImage.renderImages(true);
        if (trackedHotspotsList.length() > 0)
        {
            UI.fireEvent("trackedHotspots(" + trackedHotspotsList.toString().trim() + ")");
        }
    }

    // The view of camera: its eye orbits x,y,z at the distance d (LeptonView.CAMERA's dist in CAMERA_MODE 1, else 0)
    static void setCamera(float[] m, LeptonView camera, float d)
    {
        // theta and phi are degrees; they give the unit viewing vector v, which is (0,0,-1) at
        // theta 0 and phi 0. The eye sits at the camera point plus d·v and looks toward eye − v,
        // back at the point, with an up vector perpendicular to v.
        double theta = Math.toRadians(camera.theta);
        double phi = Math.toRadians(camera.phi);
        float vx = (float) (Math.cos(phi) * Math.sin(theta));
        float vy = (float) Math.sin(phi);
        float vz = (float) (-Math.cos(phi) * Math.cos(theta));
        float ex = camera.x + d * vx;
        float ey = camera.y + d * vy;
        float ez = camera.z + d * vz;
        Matrix.setLookAtM(m, 0, ex, ey, ez, ex - vx, ey - vy, ez - vz,
                (float) (-Math.sin(phi) * Math.sin(theta)), (float) Math.cos(phi), (float) (Math.sin(phi) * Math.cos(theta)));
    }

    // The scene mirrored under its floor, fading with the height (REFLECTION_SHADER)
    private static void renderReflection()
    {
        Shaders.useProgram(Shaders.REFLECTION_SHADER);
        Uniforms.setUniform1f(Uniforms.minY, GLOBAL_MIN_Y);
        Uniforms.setUniform1f(Uniforms.rangeY, GLOBAL_MAX_Y - GLOBAL_MIN_Y);
        Uniforms.setUniform4f(Uniforms.reflectionPar, REFLECTION_PAR[0], REFLECTION_PAR[1], REFLECTION_PAR[2], REFLECTION_PAR[3]);
        // The buffer is forced, and the texture caches are set to -1, so this pass rebinds
        // everything it uses.
        setGlobalBufferObject(0, true);
        LightMap.currentlyBoundLightMapTexID = -1;
        LeptonTexture.currentlyBoundTexture = -1;
        // The reflection reverses the winding, so front faces are clockwise during this pass.
        GLES20.glFrontFace(GLES20.GL_CW);
        REFLECTION_PASS = true;
        Lepton.SCENE.render();
        REFLECTION_PASS = false;
        GLES20.glFrontFace(GLES20.GL_CCW);
        // Only depth is cleared, so the reflected colours stay while the real scene is drawn over
        // them without being hidden.
        GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT);
    }

    // The scene's depth as the light sees it into the shadow map (FloorShadow): the light's projection
    // and view in place of the camera's; then the screen's framebuffer, viewport, camera and transforms.
    // False when the floor's bounds hold nothing visible.
    private boolean renderShadow()
    {
        if (!FloorShadow.placeLight())
        {
            return false;
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, FloorShadow.framebuffer[0]);
        GLES20.glViewport(0, 0, FloorShadow.SIZE, FloorShadow.SIZE);
        // where nothing is drawn the floor shader reads no shadow
        float red = Lepton.SELF_SHADOWS ? 1 : 0;
        GLES20.glClearColor(red, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        // The clear colour goes back to transparent black for the screen clear in drawScene.
        GLES20.glClearColor(0, 0, 0, 0);
        System.arraycopy(FloorShadow.lightView, 0, Lepton.MODELVIEW_MATRIX, 0, 16);
        // The transforms are recomputed so the objects are placed in the light's view before the
        // depth is drawn.
        Lepton.SCENE.calculateAllTransforms(false, true);
        System.arraycopy(FloorShadow.lightProjection, 0, Lepton.PROJECTION_MATRIX, 0, 16);
        Shaders.useProgram(Shaders.SHADOW_SHADER);
        RENDER_SHADOW = true;
        Lepton.SCENE.renderScene();
        RENDER_SHADOW = false;
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, framebufferWidth, framebufferHeight - TOOLBAR_HEIGHT);
        // The camera matrix, transforms and projection are restored in that order, since the
        // light's matrices replaced all three.
        System.arraycopy(Lepton.MODELVIEW_MATRIX_ORIG, 0, Lepton.MODELVIEW_MATRIX, 0, 16);
        Lepton.SCENE.calculateAllTransforms(false, true);
        buildProjection();
        return true;
    }

    // Translucent batches after the opaque scene, the farthest first
    private static void renderAlphaBatches()
    {
        Lepton.ALPHA_BATCH_COUNT = alphaBatches.size();
        // Without sorting, batches are drawn in the order renderScene collected them.
        if (Lepton.USE_ALPHA_SORT && !Lepton.ALPHA_UNSORTED_ALWAYS)
        {
            for (AlphaBatch batch : alphaBatches)
            {
                batch.depth = depth(batch.object);
            }
            Collections.sort(alphaBatches, BACK_TO_FRONT);
            Lepton.ALPHA_SORT_COUNT = alphaBatches.size();
        }
        Shaders.useProgram(Shaders.MAIN_SHADER);
        // Reset so the first batch binds its buffer even if the same slot was bound by another
        // program's pass.
        currentVBO = -1;
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        for (AlphaBatch batch : alphaBatches)
        {
            batch.object.renderBatch(batch, true);
        }
        for (AlphaBatch batch : fadingBatches)
        {
            batch.object.renderBatch(batch, true);
        }
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    // View-space z of the centre of the object's box; the farther, the smaller
    private static float depth(LeptonObject obj)
    {
        if (obj.bb == null)
        {
            // Without a box, element 14 of the column-major matrix, the translation's z, is used.
            return obj.worldTransform[14];
        }
        float z = 0;
        for (int i = 0; i < 8; i++)
        {
            // For an affine transform, the mean of the 8 corners' z is the z of the box centre;
            // for corners at z -4 and -6, four each, the result is -5.
            z += MatrUtil.multiplyByVecZ(obj.worldTransform, obj.bb[i]);
        }
        return z / 8;
    }

    // Draws the objects in their id colours and tells the page which hotspots are in sight
    private static void detectHotspots()
    {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        Lepton.DETECT_HOTSPOTS = true;
        Lepton.SCENE.renderScene();
        ByteBuffer pixel = ByteBuffer.allocate(4);
        StringBuilder visible = new StringBuilder();
        for (LeptonHotspot hotspot : Lepton.hotspots)
        {
            LeptonObject obj = Lepton.MODEL.objects.get(hotspot.objectID);
            if (obj == null)
            {
                continue;
            }
            LeptonObject.ScreenCoords coords = obj.screenCoords(hotspot.x, hotspot.y, hotspot.z);
            // GL reads rows from the bottom, so the screen y is flipped against the framebuffer
            // height.
            GLES20.glReadPixels(coords.x, framebufferHeight + 1 - coords.y, 1, 1, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixel);
            // setObjectColor's key: 3 bits of the id in the top of each channel
            int id = obj.objIndex;
            // objIndex is split into three 3-bit groups placed in bits 5 to 7 of red, green and
            // blue; objIndex 83 (001 010 011) gives 32, 64 and 96. A hotspot counts as visible
            // when the pixel at its point shows its own object's key.
            if ((pixel.get(0) & 0xe0) == ((id >> 6) & 7) << 5 && (pixel.get(1) & 0xe0) == ((id >> 3) & 7) << 5
                    && (pixel.get(2) & 0xe0) == (id & 7) << 5)
            {
                visible.append(hotspot.hotspotID).append(' ');
            }
        }
        Lepton.DETECT_HOTSPOTS = false;
        UI.fireEvent("visibleHotspots(" + visible.toString().trim() + ")");
    }

    private static void countFrame()
    {
        fpsFrames++;
        double t = Lepton.getTime() - fpsStartTime;
        // The rate is reported once at least a second has passed; 45 frames in 1.5 s give 30 fps.
        if (t >= 1)
        {
            int fps = (int) Math.round(fpsFrames / t);
            if (Lepton.SHOW_FPS)
            {
                LeptonVRDialog.showFPS(fps);
            }
            if (Lepton.BENCHMARKING)
            {
                Log.d(TAG, "FPS " + fps + " triangles " + Lepton.TRI_COUNT + " alpha " + Lepton.ALPHA_TRI_COUNT
                        + " reflected " + Lepton.REFL_TRI_COUNT + " batches " + Lepton.BATCH_COUNT);
            }
            fpsFrames = 0;
            // Adding t moves the window start to now, so the next count starts afresh.
            fpsStartTime += t;
        }
    }

    // GL work asked for from other threads (model load and unload), run at the start of a frame
    private static ConcurrentLinkedQueue<Runnable> glQueue = new ConcurrentLinkedQueue<Runnable>();

    public static void queueGLWork(Runnable r)
    {
        // Callable from any thread; the work runs at the start of the next frame drawn.
        glQueue.add(r);
    }

    private static void runQueuedGLWork()
    {
        // The queue is drained completely, including items added while earlier ones run.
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
        // Set before queueing, so frames stop drawing the old model at once and clear the screen
        // until the load ends.
        MODEL_LOADING = true;
        queueGLWork(new Runnable()
        {
            @Override
            public void run()
            {
                // The old model's GL objects are released before load replaces Lepton.MODEL, which
                // would otherwise lose the references to them.
                releaseModel();
                try
                {
                    LeptonModel.load(folder);
                    if (Lepton.INIT_SCRIPT_NAME != null)
                    {
                        // INIT_SCRIPT_RUNNING takes playScript's result for the init script.
                        INIT_SCRIPT_RUNNING = LeptonScript.playScript(Lepton.INIT_SCRIPT_NAME, true, false);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace(System.err);
                    UI.printError("3D model " + folder + " not loaded: " + e);
                    // Releasing again frees whatever the failed load had already created and
                    // leaves MODEL and SCENE null.
                    releaseModel();
                }
                // Cleared on both the success and failure paths, so drawing resumes either way.
                MODEL_LOADING = false;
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
        // Unloading with no model does nothing, so repeated unloads are harmless.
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
            // A texID of 0 means no GL texture was created for that entry, so there is nothing to
            // delete.
            if (texture.texID[0] != 0)
            {
                GLES20.glDeleteTextures(1, texture.texID, 0);
            }
        }
        // The bound-texture caches are reset so a later texture given a reused GL id is still
        // bound.
        LightMap.currentlyBoundLightMapTexID = -1;
        LeptonTexture.currentlyBoundTexture = -1;
        Lepton.hotspots.clear();
        Lepton.SCENE = null;
        Lepton.MODEL = null;
    }
}
