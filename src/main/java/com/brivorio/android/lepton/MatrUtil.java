package com.brivorio.android.lepton;

import android.opengl.Matrix;

/**
 * 4x4 matrices are float[16] in column-major order, as in OpenGL: the translation is in [12..14].
 * The ...Apply forms multiply on the right (m = m*T), so the last one applied acts first on a
 * vertex. Angles are in degrees. The vec3 helpers allow the result to be one of the inputs.
 */
public class MatrUtil
{
    public static void loadIdentity(float[] m)
    {
        Matrix.setIdentityM(m, 0);
    }

    public static void loadTranslate(float[] m, float x, float y, float z)
    {
        Matrix.setIdentityM(m, 0);
        m[12] = x;
        m[13] = y;
        m[14] = z;
    }

    public static void loadOrthographic(float[] m, float left, float right, float top, float bottom, float near, float far)
    {
        Matrix.orthoM(m, 0, left, right, bottom, top, near, far);
    }

    /**
     * r = a*b. r may be neither a nor b.
     */
    public static void multiply(float[] r, float[] a, float[] b)
    {
        Matrix.multiplyMM(r, 0, a, 0, b, 0);
    }

    /**
     * r = a*b for affine matrices (bottom row 0 0 0 1 in both). r may be b but not a.
     */
    public static void multiply4x3(float[] r, float[] a, float[] b)
    {
        for (int j = 0; j < 16; j += 4)
        {
            float b0 = b[j], b1 = b[j + 1], b2 = b[j + 2];
            float w = j == 12 ? 1 : 0;
            r[j]     = a[0] * b0 + a[4] * b1 + a[8]  * b2 + a[12] * w;
            r[j + 1] = a[1] * b0 + a[5] * b1 + a[9]  * b2 + a[13] * w;
            r[j + 2] = a[2] * b0 + a[6] * b1 + a[10] * b2 + a[14] * w;
            r[j + 3] = w;
        }
    }

    public static void inverse(float[] r, float[] m)
    {
        Matrix.invertM(r, 0, m, 0);
    }

    public static void translateApply(float[] m, float x, float y, float z)
    {
        Matrix.translateM(m, 0, x, y, z);
    }

    public static void scaleApply(float[] m, float sx, float sy, float sz)
    {
        Matrix.scaleM(m, 0, sx, sy, sz);
    }

    public static void rotateXApply(float[] m, float deg)
    {
        Matrix.rotateM(m, 0, deg, 1, 0, 0);
    }

    public static void rotateYApply(float[] m, float deg)
    {
        Matrix.rotateM(m, 0, deg, 0, 1, 0);
    }

    public static void rotateZApply(float[] m, float deg)
    {
        Matrix.rotateM(m, 0, deg, 0, 0, 1);
    }

    public static void rotateApply(float[] m, float deg, float ax, float ay, float az)
    {
        Matrix.rotateM(m, 0, deg, ax, ay, az);
    }

    /**
     * r.xyz = m*(v,1); r has 4 elements and gets w in r[3].
     */
    public static void multiplyByVec(float[] r, float[] m, float[] v)
    {
        multiplyByVec3XYZ(r, m, v[0], v[1], v[2]);
        r[3] = m[3] * v[0] + m[7] * v[1] + m[11] * v[2] + m[15];
    }

    public static void multiplyByVec3(float[] r, float[] m, float[] v, int off)
    {
        multiplyByVec3XYZ(r, m, v[off], v[off + 1], v[off + 2]);
    }

    public static void multiplyByVec3XYZ(float[] r, float[] m, float x, float y, float z)
    {
        float rx = m[0] * x + m[4] * y + m[8]  * z + m[12];
        float ry = m[1] * x + m[5] * y + m[9]  * z + m[13];
        float rz = m[2] * x + m[6] * y + m[10] * z + m[14];
        r[0] = rx;
        r[1] = ry;
        r[2] = rz;
    }

    public static void multiplyByVec4(float[] r, float[] m, float[] v)
    {
        Matrix.multiplyMV(r, 0, m, 0, v, 0);
    }

    public static float multiplyByVecY(float[] m, float[] v)
    {
        return m[1] * v[0] + m[5] * v[1] + m[9] * v[2] + m[13];
    }

    public static float multiplyByVecZ(float[] m, float[] v)
    {
        return multiplyByXYZ_Z(m, v[0], v[1], v[2]);
    }

    public static float multiplyByXYZ_Z(float[] m, float x, float y, float z)
    {
        return m[2] * x + m[6] * y + m[10] * z + m[14];
    }

    /**
     * r = m*(v,1) divided by w: normalised device coordinates. A point behind the camera gets
     * r[2] > 1.
     */
    public static void multiplyProjectionByVec3(float[] r, float[] m, float[] v)
    {
        float w = m[3] * v[0] + m[7] * v[1] + m[11] * v[2] + m[15];
        multiplyByVec3XYZ(r, m, v[0], v[1], v[2]);
        r[0] /= w;
        r[1] /= w;
        r[2] /= w;
    }

    /**
     * The quad is w x h, centred in the XY plane of m, with UV (u0,v0) at its (-w/2,-h/2) corner
     * and (u1,v1) at (w/2,h/2). Where the line from p1 through p2 meets it (beyond p1; only up to
     * p2 when segmentOnly), out gets the UV in [0..1] and the distance from p1 in [2].
     */
    public static boolean rayIntersectsQuad(float[] out, float w, float h, float u0, float v0, float u1, float v1, float[] m, float[] p1, float[] p2, boolean segmentOnly)
    {
        float[] inv = new float[16];
        if (!Matrix.invertM(inv, 0, m, 0))
            return false;
        float[] a = new float[3];
        float[] b = new float[3];
        multiplyByVec3XYZ(a, inv, p1[0], p1[1], p1[2]);
        multiplyByVec3XYZ(b, inv, p2[0], p2[1], p2[2]);
        float dz = a[2] - b[2];
        if (dz == 0)
            return false;
        float t = a[2] / dz;
        if (t < 0 || (segmentOnly && t > 1))
            return false;
        float x = a[0] + t * (b[0] - a[0]);
        float y = a[1] + t * (b[1] - a[1]);
        if (x < -w / 2 || x > w / 2 || y < -h / 2 || y > h / 2)
            return false;
        out[0] = u0 + (x / w + 0.5f) * (u1 - u0);
        out[1] = v0 + (y / h + 0.5f) * (v1 - v0);
        float dx = p2[0] - p1[0], dy = p2[1] - p1[1], dzw = p2[2] - p1[2];
        out[2] = t * (float)Math.sqrt(dx * dx + dy * dy + dzw * dzw);
        return true;
    }

    public static void vec3Add(float[] r, float[] a, float[] b)
    {
        r[0] = a[0] + b[0];
        r[1] = a[1] + b[1];
        r[2] = a[2] + b[2];
    }

    public static void vec3Subtract(float[] r, float[] a, float[] b)
    {
        r[0] = a[0] - b[0];
        r[1] = a[1] - b[1];
        r[2] = a[2] - b[2];
    }

    public static float vec3DotProduct(float[] a, float[] b)
    {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    public static float vec3Length(float[] a)
    {
        return (float)Math.sqrt(vec3DotProduct(a, a));
    }

    public static void vec3MultByScalar(float[] r, float[] a, float s)
    {
        r[0] = a[0] * s;
        r[1] = a[1] * s;
        r[2] = a[2] * s;
    }

    /**
     * A zero vector stays zero.
     */
    public static void vec3Normalize(float[] r, float[] a)
    {
        float len = vec3Length(a);
        vec3MultByScalar(r, a, len > 0 ? 1 / len : 0);
    }

    /**
     * Rotates v by deg about the axis (ax,ay,az) through the origin; a zero axis leaves v as it is.
     */
    public static void vec3RotateAround(float[] r, float[] v, float deg, float ax, float ay, float az)
    {
        if (Matrix.length(ax, ay, az) == 0)
        {
            System.arraycopy(v, 0, r, 0, 3);
            return;
        }
        float[] m = new float[16];
        Matrix.setRotateM(m, 0, deg, ax, ay, az);
        multiplyByVec3XYZ(r, m, v[0], v[1], v[2]);
    }
}
