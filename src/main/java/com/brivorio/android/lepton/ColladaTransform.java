/*
 * Holds one transform element by its type name, with either a 16-float matrix or a 4-float vector.
 * It animates the vector's first three values over time. startAnimation() sets start and end
 * vectors, easing and start time. animate(), called each frame, blends the values and, once the
 * time is over, snaps to the end. It then starts the next queued request or calls a script
 * callback. A start time of 0 means idle; while an animation runs, new requests are queued in
 * order.
 */
package com.brivorio.android.lepton;

import android.util.Log;

import java.util.ArrayList;

public class ColladaTransform {
	public float[] matrix;
	public float[] vector;
	public String type;
	public String sid;
	public String callback;
	public double startAnimationTime;
	private Bezier easing;
	public float duration;
	public boolean colladaAnimationPaused;
	public double pausedTime;
	public ArrayList<Postponed> postponedAnimations = new ArrayList<Postponed>();
	
	private static String TAG = "Lepton";
	public enum Type {TRANSFORM, TRANSLATE, ROTATE, SCALE, UNDEFINED};
	public Type enumType;
	
	ColladaTransform(String type) {
		this.type = type;
		if (type.equals("transform")) enumType = Type.TRANSFORM;
		else if (type.equals("translate")) enumType = Type.TRANSLATE;
		else if (type.equals("rotate")) enumType = Type.ROTATE;
		else if (type.equals("scale")) enumType = Type.SCALE;
		else enumType = Type.UNDEFINED;
		matrix = null;
		vector = null;
	}
	
	/**
	 * Reads sixteen numbers given row by row and stores them column by column: arg[4] goes to
	 * matrix[1].
	 */
	public void loadMatrix(String m) {
		String[] arg = m.split(" ");
		matrix = new float[16];
		matrix[0]=Float.parseFloat(arg[0]);
		matrix[1]=Float.parseFloat(arg[4]);
		matrix[2]=Float.parseFloat(arg[8]);
		matrix[3]=Float.parseFloat(arg[12]);
		matrix[4]=Float.parseFloat(arg[1]);
		matrix[5]=Float.parseFloat(arg[5]);
		matrix[6]=Float.parseFloat(arg[9]);
		matrix[7]=Float.parseFloat(arg[13]);
		matrix[8]=Float.parseFloat(arg[2]);
		matrix[9]=Float.parseFloat(arg[6]);
		matrix[10]=Float.parseFloat(arg[10]);
		matrix[11]=Float.parseFloat(arg[14]);
		matrix[12]=Float.parseFloat(arg[3]);
		matrix[13]=Float.parseFloat(arg[7]);
		matrix[14]=Float.parseFloat(arg[11]);
		matrix[15]=Float.parseFloat(arg[15]);
	}
	
	/**
	 * More than four numbers overflow the array; fewer leave the rest at 0.
	 */
	public void loadVector(String m) {
		String[] arg = m.split(" ");
		vector = new float[4];
		for (int i=0; i<arg.length; i++) {
			vector[i]=Float.parseFloat(arg[i]);
		}
	}

	@Override
	public ColladaTransform clone() {
		ColladaTransform ans = new ColladaTransform(type);
		ans.vector = new float[4];
		for (int i=0; i<4; i++) ans.vector[i]=vector[i];
		return ans;
	}
	
	/**
	 * Builds a call such as done('box') and hands it to UI.execute.
	 */
	private static void callback(final String func, final String objID) {
		UI.execute(func+"('"+objID+"');");
	}
	static class Postponed {
		Postponed(String[] args, float x, float y, float z, float time, String easing,  String callback, boolean incr_or_mult) {
			this.args=args; this.x=x;this.y=y;this.z=z;this.time=time;this.easing=easing;this.callback=callback;this.incr_or_mult=incr_or_mult;
		}
		String[] args;
		float x,y,z;
		float time;
		String easing;
		String callback;
		boolean incr_or_mult;
	}
	private float[] startVector;
	private float[] endVector;

	public void startAnimation(String[] arg, 
			 float dx, float dy, float dz,
			 float time, String easing, // Animation time, easing
			 String callback, // Callback function
			 boolean incr_or_mult) { 
		// A running animation makes the new request wait in the queue until animate() ends the
		// current one.
		if (startAnimationTime>0) {
			postponedAnimations.add(new Postponed(arg,dx,dy,dz,time,easing,callback,incr_or_mult));	
			Log.w(TAG,"Animation postponed");
			return;
		}
		if (startVector==null) {
			startVector = new float[4];
			endVector = new float[4];
		}
		// Needs vector to be loaded. Axes marked "undefined" and all non-translate, non-scale
		// types keep their start values, so they do not move.
		System.arraycopy(vector, 0, startVector, 0, 4);
		System.arraycopy(vector, 0, endVector, 0, 4);
		// With incr_or_mult, translate adds the deltas and scale multiplies by them; otherwise
		// they are absolute targets.
		if (type.equals("translate")) {
			if (!arg[2].equals("undefined")) endVector[0] = incr_or_mult ?  startVector[0]+dx : dx;
			if (!arg[3].equals("undefined")) endVector[1] = incr_or_mult ?  startVector[1]+dy : dy;
			if (!arg[4].equals("undefined")) endVector[2] = incr_or_mult ?  startVector[2]+dz : dz;
			
		} else if (type.equals("scale")) {
			if (!arg[2].equals("undefined")) endVector[0] = incr_or_mult ? startVector[0]*dx : dx;
			if (!arg[3].equals("undefined")) endVector[1] = incr_or_mult ? startVector[1]*dy : dy;
			if (!arg[4].equals("undefined")) endVector[2] = incr_or_mult ? startVector[2]*dz : dz;
		}
		// "undefined" keeps the easing from an earlier animation. An unknown name sets it to null,
		// which means linear.
		if (!easing.equals("undefined")) {
			this.easing = Bezier.bezierCurves.get(easing);
			if (this.easing==null) UI.printError("Invalid easing function name: "+easing);
		}
		this.callback = callback;
		startAnimationTime = Lepton.getTime();
		this.duration = time;
		Log.w(TAG,type+" animation started for "+time+ " seconds");
	}
	
	public boolean animate(LeptonObject lo) { 
		if (startAnimationTime==0) return false;
		double t = LeptonRenderer.FRAME_START_TIME;
		// Are we done?
		if (t>=startAnimationTime+duration) {
			System.arraycopy(endVector, 0, vector, 0, 4);
			startAnimationTime=0;
			Log.d(TAG, "animation ended");
			Postponed post = null;
			if (postponedAnimations.size()>0) {
				post = postponedAnimations.remove(0); // first one
			}
			if (post!=null) {  // Start next animation, postponed
				Log.w(TAG, "postponed animation started post="+post);
				startAnimation(post.args,post.x,post.y,post.z,post.time,post.easing,post.callback,post.incr_or_mult);
			}
			else {  // No more animations in queue
				// The callback runs only when no queued animation follows.
				if (!callback.equals("undefined")) callback(callback,lo.objID);
			}
		} else {
			// Example: elapsed 0.5 s of 2 s gives f = 0.25, so a move from 0 to 10 reaches 2.5
			// before easing.
			float f = (float)(t-startAnimationTime)/duration;
			// Use the Bezier easing curve
			if (easing !=null) f = easing.eval(f); // Evaluate the bezier easing curve at x=f
			// Just a linear combination
			for (int i=0; i<3; i++) {
				vector[i] = startVector[i]*(1-f)+endVector[i]*f;
			}

		}
		return true;
	}
	

}
