package com.brivorio.android.lepton;

public class MatrUtil
{
    public static void loadIdentity(float[] m) {}
    public static void loadTranslate(float[] m, float x, float y, float z) {}
    public static void loadOrthographic(float[] m, float left, float right, float top, float bottom, float near, float far) {}
    public static void multiply(float[] r, float[] a, float[] b) {}
    public static void multiply4x3(float[] r, float[] a, float[] b) {}
    public static void inverse(float[] r, float[] m) {}
    public static void translateApply(float[] m, float x, float y, float z) {}
    public static void scaleApply(float[] m, float sx, float sy, float sz) {}
    public static void rotateXApply(float[] m, float deg) {}
    public static void rotateYApply(float[] m, float deg) {}
    public static void rotateZApply(float[] m, float deg) {}
    public static void rotateApply(float[] m, float deg, float ax, float ay, float az) {}
    public static void multiplyByVec(float[] r, float[] m, float[] v) {}
    public static void multiplyByVec3(float[] r, float[] m, float[] v, int off) {}
    public static void multiplyByVec3XYZ(float[] r, float[] m, float x, float y, float z) {}
    public static void multiplyByVec4(float[] r, float[] m, float[] v) {}
    public static float multiplyByVecY(float[] m, float[] v) { return 0; }
    public static float multiplyByVecZ(float[] m, float[] v) { return 0; }
    public static float multiplyByXYZ_Z(float[] m, float x, float y, float z) { return 0; }
    public static void multiplyProjectionByVec3(float[] r, float[] m, float[] v) {}
    public static boolean rayIntersectsQuad(float[] out, float w, float h, float u0, float v0, float u1, float v1, float[] m, float[] p1, float[] p2, boolean b) { return false; }
    public static void vec3Add(float[] r, float[] a, float[] b) {}
    public static void vec3Subtract(float[] r, float[] a, float[] b) {}
    public static float vec3DotProduct(float[] a, float[] b) { return 0; }
    public static float vec3Length(float[] a) { return 0; }
    public static void vec3MultByScalar(float[] r, float[] a, float s) {}
    public static void vec3Normalize(float[] r, float[] a) {}
    public static void vec3RotateAround(float[] r, float[] v, float deg, float ax, float ay, float az) {}
}
