package com.brivorio.android.lepton;

/**
 * A box around one material of an object, in the object's local coordinates. It is either grown
 * point by point with put(x,y,z) from its empty state, set through minX..maxZ (flat boxes keep
 * minY = maxY = 0), or given as 8 explicit corners with put(corner,x,y,z).
 */
public class BoundingBox
{
    public float minX, maxX, minY, maxY, minZ, maxZ;
    private boolean empty = true;
    private float[][] corners;

    /* screen range of isCulled in normalised device coordinates: the whole screen or a mirror */
    private static float rangeX0 = -1, rangeX1 = 1, rangeY0 = -1, rangeY1 = 1;

    public void put(float x, float y, float z)
    {
        if (empty)
        {
            minX = maxX = x;
            minY = maxY = y;
            minZ = maxZ = z;
            empty = false;
            return;
        }
        if (x < minX) minX = x;
        if (x > maxX) maxX = x;
        if (y < minY) minY = y;
        if (y > maxY) maxY = y;
        if (z < minZ) minZ = z;
        if (z > maxZ) maxZ = z;
    }

    public void put(int corner, float x, float y, float z)
    {
        if (corners == null)
            corners = new float[8][];
        corners[corner] = new float[] {x, y, z};
    }

    /**
     * Corners without explicit ones follow LeptonObject.bb: bit 2 selects max X, bit 1 max Y, and
     * a clear bit 0 max Z.
     */
    public float[] getCorner(int i)
    {
        if (corners != null)
            return corners[i];
        return new float[] {(i & 4) != 0 ? maxX : minX, (i & 2) != 0 ? maxY : minY, (i & 1) == 0 ? maxZ : minZ};
    }

    /**
     * True when all 8 corners, transformed by mvp into clip space, lie beyond one side of the
     * screen range (or of the near or far plane).
     */
    public boolean isCulled(float[] mvp)
    {
        int outside = 0x3f;
        for (int i = 0; i < 8 && outside != 0; i++)
        {
            float x, y, z;
            if (corners != null)
            {
                x = corners[i][0];
                y = corners[i][1];
                z = corners[i][2];
            }
            else
            {
                x = (i & 4) != 0 ? maxX : minX;
                y = (i & 2) != 0 ? maxY : minY;
                z = (i & 1) == 0 ? maxZ : minZ;
            }
            float cx = mvp[0] * x + mvp[4] * y + mvp[8]  * z + mvp[12];
            float cy = mvp[1] * x + mvp[5] * y + mvp[9]  * z + mvp[13];
            float cz = mvp[2] * x + mvp[6] * y + mvp[10] * z + mvp[14];
            float cw = mvp[3] * x + mvp[7] * y + mvp[11] * z + mvp[15];
            int out = 0;
            if (cx < rangeX0 * cw) out |= 1;
            if (cx > rangeX1 * cw) out |= 2;
            if (cy < rangeY0 * cw) out |= 4;
            if (cy > rangeY1 * cw) out |= 8;
            if (cz < -cw) out |= 16;
            if (cz > cw) out |= 32;
            outside &= out;
        }
        return outside != 0;
    }

    /**
     * While a mirror is drawn, isCulled tests against the mirror's screen box; null restores the
     * whole screen.
     */
    public static void setScreenRange(LeptonObject mirror)
    {
        if (mirror != null)
        {
            rangeX0 = mirror.mirrorScreenBB_X0;
            rangeX1 = mirror.mirrorScreenBB_X1;
            rangeY0 = mirror.mirrorScreenBB_Y0;
            rangeY1 = mirror.mirrorScreenBB_Y1;
        }
        else
        {
            rangeX0 = -1;
            rangeX1 = 1;
            rangeY0 = -1;
            rangeY1 = 1;
        }
    }
}
