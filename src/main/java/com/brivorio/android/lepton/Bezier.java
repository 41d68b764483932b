package com.brivorio.android.lepton;

import java.util.Hashtable;

/**
 * A cubic Bezier easing curve from (0,0) to (1,1) with the control points (x1,y1) and (x2,y2),
 * as the COLLADA transform animations name them by their easing argument.
 */
public class Bezier
{
    public static Hashtable<String, Bezier> bezierCurves = new Hashtable<String, Bezier>();

    static
    {
        bezierCurves.put("linear", new Bezier(0, 0, 1, 1));
        bezierCurves.put("ease", new Bezier(0.25f, 0.1f, 0.25f, 1));
        bezierCurves.put("ease-in", new Bezier(0.42f, 0, 1, 1));
        bezierCurves.put("ease-out", new Bezier(0, 0, 0.58f, 1));
        bezierCurves.put("ease-in-out", new Bezier(0.42f, 0, 0.58f, 1));
    }

    private float x1, y1, x2, y2;

    public Bezier(float x1, float y1, float x2, float y2)
    {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    private static float coord(float p1, float p2, float t)
    {
        float s = 1 - t;
        return 3 * s * s * t * p1 + 3 * s * t * t * p2 + t * t * t;
    }

    /**
     * The curve's y at x; x is clamped to 0..1, so every x >= 1 gives 1.
     */
    public float eval(float x)
    {
        if (x <= 0)
            return 0;
        if (x >= 1)
            return 1;
        // x(t) rises monotonically for control x in 0..1: bisect for t
        float lo = 0, hi = 1, t = x;
        for (int i = 0; i < 30; i++)
        {
            t = (lo + hi) / 2;
            if (coord(x1, x2, t) < x)
                lo = t;
            else
                hi = t;
        }
        return coord(y1, y2, t);
    }
}
