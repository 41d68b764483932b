package com.brivorio.android.lepton;

import android.util.Log;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

import org.xml.sax.Attributes;

/**
 * A keyframed animation of the object targetName over the position p = 0..1, driven by the script
 * steps (LeptonAt) that name it. Each channel of the waypoints' masks is interpolated linearly
 * between the waypoints around p that carry it; material swaps (0x20) take the last one at or
 * before p. COLLADA values (128) go to the transform whose sid is the waypoint's valueID, in the
 * waypoint's own target.
 * The model description gives a sequence as addSequence, one addWaypoint per waypoint, and
 * endSequence. Waypoint values are stored with z, theta, pivZ and dv already negated, so they are
 * written to the object as they are.
 */
public class LeptonSequence
{
    private static final String TAG = "Lepton";

    private String seqID;
    public String targetName;
    public String valueID;
    private Vector<Waypoint> wpVector = new Vector<Waypoint>();
    private Waypoint[] waypoints = new Waypoint[0];    /* sorted by p */
    private Waypoint lo, hi;                           /* set by around() */
    private static LeptonSequence parsedSequence;

    /* attributes: id (spaces become '_', as in <at sequence>), target, valueID */
    public LeptonSequence(Attributes attr)
    {
        seqID = LeptonModel.getStringValue(attr, "id", null).replace(" ", "_");
        targetName = LeptonModel.getStringValue(attr, "target", null);
        valueID = LeptonModel.getStringValue(attr, "valueID", null);
    }

    public static void addSequence(Attributes attr)
    {
        parsedSequence = new LeptonSequence(attr);
        Lepton.MODEL.sequences.put(parsedSequence.seqID, parsedSequence);
    }

    public static void addWaypoint(Attributes attr)
    {
        parsedSequence.wpVector.add(new Waypoint(attr));
    }

    public static void endSequence()
    {
        parsedSequence.waypoints = parsedSequence.wpVector.toArray(new Waypoint[0]);
        Arrays.sort(parsedSequence.waypoints, new Comparator<Waypoint>()
        {
            public int compare(Waypoint a, Waypoint b)
            {
                return Float.compare(a.p, b.p);
            }
        });
    }

    public void setCurrentID(String id)
    {
        for (Waypoint wp : waypoints)
        {
            if (id.equals(wp.wpID))
            {
                setCurrentP(wp.p);
                return;
            }
        }
        Log.e(TAG, "Invalid waypoint " + id + " of sequence " + seqID);
    }

    public void setCurrentP(float p)
    {
        synchronized (Lepton.SCENE)
        {
            LeptonObject obj = targetName == null ? null : Lepton.MODEL.objects.get(targetName);
            if (obj != null)
            {
                float f;
                if ((f = around(1, p, null)) >= 0)
                {
                    obj.x = mix(lo.x, hi.x, f);
                    obj.y = mix(lo.y, hi.y, f);
                    obj.z = mix(lo.z, hi.z, f);
                }
                if ((f = around(2, p, null)) >= 0)
                {
                    obj.pivX = mix(lo.pivX, hi.pivX, f);
                    obj.pivY = mix(lo.pivY, hi.pivY, f);
                    obj.pivZ = mix(lo.pivZ, hi.pivZ, f);
                }
                if ((f = around(4, p, null)) >= 0)
                {
                    obj.theta = mix(lo.theta, hi.theta, f);
                    obj.phi = mix(lo.phi, hi.phi, f);
                    obj.psi = mix(lo.psi, hi.psi, f);
                }
                if ((f = around(8, p, null)) >= 0)
                    obj.alpha = mix(lo.alpha, hi.alpha, f);
                if ((f = around(0x40, p, null)) >= 0)
                {
                    obj.du = mix(lo.du, hi.du, f);
                    obj.dv = mix(lo.dv, hi.dv, f);
                }
                if ((f = around(0x100, p, null)) >= 0)
                {
                    obj.scaleX = mix(lo.scaleX, hi.scaleX, f);
                    obj.scaleY = mix(lo.scaleY, hi.scaleY, f);
                    obj.scaleZ = mix(lo.scaleZ, hi.scaleZ, f);
                }
                obj.dirty = true;
            }
            // a swap is not interpolated: the nearest one at or before p
            if (around(0x20, p, null) >= 0 && lo.mat != null)
            {
                LeptonMaterial mat = Lepton.MODEL.materialsByName.get(lo.mat);
                if (mat != null)
                    mat.setSwap(lo.swap);
            }
            if (Lepton.MODEL.COLLADA)
                setColladaValues(p);
        }
    }

    private void setColladaValues(float p)
    {
        for (int i = 0; i < waypoints.length; i++)
        {
            Waypoint wp = waypoints[i];
            if (!carries(wp, 128, wp) || firstOfPair(i) != i)
                continue;   /* each target and value once */
            float f = around(128, p, wp);
            LeptonObject obj = Lepton.MODEL.objects.get(wp.targetName);
            if (obj == null)
            {
                Log.e(TAG, "Invalid target " + wp.targetName + " in sequence " + seqID);
                continue;
            }
            ColladaTransform ct = null;
            for (int k = 0; obj.transforms != null && k < obj.transforms.size(); k++)
                if (obj.transforms.get(k).vector != null && eq(wp.valueID, obj.transforms.get(k).sid))
                    ct = obj.transforms.get(k);
            if (ct != null)
            {
                for (int k = 0; k < 4; k++)
                    ct.vector[k] = mix(lo.value[k], hi.value[k], f);
            }
            else   /* no transform of that sid: a visibility keyframe, Waypoint(LeptonSequence,p,vis) */
                obj.alpha = mix(lo.value[0], hi.value[0], f);
            obj.dirty = true;
        }
    }

    /**
     * Sets lo to the last waypoint at or before p that carries the mask bit (for 128: the same
     * target and value as key) and hi to the first after p, each standing in for the other where
     * missing; returns the fraction of p between them, or -1 if no waypoint carries the bit.
     */
    private float around(int bit, float p, Waypoint key)
    {
        lo = null;
        hi = null;
        for (Waypoint wp : waypoints)
        {
            if (!carries(wp, bit, key))
                continue;
            if (wp.p <= p)
                lo = wp;
            else if (hi == null)
                hi = wp;
        }
        if (lo == null && hi == null)
            return -1;
        if (lo == null)
            lo = hi;
        if (hi == null)
            hi = lo;
        if (hi.p <= lo.p)
            return 0;
        return (p - lo.p) / (hi.p - lo.p);
    }

    private int firstOfPair(int i)
    {
        for (int k = 0; k < i; k++)
            if (carries(waypoints[k], 128, waypoints[i]))
                return k;
        return i;
    }

    private static boolean carries(Waypoint wp, int bit, Waypoint key)
    {
        if ((wp.mask & bit) == 0)
            return false;
        if (bit != 128)
            return true;
        return wp.value != null && eq(wp.targetName, key.targetName) && eq(wp.valueID, key.valueID);
    }

    private static boolean eq(String a, String b)
    {
        return a == null ? b == null : a.equals(b);
    }

    private static float mix(float a, float b, float f)
    {
        return a + (b - a) * f;
    }
}
