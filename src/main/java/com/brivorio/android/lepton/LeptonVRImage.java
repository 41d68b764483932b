package com.brivorio.android.lepton;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Images shown in the scene or in front of the camera: quads (kinds "3D", "hud" and "menu"),
 * cube map faces (Cubemap) and equirectangular images on a sphere seen from inside (kind "360").
 * createVRImage takes command arguments: 1 kind, 2 id, 3 image file or "null", 4 width (the
 * radius of a sphere), 5 height, 6 frame "scene" or "camera", 7-9 x y z, 10-12 theta phi psi in
 * degrees, 13 alpha; "undefined" keeps the default. Images are drawn with the texture program on
 * the GL thread, "behind" ones before the scene, the others after it.
 */
public class LeptonVRImage
{
    private static String TAG = "Lepton";

    public static class Sensor
    {
        public LeptonVRImage owner;
        public String id;
        public float u0, v0, u1, v1;

        public Sensor(LeptonVRImage owner, String id, float u0, float v0, float u1, float v1)
        {
            this.owner = owner;
            this.id = id;
            this.u0 = u0;
            this.v0 = v0;
            this.u1 = u1;
            this.v1 = v1;
        }
    }

    public static boolean IGNORE_CALLS = false;
    public static float currentDialogTheta;
    private static Vector<LeptonVRImage> images = new Vector<LeptonVRImage>();   // creation order

    public boolean VRDialog;
    public boolean followTheta;
    public boolean active;
    public boolean depthMask;
    public float alpha = 1;
    public boolean deleted;
    public Hashtable<String, Sensor> sensors;
    public boolean cubemap;
    public int layer;
    public boolean behind;
    public LeptonVRImage[] face;
    public int finishedCount;
    public LeptonVRImage parentCubemap;
    public boolean useDV;
    public float texLeft, texTop, texW = 1, texH = 1;
    public float onPOT_X, onPOT_Y, onPOT_W = 1, onPOT_H = 1;
    public float ER_X, ER_Y, ER_W, ER_H;
    public float pixelWidth;
    public boolean inner;

    private String id, kind;
    private boolean inCamera;
    private float w, h, x, y, z, theta, phi, psi;
    private LeptonTexture texture;
    private FloatBuffer mesh;
    private int vertexCount;
    private float[] matrix = new float[16];
    private float[] temp = new float[16];
    private float[] mvp = new float[16];

    public static LeptonVRImage createVRImage(String[] args)
    {
        LeptonVRImage img = new LeptonVRImage();
        img.kind = args[1];
        img.id = args[2];
        img.w = value(args[4], 1);
        img.h = value(args[5], 1);
        img.inCamera = args[6].equals("camera");
        img.x = value(args[7], 0);
        img.y = value(args[8], 0);
        img.z = value(args[9], 0);
        img.theta = value(args[10], 0);
        img.phi = value(args[11], 0);
        img.psi = value(args[12], 0);
        img.alpha = value(args[13], 1);
        if (!img.kind.equals("360"))
        {
            float x0 = -img.w / 2, x1 = img.w / 2, y0 = -img.h / 2, y1 = img.h / 2;
            img.setMesh(new float[] {x0,y1,0, 0,0, 0,0,1,  x0,y0,0, 0,1, 0,0,1,  x1,y0,0, 1,1, 0,0,1,
                                     x0,y1,0, 0,0, 0,0,1,  x1,y0,0, 1,1, 0,0,1,  x1,y1,0, 1,0, 0,0,1}, 6);
        }
        synchronized (images)
        {
            LeptonVRImage old = find(img.id);
            if (old != null)
                old.delete();
            images.add(img);
        }
        // Images drawn from Java (dialogs, menus) name themselves instead of a file
        String file = args[3];
        if (!file.equals("null") && !file.equals(img.id))
        {
            String folder = UI.webView.getFolder();
            if (!folder.equals("") && !file.startsWith(folder + "/"))
                file = folder + "/" + file;
            byte[] bytes = ContentManagerQS.loadFileBytes(file, Lepton.INSTART_MODE);
            Bitmap bmp = bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bmp == null)
                UI.printError("Invalid image " + file + " of createVRImage " + img.id);
            else
                img.setVRImageBitmap(bmp);
        }
        return img;
    }

    private static float value(String s, float def)
    {
        return s.equals("undefined") ? def : Float.parseFloat(s);
    }

    private static LeptonVRImage find(String id)
    {
        for (int i = 0; i < images.size(); i++)
            if (images.elementAt(i).id.equals(id))
                return images.elementAt(i);
        return null;
    }

    private void setMesh(float[] vertices, int count)
    {
        FloatBuffer buf = ByteBuffer.allocateDirect(count * 8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buf.put(vertices, 0, count * 8);
        mesh = buf;
        vertexCount = count;
    }

    // args[1] is the id; the faces of a cube map go with it
    public static void deleteVRImage(String[] args)
    {
        synchronized (images)
        {
            LeptonVRImage img = find(args[1]);
            if (img == null)
            {
                Log.e(TAG, "Invalid image " + args[1] + " in deleteVRImage");
                return;
            }
            img.delete();
            if (img.face != null)
                for (int i = 0; i < img.face.length; i++)
                    img.face[i].delete();
        }
    }

    private void delete()
    {
        deleted = true;
        images.remove(this);
        if (texture != null && texture.texID[0] != 0)
        {
            final int[] texID = texture.texID;
            LeptonRenderer.queueGLWork(new Runnable()
            {
                @Override
                public void run()
                {
                    GLES20.glDeleteTextures(1, texID, 0);
                    LeptonTexture.currentlyBoundTexture = -1;
                }
            });
        }
    }

    // args[1] is the id, then x y z theta phi; "undefined" keeps the value
    public static void setVRImagePosition(String[] args)
    {
        LeptonVRImage img;
        synchronized (images)
        {
            img = find(args[1]);
        }
        if (img == null)
        {
            Log.e(TAG, "Invalid image " + args[1] + " in setVRImagePosition");
            return;
        }
        img.x = value(args[2], img.x);
        img.y = value(args[3], img.y);
        img.z = value(args[4], img.z);
        img.theta = value(args[5], img.theta);
        img.phi = value(args[6], img.phi);
    }

    // On the GL thread: uploads new bitmaps, then draws the images behind the scene (false) or the
    // ones in front of it (true)
    public static void renderImages(boolean front)
    {
        LeptonVRImage[] list;
        synchronized (images)
        {
            list = images.toArray(new LeptonVRImage[images.size()]);
        }
        for (int i = 0; i < list.length; i++)
        {
            LeptonTexture texture = list[i].texture;
            if (texture != null && texture.boxObjectBitmap != null)
            {
                texture.loadBoxObjectTexture();
                if (list[i].parentCubemap != null)
                    list[i].parentCubemap.finishedCount++;
            }
        }
        for (int i = 0; i < list.length; i++)
            if (list[i].behind != front)
                list[i].render();
    }

    // The bitmap is uploaded by the next render on the GL thread
    public void setVRImageBitmap(Bitmap bmp)
    {
        if (kind.equals("360"))
        {
            inner = true;
            pixelWidth = 1f / bmp.getWidth();
            EquiRectMesh sphere = new EquiRectMesh(this);
            setMesh(sphere.mesh, EquiRectMesh.vcnt);
        }
        if (texture == null)
            texture = new LeptonTexture(bmp);
        else
            texture.boxObjectBitmap = bmp;
    }

    private void render()
    {
        if (texture == null)
            return;     // the parent of a cube map, or an image still without its bitmap
        // A cube map shows once all its faces are there
        if (parentCubemap != null && parentCubemap.finishedCount < parentCubemap.face.length)
            return;

        MatrUtil.loadTranslate(matrix, x, y, -z);
        MatrUtil.rotateYApply(matrix, -theta);
        MatrUtil.rotateXApply(matrix, phi);
        MatrUtil.rotateZApply(matrix, psi);
        if (kind.equals("360"))
            MatrUtil.scaleApply(matrix, w, w, w);
        if (inCamera)
            MatrUtil.multiply(mvp, Lepton.PROJECTION_MATRIX, matrix);
        else
        {
            MatrUtil.multiply(temp, Lepton.MODELVIEW_MATRIX, matrix);
            MatrUtil.multiply(mvp, Lepton.PROJECTION_MATRIX, temp);
        }

        Shaders.useProgram(Shaders.TEXTURE_SHADER);
        Uniforms.setUniformMatrix4x4(Uniforms.modelViewProjectionMatrix, mvp);
        Uniforms.setUniform1i(Uniforms.textureTex, 0);
        Uniforms.setUniform1f(Uniforms.texDU, 0);
        Uniforms.setUniform1f(Uniforms.texDV, 0);
        Uniforms.setUniform4f(Uniforms.texColor, alpha, alpha, alpha, alpha);   // the colour is premultiplied
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.texID[0]);
        LeptonTexture.currentlyBoundTexture = texture.texID[0];
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glDepthMask(depthMask);
        LeptonMaterial.enableCullFace(false);

        LeptonRenderer.setClientVertices(mesh, false);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount);

        GLES20.glDepthMask(true);
        GLES20.glDisable(GLES20.GL_BLEND);
        Lepton.VRIMAGE_COUNT++;
    }
}
