/*
 * Plays a video file into an OpenGL external texture that belongs to a material, and keeps a
 * static registry of the running players keyed by material ID. The constructor creates a
 * MediaPlayer and prepares it synchronously. It then generates a GL texture, wraps it in a
 * SurfaceTexture that the player renders into, starts playback and fires a script event. When
 * called on the render thread, setVideoTexture or setVideoTextureBG latches the newest frame and
 * binds it to a texture unit for the shader. Requests made before the model holds the material are
 * queued and replayed by playPostponedVideoTextures.
 */
package com.brivorio.android.lepton;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

public class VideoTexture implements SurfaceTexture.OnFrameAvailableListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
    private static String TAG = "Lepton";

    private int[] surfaceTextureID;
    private boolean updateSurface;
    private SurfaceTexture surfaceTexture;
    /**
     * Read from the player right after start, so they stay 0 if the constructor throws before that
     * point.
     */
    public int videoWidth, videoHeight;

    private boolean loop;

    private MediaPlayer player;
    /**
     * video is the resolved path or URL handed to the player; origVideo is the name as the caller
     * requested it, set by playVideoTexture.
     */
    private String video, origVideo;
    public LeptonMaterial videoMat;

    /**
     * At most one entry per material ID. Entries are removed by stopVideoTexture, releaseAll and a
     * failing constructor; pauseAll, resumeAll and releaseAll iterate it.
     */
    private static Hashtable<String, VideoTexture> playing = new Hashtable<String, VideoTexture>();
    /**
     * Holds requests whose material was not found, in arrival order, until
     * playPostponedVideoTextures drains them.
     */
    private static Vector<PostponedVideoTexture> postponed = new Vector<PostponedVideoTexture>();

    /**
     * Needs the render thread's GL context because it generates a texture, and it blocks while
     * prepare runs. On any exception the registry entry is removed and release frees whatever was
     * created, leaving player null; callers test for that.
     */
    public VideoTexture(String matID, String video, boolean loop) {
        this.video = video;
        this.videoMatID = matID;
        this.loop = loop;

        player = new MediaPlayer();

        try {

            LeptonRenderer.checkGLError("Create new VideoTexture");

            // Registered before the data source is set, so a throwing setDataSource or prepare
            // leaves an entry that the catch block must remove.
            playing.put(matID, this);

            player.setDataSource(video);

            Log.d(TAG, "VideoTexture " + video + " data source set");

            player.setLooping(loop);
            // prepare is synchronous; the listeners are only attached further down, after it has
            // returned.
            player.prepare();

            Log.d(TAG, "VideoTexture " + video + " prepared");

            // Create a new texture with surfaceTextureID from where the video can be stored 
            surfaceTextureID = new int[1];
            GLES20.glGenTextures(1, surfaceTextureID, 0);

            surfaceTexture = new SurfaceTexture(surfaceTextureID[0]);
            surfaceTexture.setOnFrameAvailableListener(this);
            // The player decodes into this Surface; a frame reaches the GL texture only when
            // updateTexImage is called.
            player.setSurface(new Surface(surfaceTexture));

            player.setOnErrorListener(this);
            player.setOnPreparedListener(this);
            Log.d(TAG, "VideoTexture SurfaceTexture created");

            player.setOnCompletionListener(this);
            player.start();

            // The material ID is inserted unquoted, e.g. matID screen1 gives
            // videoStarted(screen1).
            final String script = "videoStarted(" + videoMatID + ")";
            UI.fireEvent(script);
            Log.w(TAG, script);

            videoWidth = player.getVideoWidth();
            videoHeight = player.getVideoHeight();
            Log.d(TAG, "VideoTexture " + video + " started " + player.getVideoWidth() + "x" + player.getVideoHeight());

            LeptonRenderer.checkGLError("new Videotexture created");

        } catch (Exception e) {
            Log.d(TAG, "VideoTexture exception " + e.getLocalizedMessage());
            e.printStackTrace();
            // a texture without a player must not stay among the playing ones
            playing.remove(matID);
            release();
        }

    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // May arrive on a thread other than the renderer, so it only sets a flag and never touches
        // GL.
        updateSurface = true;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {

        // Fires when non-looping playback reaches the end; a MediaPlayer with looping on does not
        // call onCompletion.
        final String script = "videoEnded(" + videoMatID + ")";
        UI.fireEvent(script);
        Log.w(TAG, script);

    };

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        Log.w(TAG, "VideoTexture onPrepared");
    }

    @Override
    public boolean onError(final MediaPlayer mp, final int what, final int extra) {
        Log.e(TAG, "VideoTexture MediaPlayer Error Code: what=" + what + " extra=0x" + Integer.toHexString(extra));
        // Returning true tells MediaPlayer the error is handled, so it does not go on to call
        // onCompletion.
        return true; // we handled the error
    }

    public static void pauseAll() {
        for (Enumeration<String> e = playing.keys(); e.hasMoreElements(); ) {
            String matID = e.nextElement();
            VideoTexture vt = playing.get(matID);
            vt.player.pause();
        }
    }

    public static void resumeAll() {
        for (Enumeration<String> e = playing.keys(); e.hasMoreElements(); ) {
            String matID = e.nextElement();
            VideoTexture vt = playing.get(matID);
            vt.player.start();
        }
    }

    /**
     * release deletes GL textures, so this must run with the render thread's context; the table is
     * cleared only after every entry is released.
     */
    public static void releaseAll() {
        for (Enumeration<String> e = playing.keys(); e.hasMoreElements(); ) {
            String matID = e.nextElement();
            VideoTexture vt = playing.get(matID);
            vt.release();
        }
        playing.clear();
    }


    /**
     * replay is true only when called from playPostponedVideoTextures. A material that is still
     * missing is then logged instead of queued again, so each request is postponed at most once.
     */
    public static void playVideoTexture(String matID, final String theVideo, final boolean repeat, final boolean replay) {
        Log.e(TAG, "VideoTexture playVideoTexture " + theVideo + " on " + matID + ((repeat) ? " loop" : " "));

        // Check, if material already has different texture and remove it

        VideoTexture vt = playing.get(matID);
        // Only one video per material: the running one is stopped, unregistered and released
        // before a new one is created.
        if (vt != null) {
            Log.w(TAG, "VideoTexture stopped for material " + matID);
            // stopVideoTexture unregisters the material before release frees the player and the GL
            // texture.
            vt.stopVideoTexture();
            vt.release();

        } else {
            Log.w(TAG, "VideoTexture Existing VideoTexture for material " + matID + " not found");
        }

        LeptonMaterial mat = null;
        // A null model and a material missing from a loaded model are both treated as not ready,
        // and both lead to the postponement below.
        if (Lepton.MODEL != null) {
            mat = Lepton.MODEL.materialsByName.get(matID);
            if (mat == null) {
                Log.w(TAG, "VideoTexture Existing material " + matID + " not found");
            }
        }

        if (mat == null) {
            // Model is not loaded yet, the video is played when loading ends
            if (!replay) {
                postponed.add(new PostponedVideoTexture(matID, theVideo, repeat));
                Log.e(TAG, "VideoTexture Invalid material " + matID + " in playVideoTexture. VideoTexture postponed");
            } else {
                Log.e(TAG, "VideoTexture Error: Invalid material " + matID + " in playVideoTexture.");
            }

            return;
        }

        playVideoTexture(mat,theVideo, repeat, replay);
    }

    /**
     * Resolves the video path, checks that the file exists, makes sure the material has a texture
     * object and attaches a new VideoTexture to it.
     */
    public static void playVideoTexture(LeptonMaterial mat, String theVideo, final boolean repeat, final boolean replay) {
        Log.e(TAG, "VideoTexture playVideoTexture " + theVideo + " on " + mat.matID + ((repeat) ? " loop" : " "));
        String folder = UI.webView.getFolder();

        String theVideoURL;
        // Non-background videos are loaded from current folder
        // Background videos are loaded as is
        // INSTART mode videos are loaded as is
        if (mat.matID.equals(ImageBG.VIDEO_BG_MAT) || Lepton.INSTART_MODE || folder.equals("")
                || theVideo.startsWith(folder + File.separator) )  {
            theVideoURL = theVideo;            
        } else {
            // The path is built from the current folder, so folder "tour" and "clip.mp4" give
            // "tour/clip.mp4" before sanitizing. A name already starting with "tour/" is used
            // unchanged.
            theVideoURL = folder + File.separator + theVideo;            
            theVideoURL = ContentManagerQS.sanitize( theVideoURL ); 
        }

        // On a missing file the method returns without creating anything; any earlier video on
        // this material was already stopped by the String overload.
        if (!ContentManagerQS.fileExists(theVideoURL)) {
            Log.e(TAG, "Video file not found " + theVideoURL + " in playVideoTexture");
            return;
        }

        LeptonTexture tex = mat.texture;
        // A material with no texture gets an empty one built from a null name, so the video has an
        // object to attach to.
        if (tex == null) {
            tex = new LeptonTexture((String) null);
            mat.texture = tex;
        }

        // Exists file in directory (full load)
        String video = ContentManagerQS.APP_DIR + File.separator + theVideoURL;


        // In INSTART mode a file that is absent or incomplete is streamed from BASE_URL instead. A
        // literal "/" joins the parts because the result is a URL.
        if (Lepton.INSTART_MODE && !ContentManagerQS.fileExistsAndComplete(theVideoURL)) { // load on demand
            video = ContentManagerQS.BASE_URL + "/" + theVideoURL;
            Log.d(TAG, "VideoTexture get video from URL " + video);
        }

        tex.videoTexture = new VideoTexture(mat.matID, video, repeat);
        tex.videoTexture.origVideo = theVideo;
        tex.videoTexture.videoMat = mat;

        // A null player means the constructor caught an exception; the reference is dropped so the
        // material does not keep a texture without a player.
        if (tex.videoTexture.player == null) {
            tex.videoTexture = null;
            Log.d(TAG, "VideoTexture MediaPlayer has not been properly initialized");
        }

    }

    public static void playPostponedVideoTextures() {
        // The loop is by index; replay is true here, so playVideoTexture never adds to postponed
        // and the size stays fixed until the clear below.
        for( int ig = 0; ig < postponed.size(); ig++ ) {
            PostponedVideoTexture vt = postponed.elementAt(ig);
            playVideoTexture(vt.matID, vt.video, vt.loop, true);
        }
        postponed.clear();
    }

    public void setVideoTexture() {
        setVideoTexture(false);
    }

    // this method must be executed in the rendering thread, otherwise the video does not update
    public void setVideoTexture(boolean GS) {

        if (player == null) return; // May happen if MediaPlayer has not been initialized

        LeptonRenderer.checkGLError("setVideoTexture 0");

        // update the frame only in the first stereo pass
        if (VR.stereoPass == 0)
            if (player.isPlaying()) {
                surfaceTexture.updateTexImage();
                updateSurface = false;
                // The SurfaceTexture transform maps texture coordinates onto the current frame; it
                // is kept in STMatrix for the uniform set below.
                surfaceTexture.getTransformMatrix(STMatrix);
            }

        if (videoMat.composite  != LeptonMaterial.Composite.GREEN ) { // Do not chroma key if GreenScreen effect
            Uniforms.setUniform1i(Uniforms.isVideo, 1);
            // Unit 5 must match the glActiveTexture(GL_TEXTURE5) call below.
            Uniforms.setUniform1i(Uniforms.videoTex, 5);
            Uniforms.setUniform1f(Uniforms.du, 0.0f);
            Uniforms.setUniform1f(Uniforms.dv, 0.0f);
            Uniforms.setUniform1i(Uniforms.isTextured, 1);
        }

        // For a GREEN composite only this matrix and the binding below are applied; the flags
        // above are left as they were.
        if (GS)
            Uniforms.setUniformMatrix4x4(Uniforms.STMatrixGS, STMatrix);
        else
            Uniforms.setUniformMatrix4x4(Uniforms.STMatrix, STMatrix);

        // bind the video to the shader, will be used by shader
        GLES20.glActiveTexture(GLES20.GL_TEXTURE5);
        // SurfaceTexture textures must be bound to the external OES target, not GL_TEXTURE_2D.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, surfaceTextureID[0]);
        // set filters
        LeptonRenderer.checkGLError("setVideoTexture 1");
        // External textures allow only CLAMP_TO_EDGE wrapping and no mipmaps, so the filters here
        // are plain linear.
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        LeptonRenderer.checkGLError("setVideoTexture 2");

    }


    /**
     * Latches the frame exactly as setVideoTexture does, but binds it to unit 12 and sets no
     * uniforms, including no transform matrix.
     */
    public void setVideoTextureBG() {

        if (player == null) return; // May happen if MediaPlayer has not been initialized

        LeptonRenderer.checkGLError("setVideoTexture 0");

        // update the frame only in the first stereo pass
        if (VR.stereoPass == 0)
            if (player.isPlaying()) {
                surfaceTexture.updateTexImage();
                updateSurface = false;
                surfaceTexture.getTransformMatrix(STMatrix);
            }

        // bind the video to the shader, will be used by shader
        GLES20.glActiveTexture(GLES20.GL_TEXTURE12);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, surfaceTextureID[0]);
        // set filters
        LeptonRenderer.checkGLError("setVideoTexture 1");
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        LeptonRenderer.checkGLError("setVideoTexture 2");

    }




    /**
     * The volume arrives as a script string. Errors are reported through UI.printError rather than
     * thrown, and the parsed value is applied to both channels.
     */
    public static void setVideoVolume(String matID, String volume) {

        LeptonMaterial mat = Lepton.MODEL == null ? null : Lepton.MODEL.materialsByName.get(matID);
        if (mat == null) {
            UI.printError("Invalid material " + matID + " in setVideoVolume");
            return;
        }
        if (mat.texture == null || mat.texture.videoTexture == null) {
            UI.printError("Material " + matID + " in setVideoVolume() doesn't have video texture");
            return;
        }

        VideoTexture vt = mat.texture.videoTexture;

        float vol;
        try {
            vol = Float.parseFloat(volume);
        } catch (Exception e) {
            UI.printError("Invalid volume in in setVideoVolume() of material " + mat.matID);
            return;
        }

        if (vt.player == null) {
            UI.printError("MediaPlayer is not yet created in setVideoVolume() of material " + mat.matID);
            return;
        }

        vt.player.setVolume(vol, vol);
    }

    /**
     * Unlike setVideoVolume this does not test for a null player, so it is valid only between a
     * successful construction and release.
     */
    public void setVolume(float vol) {
        player.setVolume(vol, vol);
    }

    public static void pauseVideoTexture(String matID, String bPause) {
        Log.d(TAG, "VideoTexture pauseVideoTexture " + matID + " " + bPause);

        LeptonMaterial mat = Lepton.MODEL == null ? null : Lepton.MODEL.materialsByName.get(matID);
        if (mat == null) {
            UI.printError("Invalid material " + matID + " in pauseVideoTexture");
            return;
        }
        if (mat.texture == null || mat.texture.videoTexture == null) {
            UI.printError("Material " + matID + " in pauseVideoTexture() doesn't have video texture");
            return;
        }
        // Only the exact string "true" pauses; any other value, "false" included, resumes with
        // start.
        mat.texture.videoTexture.pauseVideoTexture(bPause.equals("true"));
    }

    private void pauseVideoTexture(boolean bPause) {
        if (bPause)
            player.pause();
        else
            player.start();
    }

    /**
     * Stops the player and unregisters it but frees nothing; release must follow, as
     * playVideoTexture does.
     */
    public void stopVideoTexture() {

        Log.e(TAG, "VideoTexture ***** Stop video texture " + videoMatID);

        player.stop();

        playing.remove(videoMatID);

    }

    /**
     * 4x4 matrix filled by getTransformMatrix and kept between calls, so the passes that skip
     * updateTexImage reuse the last value.
     */
    private float[] STMatrix = new float[16]; // stream texture matrix

    private static final int GL_TEXTURE_EXTERNAL_OES = 0x8D65;
    static private int GL_REQUIRED_TEXTURE_IMAGE_UNITS_OES = 0x8D68;

    private boolean folderAdded = false;


    /**
     * Deletes a GL texture, so it needs the render thread's context. stop and release may throw
     * IllegalStateException in some player states. Those exceptions are ignored so the texture is
     * still freed, and its ID is then set to -1. player is left null, as after a failed start.
     */
    public void release() {
        try { player.stop(); } catch (IllegalStateException e) {}
        try { player.release(); } catch (IllegalStateException e) {}
        player = null;

        if (surfaceTexture != null) {
          surfaceTexture.release();
        }
        surfaceTexture = null;
        if (surfaceTextureID != null) {     // null after a start that failed before the texture
            GLES20.glDeleteTextures(1, surfaceTextureID, 0);
            surfaceTextureID[0] = -1;
        }
    
    }

    
    /**
     * Stays empty until the constructor sets it; it is used as the registry key and in event
     * scripts.
     */
    private String videoMatID = "";
    
    /**
     * Holds the arguments of one postponed playVideoTexture request.
     */
    private static class PostponedVideoTexture {
        public String matID;
        public String video;
        public boolean loop;
        
        PostponedVideoTexture( String matID, String video, boolean loop ){
            this.matID = matID;
            this.video = video;
            this.loop = loop;            
        }
    }
}
