/*
 * Keeps the model's mirrors and draws them each frame with the stencil buffer. boxObjectMirror
 * adds a mirror to Lepton.MODEL's map by object ID and rebuilds the list that the render loops
 * walk, and deleteMirrors empties both. renderMirrors first stamps each mirror's shape into the
 * stencil, then renders the whole scene again through a reflection matrix, limited to those pixels
 * and a scissor box. It finally draws each mirror's tinted surface and frame. MIRROR_PASS and
 * RENDERED_MIRROR are set only while a reflected scene render runs.
 */
package com.brivorio.android.lepton;

import android.opengl.GLES20;
import android.util.Log;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class LeptonMirror {
    public static String TAG = "Lepton";
    public static boolean MIRROR_PASS;
    public static LeptonObject RENDERED_MIRROR;
    public static LeptonObject EXCLUDE_WALL;
    /**
     * Reset to 0 by deleteMirrors; the stencil reference used while rendering is each mirror's own
     * stencilValue.
     */
    public static int stencilValue;
    private static float[] mirrorPos = new float[3];
    public static float[] mirrorNorm = new float[3];
    public static float[] mirrorVec0 = new float[3];
    public static float[] mirrorReflectionTransform = new float[16];
    /**
     * Filled by MatrUtil.rayIntersectsQuad in distToMirror; element 2 is what that method returns.
     */
    public static float[] pointedUV = new float[3];

    public static void deleteMirrors()
    {
        if ( Lepton.MODEL.mirrors != null )
        {
            Lepton.MODEL.mirrors.clear();
            Lepton.MODEL.mirrorsArray.clear();
        }
        stencilValue = 0;
        Lepton.MODEL.hasMirrors = false;
    }

    public static void boxObjectMirror(String[] args)
    {
        if ( Lepton.MODEL.mirrors == null )
        {
            Lepton.MODEL.mirrors = new Hashtable<String,LeptonObject>();
            Lepton.MODEL.mirrorsArray = new ArrayList<LeptonObject>();
        }
        LeptonObject mirrorObject = LeptonObject.boxObjectMirror( args );
        // A mirror whose ID is already in the map replaces the old one, and the list is rebuilt
        // from the map so it never holds a replaced mirror. Its order is the map's enumeration
        // order, not insertion order.
        Lepton.MODEL.mirrors.put( mirrorObject.objID, mirrorObject );
        Lepton.MODEL.mirrorsArray.clear();
        Enumeration<LeptonObject> it = Lepton.MODEL.mirrors.elements();
        while( it.hasMoreElements() )
        {
            LeptonObject mirro = it.nextElement();
            Lepton.MODEL.mirrorsArray.add( mirro );
        }
        Lepton.MODEL.hasMirrors = true;
    }

    public static void renderMirrors()
    {
        // Render mirror/window stencil
        GLES20.glDisable( GLES20.GL_BLEND );
        GLES20.glEnable( GLES20.GL_STENCIL_TEST );
        // The stencil write mask is set before the clear because glClear only clears the bits that
        // the mask allows.
        GLES20.glStencilMask(0x0000ff);
        GLES20.glClear( GLES20.GL_STENCIL_BUFFER_BIT );

        // Cleared for every mirror so that flags left from the previous frame cannot skip a
        // mirror.
        for ( int i=0; i<Lepton.MODEL.mirrorsArray.size(); i++ ) {
            Lepton.MODEL.mirrorsArray.get(i).mirrorStencilRendered = false;
        }

        for ( int i=0; i<Lepton.MODEL.mirrorsArray.size(); i++ )
        {
            LeptonObject mirror = Lepton.MODEL.mirrorsArray.get( i );
            if ( mirror.alpha != 0 && !mirror.mirrorStencilRendered )
            {
                mirror.initMirrorScreenBB();
                int stencil = mirror.stencilValue;
                Shaders.useProgram(Shaders.ARCORE_FEATURE_SHADER);
                GLES20.glDisable( GLES20.GL_DEPTH_TEST );
                // With color and depth writes off and the stencil op set to REPLACE, drawing the
                // mirror only stamps its shape into the stencil buffer.
                GLES20.glColorMask( false, false, false, false );
                GLES20.glDepthMask( false );
                GLES20.glStencilOp( GLES20.GL_REPLACE, GLES20.GL_REPLACE, GLES20.GL_REPLACE );
                mirror.renderMirrorObject( true );
                mirror.updateMirrorScreenBB( mirror );
                if ( mirror.mirrorOnWall != null )
                {
                    // Mirrors later in the list on the same wall are stamped in the same pass, and
                    // their screen bounds are merged into this mirror's box, so one reflected
                    // scene render covers the whole group.
                    for ( int i2=i+1; i2<Lepton.MODEL.mirrorsArray.size(); i2++ )
                    {
                        LeptonObject mirror2 = Lepton.MODEL.mirrorsArray.get( i2 );
                        if ( mirror2.mirrorOnWall == mirror.mirrorOnWall )
                        {
                            mirror2.renderMirrorObject( true );
                            mirror.updateMirrorScreenBB( mirror2 );
                        }
                    }
                }
                if ( mirror.mirrorOnWall != null ) EXCLUDE_WALL = mirror.mirrorOnWall;

                // Render mirror reflection
                if ( onScreen(mirror) )
                {
                    calculateMirrorReflectionTransform(mirror);
                    // A reflection reverses triangle winding, so front faces are switched to
                    // clockwise for the reflected pass and back to counterclockwise after it.
                    GLES20.glFrontFace( GLES20.GL_CW );
                    MIRROR_PASS = true;
                    RENDERED_MIRROR = mirror;

                    // The model-view matrix is restored from the saved original before transforms
                    // are recomputed, both before and after the reflected render, so the main
                    // scene does not keep the transforms from this pass.
                    System.arraycopy(Lepton.MODELVIEW_MATRIX_ORIG, 0, Lepton.MODELVIEW_MATRIX, 0, 16);
                    Lepton.SCENE.calculateAllTransforms( false, true );
                    GLES20.glStencilOp( GLES20.GL_KEEP, GLES20.GL_KEEP, GLES20.GL_KEEP );
                    GLES20.glColorMask( true, true, true, true );
                    GLES20.glDepthMask( true );
                    GLES20.glEnable( GLES20.GL_DEPTH_TEST );
                    Shaders.useProgram(Shaders.MAIN_SHADER);
                    GLES20.glEnable( GLES20.GL_STENCIL_TEST );
                    GLES20.glStencilMask( 0x00ff );
                    GLES20.glStencilOp( GLES20.GL_KEEP, GLES20.GL_KEEP, GLES20.GL_KEEP );
                    // Only pixels whose stencil equals this mirror's value pass, so the reflected
                    // scene appears only inside the mirror's shape.
                    GLES20.glStencilFunc( GLES20.GL_EQUAL, stencil, 0x00ff );
                    setScissor(mirror);
                    // With the scissor on, this depth clear only covers the mirror's screen box,
                    // so the main scene's depths there do not hide the reflected scene.
                    GLES20.glClear( GLES20.GL_DEPTH_BUFFER_BIT );
                    Lepton.SCENE.renderScene();
                    setScissor(null);
                    GLES20.glFrontFace( GLES20.GL_CCW );
                    MIRROR_PASS = false;
                    System.arraycopy(Lepton.MODELVIEW_MATRIX_ORIG, 0, Lepton.MODELVIEW_MATRIX, 0, 16);
                    Lepton.SCENE.calculateAllTransforms( false, true );
                }
            }
        }

        // After all mirrors, the stencil is switched off and the whole depth buffer is cleared, so
        // renderMirrorColor starts from an empty depth buffer.
        Lepton.renderer.buildProjection();
        GLES20.glDisable( GLES20.GL_STENCIL_TEST );
        GLES20.glStencilMask( 0x0 );
        GLES20.glClear( GLES20.GL_DEPTH_BUFFER_BIT );
        Shaders.useProgram(Shaders.MAIN_SHADER);

        renderMirrorColor();
    }

    /**
     * Builds a reflection about the mirror's plane. The normal is the normalized third column of
     * the local transform (entries 8 to 10), and the plane's position is the translation column
     * (entries 12 to 14); dist is their dot product, the plane's offset along the normal. The
     * upper 3x3 is I - 2nn^T, which flips the component along n, and translateApply then adds an
     * offset of -2 times dist along n. Example: normal (0,0,1) and position (0,0,-90) give dist
     * -90, diagonal (1,1,-1) and offset (0,0,180).
     */
    private static void calculateMirrorReflectionTransform( LeptonObject mirror )
    {
        mirrorPos[0] = mirror.localTransform[12];
        mirrorPos[1] = mirror.localTransform[13];
        mirrorPos[2] = mirror.localTransform[14];
        mirrorVec0[0] = mirror.localTransform[8];
        mirrorVec0[1] = mirror.localTransform[9];
        mirrorVec0[2] = mirror.localTransform[10];
        MatrUtil.vec3Normalize( mirrorNorm, mirrorVec0 );
        float dist = MatrUtil.vec3DotProduct( mirrorNorm, mirrorPos );
        float nx = mirrorNorm[0];
        float ny = mirrorNorm[1];
        float nz = mirrorNorm[2];
        mirrorReflectionTransform[0] = 1.0f - 2*nx*nx;
        mirrorReflectionTransform[1] = -2*nx*ny;
        mirrorReflectionTransform[2] = -2*nx*nz;
        mirrorReflectionTransform[3] = 0;
        mirrorReflectionTransform[4] = -2*ny*nx;
        mirrorReflectionTransform[5] = 1.0f - 2*ny*ny;
        mirrorReflectionTransform[6] = -2*ny*nz;
        mirrorReflectionTransform[7] = 0;
        mirrorReflectionTransform[8] = -2*nx*nz;
        mirrorReflectionTransform[9] = -2*ny*nz;
        mirrorReflectionTransform[10] = 1.0f - 2*nz*nz;
        mirrorReflectionTransform[11] = 0;
        mirrorReflectionTransform[12] = 0;
        mirrorReflectionTransform[13] = 0;
        mirrorReflectionTransform[14] = 0;
        mirrorReflectionTransform[15] = 1.0f;
        float offsetX = -2*dist*nx;
        float offsetY = -2*dist*ny;
        float offsetZ = -2*dist*nz;
        MatrUtil.translateApply( mirrorReflectionTransform, offsetX, offsetY, offsetZ );
    }

    private static void renderMirrorColor()
    {
        Shaders.useProgram(Shaders.ARCORE_FEATURE_SHADER);
        GLES20.glDisable( GLES20.GL_STENCIL_TEST );
        GLES20.glEnable( GLES20.GL_DEPTH_TEST );
        GLES20.glColorMask( true, true, true, true );
        GLES20.glDepthMask( true );
        for ( int i=0; i<Lepton.MODEL.mirrorsArray.size(); i++ )
        {
            GLES20.glEnable( GLES20.GL_BLEND );
            LeptonObject mirror = Lepton.MODEL.mirrorsArray.get( i );
            // The color is premultiplied by alpha, so colorR 0.4 with colorA 0.5 is sent as 0.2.
            Uniforms.setUniform4f( Uniforms.color, mirror.colorR *mirror.colorA, mirror.colorG *mirror.colorA, mirror.colorB *mirror.colorA, mirror.colorA );
            mirror.renderMirrorObject(false);
            if ( mirror.frameWidth > 0 ) mirror.renderMirrorFrame();
        }
        GLES20.glEnable( GLES20.GL_DEPTH_TEST );
        GLES20.glDisable( GLES20.GL_BLEND );
        Shaders.useProgram(Shaders.MAIN_SHADER);
    }

    private static void setScissor( LeptonObject mirror )
    {
        // The scissor is used only when the box's far depth Z1 is below 1.0. Otherwise, or when
        // mirror is null, the scissor is turned off and BoundingBox's screen range is cleared.
        if ( mirror != null && mirror.mirrorScreenBB_Z1 < 1.0f )
        {
            final int framePixels = 3;
            // Converts normalized device coordinates in -1..1 to pixels: with a 1080-pixel
            // framebuffer, X0 = -0.5 gives (0.5/2)*1080 = 270. The scissor is widened by
            // framePixels on every side, so x and y are held at 3 or more to keep its origin at 0
            // or above, and w and h are capped at the framebuffer size less 6.
            int x = (int) ((mirror.mirrorScreenBB_X0+1)/2 *LeptonRenderer.framebufferWidth);
            if ( x < framePixels ) x = framePixels;
            int y = (int) ((mirror.mirrorScreenBB_Y0+1)/2 *LeptonRenderer.framebufferHeight);
            if ( y < framePixels ) y = framePixels;
            int w = (int) ((mirror.mirrorScreenBB_X1-mirror.mirrorScreenBB_X0)/2 *LeptonRenderer.framebufferWidth);
            if ( w > LeptonRenderer.framebufferWidth-framePixels*2 ) w = LeptonRenderer.framebufferWidth-framePixels*2;
            int h = (int) ((mirror.mirrorScreenBB_Y1-mirror.mirrorScreenBB_Y0)/2 *LeptonRenderer.framebufferHeight);
            if ( h > LeptonRenderer.framebufferHeight-framePixels*2 ) h = LeptonRenderer.framebufferHeight-framePixels*2;
            GLES20.glEnable( GLES20.GL_SCISSOR_TEST );
            GLES20.glScissor( x-framePixels, y-framePixels, w+framePixels*2, h+framePixels*2 );
            BoundingBox.setScreenRange( mirror );

            if ( LeptonRenderer.frameNo %60 == 0 )
            {
                Log.d( TAG, "setScissor "+ (x-framePixels) +" "+ (y-framePixels) +" "+ (w-framePixels*2) +" "+ (h-framePixels*2) );
                Log.d( TAG, "mirrorScreenBB: "+ mirror.mirrorScreenBB_X0 +" "+ mirror.mirrorScreenBB_X1 +" "+ mirror.mirrorScreenBB_Y0 +" "+ mirror.mirrorScreenBB_Y1 +" "+ mirror.mirrorScreenBB_Z0 +" "+ mirror.mirrorScreenBB_Z1 );
            }
        }
        else
        {
            GLES20.glDisable( GLES20.GL_SCISSOR_TEST );
            BoundingBox.setScreenRange( null );
        }
    }

    /**
     * A mirror is rejected only when its screen box lies wholly outside -1..1 on some axis; a box
     * that partly overlaps the screen still counts.
     */
    private static boolean onScreen( LeptonObject mirror )
    {
        if ( mirror.mirrorScreenBB_X0 > 1.0 ) return false;
        if ( mirror.mirrorScreenBB_X1 < -1.0 ) return false;
        if ( mirror.mirrorScreenBB_Y0 > 1.0 ) return false;
        if ( mirror.mirrorScreenBB_Y1 < -1.0 ) return false;
        if ( mirror.mirrorScreenBB_Z0 > 1.0 ) return false;
        if ( mirror.mirrorScreenBB_Z1 < -1.0 ) return false;
        return true;
    }

    /**
     * Returns pointedUV[2] for the first mirror with nonzero alpha whose quad the line from lineP1
     * to lineP2 hits. Mirrors are checked in list order, not nearest first, and 0 is returned when
     * none is hit.
     */
    public static float distToMirror( float[] lineP1, float[] lineP2 )
    {
        for ( int i=0; i<Lepton.MODEL.mirrorsArray.size(); i++ )
        {
            LeptonObject mirror = Lepton.MODEL.mirrorsArray.get( i );
            if ( mirror.alpha != 0 && MatrUtil.rayIntersectsQuad(pointedUV, mirror.boxTexWidth, mirror.boxTexDepth, 0, 0, 1, 1, mirror.worldTransform, lineP1, lineP2, false) )
                return pointedUV[2];
        }
        return 0;
    }

    /**
     * Issues through UI.execute the script commands that add three mirrors, test0 to test2, and
     * set their positions and orientations.
     */
    public static void test()
    {
        String command = "lepton.exec('boxObjectMirror test0 null 80 80 undefined 2.0 undefined'); lepton.setPosition('test0', -60.0, 0, -60); lepton.setOrientation('test0',-45,0,0);";
        Log.d( TAG, "Command="+ command );
        UI.execute( command );
        command = "lepton.exec('boxObjectMirror test1 null 80 80 undefined 2.0 undefined'); lepton.setPosition('test1', 60.0, 0, -60); lepton.setOrientation('test1', 45,0,0);";
        Log.d( TAG, "Command="+ command );
        UI.execute( command );
        command = "lepton.exec('boxObjectMirror test2 null 60 80 undefined 2.0 undefined'); lepton.setPosition('test2', 0.0, 0, -90); lepton.setOrientation('test2', 0,0,0);";
        Log.d( TAG, "Command="+ command );
        UI.execute( command );
    }

    /**
     * Issues commands for three more mirrors, test0, test1 and test3; two of them name wall_9 and
     * one names extra_walls__obj_3.
     */
    public static void test1()
    {
        String command = "lepton.exec('boxObjectMirror test0 wall_9 2 1 undefined 0.01 #406040'); lepton.setPosition(\"test0\", 8.3, 1.7, -14.52)";
        Log.d( TAG, "Command="+ command );
        UI.execute( command );
        command = "lepton.exec('boxObjectMirror test1 wall_9 2 1 undefined 0.01 #406040'); lepton.setPosition(\"test1\", 5.6, 1.7, -14.52);";
        Log.d( TAG, "Command="+ command );
        UI.execute( command );
        command = "lepton.exec('boxObjectMirror test3 extra_walls__obj_3 2 1 undefined 0.01 #406040'); lepton.setPosition(\"test3\", 14.3, 1.7, -14.6);";
        Log.d( TAG, "Command="+ command );
        UI.execute( command );
    }
}
