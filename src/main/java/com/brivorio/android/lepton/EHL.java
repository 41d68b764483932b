package com.brivorio.android.lepton;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Vector;

import org.xml.sax.Attributes;

/**
 * The geometry of an object whose description names targets (object attributes target="id ..."
 * and material): the box enclosing the targets' bounding boxes, in the owner's space, drawn with
 * the material. It is rebuilt after the owner or a target moved, once per transform pass.
 */
public class EHL
{
    private static final String TAG = "Lepton";
    // Corner indices (bit 0 x, bit 1 y, bit 2 z) of the box faces, two triangles each, and the
    // face normals
    private static final int[] FACES = {0,2,3, 0,3,1, 4,5,7, 4,7,6, 0,1,5, 0,5,4, 2,6,7, 2,7,3, 0,4,6, 0,6,2, 1,3,7, 1,7,5};
    private static final float[] NORMALS = {-1,0,0, 1,0,0, 0,-1,0, 0,1,0, 0,0,-1, 0,0,1};
    private static final float[][] ORIGIN = {{0, 0, 0}};   // the corners of a target without a bounding box

    public static boolean dirties;
    public boolean dirty = true;
    public LeptonObject owner;

    private String[] targetIDs;
    private String materialID;
    private LeptonObject[] targets;
    private FloatBuffer vertices;
    private float[] toOwner = new float[16];
    private float[] inverseOwner = new float[16];
    private float[] corner = new float[4];

    public EHL(LeptonObject owner, Attributes attrs)
    {
        this.owner = owner;
        targetIDs = LeptonModel.getStringValue(attrs, "target", "").split(" ");
        materialID = LeptonModel.getStringValue(attrs, "material", null);
    }

    // After the world matrices of a transform pass
    public static void updateEHLs()
    {
        for (int i = 0; i < Lepton.MODEL.ehlVector.size(); i++)
        {
            EHL ehl = Lepton.MODEL.ehlVector.elementAt(i);
            if (ehl.dirty)
            {
                ehl.dirty = false;
                ehl.owner.ehlReady = ehl.update();
            }
        }
    }

    // Targets are resolved on the first update, since they may be described after the owner
    private boolean update()
    {
        if (targets == null)
        {
            LeptonMaterial material = materialID == null ? null : Lepton.MODEL.materialsByName.get(materialID);
            if (material == null)
            {
                UI.printError("Invalid material " + materialID + " of " + owner.objID);
                return false;
            }
            Vector<LeptonObject> found = new Vector<LeptonObject>();
            for (int i = 0; i < targetIDs.length; i++)
            {
                LeptonObject target = Lepton.MODEL.objects.get(targetIDs[i]);
                if (target == null)
                {
                    Log.e(TAG, "Invalid target " + targetIDs[i] + " of " + owner.objID);
                    continue;
                }
                if (target.ehlObject == null)
                    target.ehlObject = new Vector<LeptonObject>();
                target.ehlObject.add(owner);
                found.add(target);
            }
            targets = found.toArray(new LeptonObject[found.size()]);
            if (!owner.hasMesh)
            {
                owner.matLen = 1;
                owner.mat = new int[] {material.index};
                owner.matCount = new int[] {12};
            }
            vertices = ByteBuffer.allocateDirect(36 * 8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        }
        if (targets.length == 0)
            return false;

        float[] min = {Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY};
        float[] max = {Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY};
        MatrUtil.inverse(inverseOwner, owner.worldTransform);
        for (int i = 0; i < targets.length; i++)
        {
            LeptonObject target = targets[i];
            MatrUtil.multiply(toOwner, inverseOwner, target.worldTransform);
            float[][] corners = target.bb == null ? ORIGIN : target.bb;
            for (int c = 0; c < corners.length; c++)
            {
                MatrUtil.multiplyByVec3(corner, toOwner, corners[c], 0);
                for (int k = 0; k < 3; k++)
                {
                    min[k] = Math.min(min[k], corner[k]);
                    max[k] = Math.max(max[k], corner[k]);
                }
            }
        }

        vertices.position(0);
        for (int i = 0; i < FACES.length; i++)
        {
            int c = FACES[i];
            vertices.put((c & 1) == 0 ? min[0] : max[0]);
            vertices.put((c & 2) == 0 ? min[1] : max[1]);
            vertices.put((c & 4) == 0 ? min[2] : max[2]);
            vertices.put(0);
            vertices.put(0);
            vertices.put(NORMALS, i / 6 * 3, 3);
        }
        return true;
    }

    // Inside the owner's material loop: material and matrices are set, the vertices are our own
    public void render()
    {
        LeptonRenderer.setClientVertices(vertices, true);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 36);
        Lepton.TRI_COUNT += 12;
    }
}
