package com.brivorio.android.lepton;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * The model's shadow on the floor under it and on itself. A light looks down on the floor's bounds
 * from above, turned by Lepton.thetaShadowIncrement and phiShadowIncrement as a view's theta and phi
 * turn the camera, through an orthographic projection. The shadow pass draws the scene's depth as
 * the light sees it into the shadow map; the floor and the main shaders read it through
 * textureProjectionModelView.
 */
public class FloorShadow
{
    public static int[] shadowTexID = new int[1];
    public static float[] textureProjectionModelView = new float[16];

    static final int SIZE = 1024; // the map's width and height, as the main shader's texel size 1/1024
    static int[] framebuffer = new int[1];
    static float[] lightView = new float[16];
    static float[] lightProjection = new float[16];
    private static int[] depthBuffer = new int[1];
    private static LeptonView light = new LeptonView();
    private static float[] bias = new float[16];
    private static float[] temp = new float[16];
    private static FloatBuffer floor = ByteBuffer.allocateDirect(4 * 8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

    // The map's texture, attached to a framebuffer with a depth buffer; on the GL thread, when the surface is made
    public static void create()
    {
        GLES20.glGenTextures(1, shadowTexID, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE10);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, shadowTexID[0]);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, SIZE, SIZE, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

        GLES20.glGenFramebuffers(1, framebuffer, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, shadowTexID[0], 0);
        GLES20.glGenRenderbuffers(1, depthBuffer, 0);
        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, depthBuffer[0]);
        GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, SIZE, SIZE);
        GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, depthBuffer[0]);
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE)
        {
            Log.e(Lepton.TAG, "Shadow map FBO ERROR = " + status);
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /**
     * Places the light over the floor's bounds, widened by the floor's margin, and makes
     * textureProjectionModelView: bias * lightProjection * lightView, which takes a world point to
     * its s, t and window depth in 0..1 in the map. False while the bounds hold nothing visible.
     */
    static boolean placeLight()
    {
        float margin = margin();
        float rx = (Lepton.FLOOR_MAX_X - Lepton.FLOOR_MIN_X) / 2 + margin;
        float ry = (Lepton.FLOOR_MAX_Y - Lepton.FLOOR_MIN_Y) / 2;
        float rz = (Lepton.FLOOR_MAX_Z - Lepton.FLOOR_MIN_Z) / 2 + margin;
        float radius = (float) Math.sqrt(rx * rx + ry * ry + rz * rz);
        if (!(radius > 0 && radius < Float.POSITIVE_INFINITY))
        {
            return false;
        }
        light.x = (Lepton.FLOOR_MIN_X + Lepton.FLOOR_MAX_X) / 2;
        light.y = (Lepton.FLOOR_MIN_Y + Lepton.FLOOR_MAX_Y) / 2;
        light.z = (Lepton.FLOOR_MIN_Z + Lepton.FLOOR_MAX_Z) / 2;
        light.theta = Lepton.thetaShadowIncrement;
        light.phi = 90 + Lepton.phiShadowIncrement;
        LeptonRenderer.setCamera(lightView, light, 2 * radius);
        Matrix.orthoM(lightProjection, 0, -radius, radius, -radius, radius, radius, 3 * radius);
        Matrix.setIdentityM(bias, 0);
        Matrix.translateM(bias, 0, 0.5f, 0.5f, 0.5f);
        Matrix.scaleM(bias, 0, 0.5f, 0.5f, 0.5f);
        MatrUtil.multiply(temp, bias, lightProjection);
        MatrUtil.multiply(textureProjectionModelView, temp, lightView);
        return true;
    }

    // How far the floor reaches beyond the model's x and z bounds
    private static float margin()
    {
        return Math.max(Lepton.FLOOR_MAX_X - Lepton.FLOOR_MIN_X, Lepton.FLOOR_MAX_Z - Lepton.FLOOR_MIN_Z) / 2;
    }

    /**
     * The floor at the model's lowest height, where the reflection mirrors the scene: a quad over
     * its x and z bounds and margin, drawn blended after the opaque scene from the camera
     * (modelViewProjection), black where the map holds the model's shadow.
     */
    static void renderFloor(float[] modelViewProjection)
    {
        float margin = margin();
        float x0 = Lepton.FLOOR_MIN_X - margin, x1 = Lepton.FLOOR_MAX_X + margin;
        float z0 = Lepton.FLOOR_MIN_Z - margin, z1 = Lepton.FLOOR_MAX_Z + margin;
        float y = Lepton.FLOOR_MIN_Y;
        // counterclockwise seen from above; the 8-float layout, of which the shader reads the position
        floor.position(0);
        floor.put(new float[] {x0, y, z0, 0, 0, 0, 1, 0, x0, y, z1, 0, 0, 0, 1, 0,
                x1, y, z1, 0, 0, 0, 1, 0, x1, y, z0, 0, 0, 0, 1, 0});
        Shaders.useProgram(Shaders.FLOOR_SHADER);
        Uniforms.setUniformMatrix4x4(Uniforms.modelViewProjectionMatrix, modelViewProjection);
        Uniforms.setUniformMatrix4x4(Uniforms.shadowTransformMatrix, textureProjectionModelView);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE10);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, shadowTexID[0]);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        Uniforms.setUniform1i(Uniforms.shadowMap, 10);
        Uniforms.setUniform1f(Uniforms.shadowFadingAlpha, 1);
        LeptonRenderer.setClientVertices(floor, false);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glDepthMask(false);
        // drawn over a floor of the model's own at the same height
        GLES20.glEnable(GLES20.GL_POLYGON_OFFSET_FILL);
        GLES20.glPolygonOffset(-1, -1);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);
        GLES20.glDisable(GLES20.GL_POLYGON_OFFSET_FILL);
        GLES20.glDepthMask(true);
        GLES20.glDisable(GLES20.GL_BLEND);
    }
}
