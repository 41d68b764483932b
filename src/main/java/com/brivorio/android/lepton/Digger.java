/*
 * Renders a scene object into the alpha texture of an image through an offscreen framebuffer,
 * using a uniform color of (alpha, alpha, alpha, 1) and an orthographic projection onto an
 * axis-aligned plane. Static registries map digger ids to instances and image names to plane ids.
 * createDigger fills them; setDigger clamps an alpha and, on its first successful call, resolves
 * the object, the plane mesh, the UV bounds and the projection; renderDigger then draws on each
 * call unless paused. The framebuffer is created on the first render; resetDigger makes the next
 * render re-upload the image's bitmap, and releaseAll deletes the framebuffers and empties the
 * registries.
 */
package com.brivorio.android.lepton;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;

public class Digger {

    private static String TAG="Lepton";
    /**
     * Becomes true once any digger is created.
     */
    public static boolean HAS_DIGGER = false;
    public static boolean USE_DIGGER=true;
    public static boolean DIGGER_IN_SHADER=false;

    /**
     * diggers is keyed by digger id, diggerImages holds every target image name, and diggerPlanes
     * maps each image name to its plane id; reusing an id or image name overwrites the earlier map
     * entry.
     */
    public static Hashtable<String, Digger> diggers = new Hashtable<String, Digger>();
    public static HashSet<String> diggerImages = new HashSet<String>();
    public static Hashtable<String, String> diggerPlanes = new Hashtable<String, String>();

    private String diggerID;
    private String objectID;
    private String planeID;
    private String imagename;
    private LeptonObject object;
    private LeptonObject plane;
    private LeptonObject planeMeshObject;
    private LeptonTexture texture;
    private int alphaTextureID;
    private int alphaTextureWidth;
    private int alphaTextureHeight;
    private int viewportX0;
    private int viewportY0;
    private int viewportWidth;
    private int viewportHeight;
    /**
     * Turns true only at the end of a set() that passes every check; renderDigger does nothing
     * until then.
     */
    private boolean isSet = false;
    private float alpha = 0;
    /**
     * Entry i is true when the plane mesh has zero extent on axis i (0 = x, 1 = y, 2 = z).
     */
    private boolean[] perpendicular = new boolean[3];
    private float[] projectionTransform = new float[16];
    /**
     * -1 means no framebuffer has been generated yet; setFBO creates one on first use.
     */
    private int[] fbo = new int[1];
    /**
     * minU and minV start at Float.MAX_VALUE so the first scanned vertex lowers them.
     */
    private float minU = Float.MAX_VALUE;
    private float maxU = Float.MIN_VALUE;
    private float minV = Float.MAX_VALUE;
    private float maxV = Float.MIN_VALUE;
    private float[] orthographicProjection = new float[16];
    private boolean paused = false;
    private boolean reset = false;

    /**
     * Scratch matrices shared by all instances and overwritten on every renderDigger call.
     */
    private static float[] tempMatrix0 = new float[16];
    private static float[] tempMatrix1 = new float[16];

    //     0 = diggerID
    //     1 = objectID
    //     2 = planeID
    //     3 = imageName
    public Digger(String id, String objectID, String planeID, String name) {
        this.diggerID = id;
        this.objectID = objectID;
        this.planeID = planeID;
        this.imagename = name;
        fbo[0] = -1;
    }

    public static void createDigger(String id, String objectID, String planeID, String imagename) {
        Digger digger = new Digger(id, objectID, planeID, imagename);
        diggers.put(id, digger);
        diggerImages.add(imagename);
        diggerPlanes.put(imagename, planeID);
        HAS_DIGGER = true;
    }

    /**
     * An "undefined" or non-numeric alpha logs an error and leaves the digger unchanged; otherwise
     * the value is clamped, so "1.7" becomes 1 and "-0.2" becomes 0. Because set() runs only while
     * isSet is false, a set() that stopped at a failed check is retried on the next call.
     */
    public static void setDigger(String id, String as){
        Digger digger = diggers.get(id);

        if(digger == null) {
            UI.printError("Invalid diggerID " + id + " in setDigger()");
            return;
        }

        boolean error = as.equals("undefined");
        float a = 0f;
        try {
            a = Float.parseFloat(as);
        }
        catch (Exception e) {
            error = true;
        }

        if(error) {
            UI.printError("Invalid alpha " + as + " in setDigger()");
            return;
        }

        a = a < 0 ? 0 : a;
        a = a > 1 ? 1 : a;

        digger.alpha = a;
        digger.paused = false;

        if(digger.isSet == false) {
            digger.set();
        }
    }

    /**
     * "undefined" counts as "true"; any string other than "true" unpauses.
     */
    public static void pauseDigger(String id, String ps) {
        Digger digger = diggers.get(id);

        if(digger == null) {
            UI.printError("Invalid diggerID " + id + " in pauseDigger()");
            return;
        }

        ps = ps.equals("undefined") ? "true" : ps;

        digger.paused = ps.equals("true");
    }

    /**
     * The flag is consumed in renderDigger, so it only takes effect on a render where the digger
     * is set and not paused.
     */
    public static void resetDigger(String id) {
        Digger digger = diggers.get(id);

        if(digger == null) {
            UI.printError("Invalid diggerID " + id + " in resetDigger()");
            return;
        }

        digger.reset = true;
    }


    /**
     * Resolves the object and plane by id in Lepton.MODEL, finds the mesh, checks that it is
     * axis-aligned and has a single material, then computes the viewport and orthographic
     * projection; every early return leaves isSet false.
     */
    private void set() {
        object = Lepton.MODEL.objects.get(objectID);
        if(object == null) {
            UI.printError("Invalid objectID " + objectID + " in setDigger()");
            return;
        }
        plane = Lepton.MODEL.objects.get(planeID);
        if(plane == null) {
            UI.printError("Invalid planeID " + planeID + " in setDigger()");
            return;
        }

        planeMeshObject = null;
        if(!plane.hasMesh) {
            /* If the plane has no mesh, then maybe the mesh is on a child object */
            for(int i = 0; i < plane.children.length; i++) {
                if(plane.children[i].hasMesh) {
                    planeMeshObject = plane.children[i];
                    break;
                }
            }
        }
        else {
            planeMeshObject = plane;
        }
        if(planeMeshObject == null) {
            UI.printError("Digger's plane " + planeID + " has no mesh");
            return;
        }

        /* Mark the planeMeshObject as the digger plane */
        planeMeshObject.isDiggerPlane = true;

        /* The digger's plane must be perpendicular to the x, y or z axis */
        boolean notPerpendicular = true;
        for(int i = 0; i < 3; i++) {
            // A plane lying in y = 0 has minXYZ[1] == maxXYZ[1], which sets perpendicular[1] and
            // clears notPerpendicular.
            perpendicular[i] = planeMeshObject.minXYZ[i] == planeMeshObject.maxXYZ[i];
            if(perpendicular[i])
                notPerpendicular = false;
        }
        if(notPerpendicular) {
            UI.printError("Digger's plane must be perpendicular to some axes");
            return;
        }

        /* Determine the UV bounds on the planeMeshObject */
        Log.w(TAG, "**** Digger plane mesh " + planeMeshObject.vertices);
        float[] vertexBuffer = planeMeshObject.VERTEX_BUFFER;
        // VERTEX_BUFFER holds 8 floats per vertex, read here as x, y, z at offsets 0–2 and u, v at
        // offsets 3–4; only u and v feed the bounds.
        for(int k = 0; k < planeMeshObject.vertices; k++) {
            int j = 8*k;
            float x = vertexBuffer[j];
            float y = vertexBuffer[j + 1];
            float z = vertexBuffer[j + 2];
            float u = vertexBuffer[j + 3];
            float v = vertexBuffer[j + 4];
            if(u < minU) minU = u;
            if(u > maxU) maxU = u;
            if(v < minV) minV = v;
            if(v > maxV) maxV = v;
        }

        LeptonMaterial material = null;
        // Counts the material slots that have a nonzero count and keeps the last one found; more
        // than one is rejected.
        if(planeMeshObject.matLen > 0) {
            int matCount = 0;
            for(int i = 0; i < planeMeshObject.matLen; i++) {
                if(planeMeshObject.matCount[i] > 0) {
                    matCount++;
                    material = Lepton.MODEL.materials.get(planeMeshObject.mat[i]);
                }
            }
            if(matCount > 1) {
                UI.printError("Digger's plane must have one only material");
                return;
            }
        }

        /* Limit the UV bounds by the [0,1] bounds */
        if(minU < 0)
            minU= 0;
        if(maxU > 1)
            maxU = 1;
        if(minV < 0)
            minV= 0;
        if(maxV > 1)
            maxV = 1;


        if(!DIGGER_IN_SHADER) {
            if(material != null)
                material.composite = LeptonMaterial.Composite.AMP;
        }


        int alphaWidth = material.texture.alphaWidth;
        int alphaHeight = material.texture.alphaHeight;

        /* Determine the bounds of the viewport */
        Log.w(TAG, "this.minU=" + this.minU + " this.minV=" + this.minV
            + "this.maxU=" + this.maxU + " this.maxV=" + this.maxV);
        // The viewport covers the plane's UV rectangle in alpha-texture pixels: with alphaWidth
        // 512, minU 0.25 and maxU 0.75, X0 is 128 and the width is 256.
        viewportX0 = (int)(Math.floor(this.minU*alphaWidth));
        viewportY0 = (int)(Math.floor(this.minV*alphaHeight));
        viewportWidth = (int)((this.maxU - this.minU)*alphaWidth);
        viewportHeight = (int)((this.maxV - this.minV)*alphaHeight);

        float left = 0, right = 0, bottom = 0, top = 0;

        // The two axes other than the perpendicular one span the projection, checked in the order
        // x, y, z; for a plane perpendicular to x, y gives left/right and z gives bottom/top.
        if(perpendicular[0]) {
            left = planeMeshObject.minXYZ[1];
            right = planeMeshObject.maxXYZ[1];
            bottom = planeMeshObject.minXYZ[2];
            top = planeMeshObject.maxXYZ[2];
        }
        else if(perpendicular[1]) {
            left = planeMeshObject.minXYZ[0];
            right = planeMeshObject.maxXYZ[0];
            bottom = planeMeshObject.minXYZ[2];
            top = planeMeshObject.maxXYZ[2];
        }
        else {
            left = planeMeshObject.minXYZ[0];
            right = planeMeshObject.maxXYZ[0];
            bottom = planeMeshObject.minXYZ[1];
            top = planeMeshObject.maxXYZ[1];
        }

        // A wide near/far range keeps geometry at almost any distance along the plane's normal
        // inside the clip volume.
        float NEAR_ORTHO_PLANE = -1000000;
        float FAR_ORTHO_PLANE = 100000;

        MatrUtil.loadOrthographic(orthographicProjection, left, right, top, bottom,
                    NEAR_ORTHO_PLANE, FAR_ORTHO_PLANE);

        isSet = true;
    }

    /**
     * Draws the object into the alpha texture each call until paused, then puts back the default
     * framebuffer, depth state and screen viewport.
     */
    public void renderDigger() {
        LeptonRenderer.checkGLError("Digger.renderDigger 0");

        if(isSet == false || paused == true)
            return;

        // Re-uploads the image's original bitmap into the alpha texture on unit 3, saving and then
        // restoring whatever texture was bound there.
        if(reset) {
            /* Reset to original alpha texture */
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            int[] boundTexture = new int[1];
            GLES20.glGetIntegerv(GLES20.GL_TEXTURE_BINDING_2D, boundTexture, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, alphaTextureID);
            Bitmap bitmap = Lepton.MODEL.textures.get(imagename).bitmap;
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, boundTexture[0]);
            reset = false;
            Log.w(TAG, "***** Digger " + diggerID + " reset");
        }

        // tempMatrix0 is the inverse of the plane's world transform, so the projection maps
        // world-space geometry into the plane's local frame before the orthographic step.
        MatrUtil.inverse(tempMatrix0, planeMeshObject.worldTransform);
        MatrUtil.multiply(tempMatrix1, tempMatrix0, object.worldTransform);
        MatrUtil.multiply(Lepton.PROJECTION_MATRIX, orthographicProjection, tempMatrix0);

        // The framebuffer must be bound before the state setup and draw so the render lands in the
        // alpha texture.
        setFBO();

        setColor(alpha);
        // Blending and depth testing are off, so each fragment overwrites the texel with the
        // uniform color.
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glColorMask(true, true, true, true);
        GLES20.glDepthMask(false);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        LeptonMaterial.enableCullFace(true);

        // These flags are raised only around this render call so that other renders are
        // unaffected; Lepton.PROJECTION_MATRIX, set above, is shared state.
        Lepton.renderer.RENDER_DEPTH = true;
        Lepton.RENDER_FOR_DIGGER = true;
        GLES20.glViewport(viewportX0, viewportY0, viewportWidth, viewportHeight);
        object.render();
        Lepton.renderer.RENDER_DEPTH = false;
        Lepton.RENDER_FOR_DIGGER = false;

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        /* Reset state */
        GLES20.glColorMask(true, true, true, true);
        GLES20.glDepthMask(true);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        // Brings the viewport back to the screen framebuffer, minus the toolbar height.
        GLES20.glViewport(0, 0, LeptonRenderer.framebufferWidth, LeptonRenderer.framebufferHeight - LeptonRenderer.TOOLBAR_HEIGHT);



        LeptonRenderer.checkGLError("Digger.renderDigger 5");
    }

    /**
     * On first use generates the framebuffer, fetches the image's alpha texture and attaches it as
     * color attachment 0, logging the status if incomplete; every call then binds it.
     */
    private void setFBO() {
        if(fbo[0] == -1) {
            GLES20.glGenFramebuffers(1, fbo, 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo[0]);

            //LeptonTexture
            Log.w(TAG, "***** Get Alpha texture for FBO " + imagename);
            texture = Lepton.MODEL.textures.get(imagename);

            alphaTextureID = texture.getAlphaTexID();
            alphaTextureWidth = texture.alphaWidth;
            alphaTextureHeight = texture.alphaHeight;

            Log.w(TAG, "***** Alpha texture for FBO " + alphaTextureWidth + "x" + alphaTextureHeight);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                                    GLES20.GL_TEXTURE_2D, alphaTextureID, 0);

            int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
            if(status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
                Log.e(TAG, "FBO ERROR = " + status);
                if(status == GLES20.GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT)
                    Log.e(TAG, "GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT");
                if(status == GLES20.GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS)
                    Log.e(TAG, "GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS");
                if(status == GLES20.GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT)
                    Log.e(TAG, "GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT");
                if(status == GLES20.GL_FRAMEBUFFER_UNSUPPORTED)
                    Log.e(TAG, "GL_FRAMEBUFFER_UNSUPPORTED");
                else
                    Log.e(TAG, "GL_FRAMEBUFFER_ERROR_UNKNOWN");
            }
        }


        // Unbinds texture unit 3, the unit the reset path uses for the alpha texture, so that
        // texture is not also bound for sampling while it is drawn into.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo[0]);
    }


    private void setColor(float alpha) {
        // The color uniform gets alpha in its first three components and 1 in the fourth; the other
        // slots get fixed values.
        Uniforms.setUniform4f(Uniforms.color, alpha, alpha, alpha, 1.0f);

        // Flags that switch off the textured, lit, filtered and alpha-texture paths.
        Uniforms.setUniform1i(Uniforms.isTextured, 0);
        Uniforms.setUniform1i(Uniforms.isLit, 0);
        Uniforms.setUniform1i(Uniforms.isFiltered, 0);

        Uniforms.setUniform1f(Uniforms.ambient, 1.0f);
        Uniforms.setUniform1f(Uniforms.diffuse, 1.0f);

        Uniforms.setUniform1i(Uniforms.hasAlphaTexture, 0);
        Uniforms.setUniform1i(Uniforms.impliedAlpha, 0);
    }

    /**
     * Releases every digger's framebuffer before clearing all three registries.
     */
    public static void releaseAll() {
        for(Enumeration<Digger> e = diggers.elements(); e.hasMoreElements();) {
            Digger digger = e.nextElement();
            digger.release();
        }
        diggers.clear();
        diggerImages.clear();
        diggerPlanes.clear();
    }

    private void release() {
        GLES20.glDeleteFramebuffers(1, fbo, 0);
    }
}
