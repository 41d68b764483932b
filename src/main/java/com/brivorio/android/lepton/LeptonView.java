package com.brivorio.android.lepton;

import android.util.JsonReader;

import java.io.IOException;

import org.xml.sax.Attributes;

/**
 * A camera viewpoint. In CAMERA_MODE 1 (orbit) x, y, z is the point looked at and the eye sits
 * dist away from it at the angles theta (about Y) and phi (elevation), in degrees. CAMERA is the
 * live camera the scene is drawn from; scripts move it with setCurrent and setInterpolated.
 * z is negated on load, as for objects and waypoints.
 */
public class LeptonView
{
    public static class EulerAngles
    {
        public float th, ph, ps;
    }

    public static LeptonView CAMERA = new LeptonView();
    public static int CAMERA_MODE = 1;

    public String viewID;
    public float x, y, z, theta, phi, dist;
    public boolean snapAfterChange;

    public LeptonView()
    {
    }

    /* a view of the model description: id, x, y, z, theta, phi, dist */
    public LeptonView(Attributes attr)
    {
        viewID = LeptonModel.getStringValue(attr, "id", null);
        x = LeptonModel.getFloatValue(attr, "x", 0);
        y = LeptonModel.getFloatValue(attr, "y", 0);
        z = -LeptonModel.getFloatValue(attr, "z", 0);
        theta = LeptonModel.getFloatValue(attr, "theta", 0);
        phi = LeptonModel.getFloatValue(attr, "phi", 0);
        dist = LeptonModel.getFloatValue(attr, "dist", 0);
    }

    /* an inline view of a script step: the whole JSON object is read */
    public LeptonView(JsonReader reader) throws IOException
    {
        reader.beginObject();
        while (reader.hasNext())
        {
            String name = reader.nextName();
            if (name.equals("x")) x = (float) reader.nextDouble();
            else if (name.equals("y")) y = (float) reader.nextDouble();
            else if (name.equals("z")) z = -(float) reader.nextDouble();
            else if (name.equals("theta")) theta = (float) reader.nextDouble();
            else if (name.equals("phi")) phi = (float) reader.nextDouble();
            else if (name.equals("dist")) dist = (float) reader.nextDouble();
            else
            {
                reader.skipValue();
                UI.printError("addScript: invalid view attribute " + name);
            }
        }
        reader.endObject();
    }

    public void copy(LeptonView src)
    {
        x = src.x;
        y = src.y;
        z = src.z;
        theta = src.theta;
        phi = src.phi;
        dist = src.dist;
    }

    public void setCurrent(LeptonView v, boolean b)
    {
        copy(v);
    }

    public void setInterpolated(LeptonView lo, LeptonView hi, float t)
    {
        x = lo.x + (hi.x - lo.x) * t;
        y = lo.y + (hi.y - lo.y) * t;
        z = lo.z + (hi.z - lo.z) * t;
        theta = lo.theta + (hi.theta - lo.theta) * t;
        phi = lo.phi + (hi.phi - lo.phi) * t;
        dist = lo.dist + (hi.dist - lo.dist) * t;
    }

    /**
     * The camera takes every view as it is set, so it already stands at its target.
     */
    public void snapCamera()
    {
    }

    /**
     * Orientation at t on the shortest rotation between two orientations given as Euler angles
     * in degrees: theta about Y, phi about X, psi about Z, in the order LeptonObject applies them
     * (R = Ry*Rx*Rz).
     */
    public void interpolateByMinAngle(EulerAngles out, float th0, float ph0, float ps0, float th1, float ph1, float ps1, float t)
    {
        double[] q0 = quaternion(th0, ph0, ps0);
        double[] q1 = quaternion(th1, ph1, ps1);
        double dot = q0[0] * q1[0] + q0[1] * q1[1] + q0[2] * q1[2] + q0[3] * q1[3];
        if (dot < 0)
        {
            dot = -dot;
            for (int i = 0; i < 4; i++)
                q1[i] = -q1[i];
        }
        double k0 = 1 - t, k1 = t;
        if (dot < 0.9999)
        {
            double a = Math.acos(dot);
            double s = Math.sin(a);
            k0 = Math.sin((1 - t) * a) / s;
            k1 = Math.sin(t * a) / s;
        }
        double w = k0 * q0[0] + k1 * q1[0];
        double qx = k0 * q0[1] + k1 * q1[1];
        double qy = k0 * q0[2] + k1 * q1[2];
        double qz = k0 * q0[3] + k1 * q1[3];
        double n = Math.sqrt(w * w + qx * qx + qy * qy + qz * qz);
        w /= n;
        qx /= n;
        qy /= n;
        qz /= n;
        // the matrix elements (row, column) that give the angles back
        double r02 = 2 * (qx * qz + w * qy);
        double r22 = 1 - 2 * (qx * qx + qy * qy);
        double r12 = 2 * (qy * qz - w * qx);
        double r10 = 2 * (qx * qy + w * qz);
        double r11 = 1 - 2 * (qx * qx + qz * qz);
        out.ph = (float) Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, -r12))));
        if (Math.abs(r12) < 0.99999)
        {
            out.th = (float) Math.toDegrees(Math.atan2(r02, r22));
            out.ps = (float) Math.toDegrees(Math.atan2(r10, r11));
        }
        else
        {
            double r00 = 1 - 2 * (qy * qy + qz * qz);
            double r20 = 2 * (qx * qz - w * qy);
            out.th = (float) Math.toDegrees(Math.atan2(-r20, r00));
            out.ps = 0;
        }
    }

    /* w, x, y, z of Ry(theta)*Rx(phi)*Rz(psi) */
    private static double[] quaternion(float theta, float phi, float psi)
    {
        double hy = Math.toRadians(theta) / 2, hx = Math.toRadians(phi) / 2, hz = Math.toRadians(psi) / 2;
        double cy = Math.cos(hy), sy = Math.sin(hy);
        double cx = Math.cos(hx), sx = Math.sin(hx);
        double cz = Math.cos(hz), sz = Math.sin(hz);
        // qy*qx
        double w = cy * cx, x = cy * sx, y = sy * cx, z = -sy * sx;
        // (qy*qx)*qz
        return new double[] {
            w * cz - z * sz,
            x * cz + y * sz,
            y * cz - x * sz,
            z * cz + w * sz
        };
    }
}
