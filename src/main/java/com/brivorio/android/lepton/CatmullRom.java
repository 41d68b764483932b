package com.brivorio.android.lepton;

import java.util.ArrayList;

/**
 * src holds four floats per point (x, y, z, w), and trailing floats short of a full point are
 * ignored. STEP is a sampling distance measured in x, y, z only.
 */
public class CatmullRom {
	private float[] src;
	private int pointCount;
	private ArrayList<Float> spline;
	private float STEP;
	public static float CATMULL_ROM_STEP = 0.2f;
	private static String TAG = "Lepton";
	private int nS;
	boolean subdiv;
	
	CatmullRom(float[] src, float step) {
		this(src, step, true);
	}
	
	CatmullRom(float[] src, float step, boolean subdiv) {
		this.src = src;
		pointCount = src.length/4;
		nS=0;
		STEP = step;
		spline = new ArrayList<Float>();
		this.subdiv = subdiv;
	}
	
	float[] getSpline() {
		int si = spline.size();
		float[] a = new float[si];
		for (int ai=0; ai<si; ai++) {
			a[ai] = spline.get(ai);
		}
		return a;
		
	}
	    
	/**
	 * Returns the samples from subdivision and segments plus one for the final point appended
	 * here.
	 */
	public int calculate() {    
	   // if subdiv  0^1234N^5  else 01234N5
		nS =0;
		if (subdiv) {
		    subdivide(true, 0*4);// 0
		}
		else {
			spline.add(src[0*4+0]);
			spline.add(src[0*4+1]);
			spline.add(src[0*4+2]);
			spline.add(src[0*4+3]);
		}
		// A curved segment needs a neighbour on each side, so segments run only between points 1
		// and pointCount-2.
		for (int i = 1; i <= pointCount-3; i++) {
	        calculateSegment(i-1, i, i+1, i+2);// 1-N
	    }
	    if (pointCount>2 && subdiv) {
	    	subdivide(false, (pointCount-2)*4); //N
	    }
	    
	    // 5
	    spline.add(src[(pointCount-1)*4+0]);
	    spline.add(src[(pointCount-1)*4+1]);
	    spline.add(src[(pointCount-1)*4+2]);
	    spline.add(src[(pointCount-1)*4+3]);
	     
		return ++nS;

	}
	  // Linear interpolation between the point at start4 and the next point
    private void subdivide(boolean start, int start4) {
    	float dx = src[start4+4]-src[start4+0]; 
    	float dy = src[start4+5]-src[start4+1]; 
    	float dz = src[start4+6]-src[start4+2]; 
    	float dw = src[start4+7]-src[start4+3]; 
    	
		float n = (float) Math.sqrt(dx*dx+dy*dy+dz*dz);
		// Example: length 1.0 with STEP 0.2 gives 6 samples at i = 0, 1/6 ... 5/6. The start run
		// stops below 0.99 so rounding in the summed i cannot add a sample at the far point.
		int ni = (int)Math.floor(n/STEP)+1;
		float step = 1.0f/ni;
		float i=0;  
		while (i<(start? 0.99f:1)) {
			spline.add(src[start4+0]+dx*i);
			spline.add(src[start4+1]+dy*i);
			spline.add(src[start4+2]+dz*i);
			spline.add(src[start4+3]+dw*i);
			nS++;
	    	i=i+step;
	    }

    }
   // Points i1 and i2 bound the segment; i0 and i3 are their neighbours
   private void calculateSegment(int i0, int i1, int i2, int i3) {
    float p0x = src[i0*4+0];
    float p1x = src[i1*4+0];
    float p2x = src[i2*4+0];
    float p3x = src[i3*4+0];
    
    float p0y = src[i0*4+1];
    float p1y = src[i1*4+1];
    float p2y = src[i2*4+1];
    float p3y = src[i3*4+1];

    float p0z = src[i0*4+2];
    float p1z = src[i1*4+2];
    float p2z = src[i2*4+2];
    float p3z = src[i3*4+2];

    float p0w = src[i0*4+3];
    float p1w = src[i1*4+3];
    float p2w = src[i2*4+3];
    float p3w = src[i3*4+3];
    
    // delta vector between p1 and p2
    float dx = p1x-p2x;
    float dy = p1y-p2y;
    float dz = p1z-p2z;
	float n = (float) Math.sqrt(dx*dx+dy*dy+dz*dz);
	// Under one STEP of distance there are zero steps and no samples. Otherwise t runs from step
	// to 1, so p2 is emitted and p1 is not. Example: distance 1.0 and STEP 0.2 give t = 0.2 ...
	// 1.0. With subdivision t runs from 0 to 1 - step instead, as the subdivided run before the
	// first segment ends short of p1 and the one after the last starts at its p2.
	int steps = (int) Math.floor(n/STEP); 
    float step = 1.0f/steps;
    float t = subdiv ? -step : 0;
    float xp, yp, zp, wp;
    for (int i = 1; i <= steps; i++) {
      t += step;

      xp = evalCubic(t, p0x, p1x, p2x, p3x);
      yp = evalCubic(t, p0y, p1y, p2y, p3y);
      zp = evalCubic(t, p0z, p1z, p2z, p3z);
      // w changes linearly between p1 and p2, not along the curve.
      wp = p1w*(1-t)+p2w*t;
      spline.add(xp);
      spline.add(yp);
      spline.add(zp);
      spline.add(wp);
      nS++;
    }
  }
  
	// Catmull-Rom interpolation between c1 and c2 at t
  private float evalCubic(float t, float c0, float c1, float c2, float c3) {
    // At t=0 this yields c1 and at t=1 yields c2.
    return (2*c1 + (-c0 + c2)*t + (2*c0 -5*c1 + 4*c2 -c3)*t*t + (-c0 + 3*c1 -3*c2 + c3)*t*t*t)*0.5f;
	}

}
