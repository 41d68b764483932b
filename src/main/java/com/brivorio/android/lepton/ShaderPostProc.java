/*
 * Manages named GLSL snippets that are spliced into the main fragment shader and faded in or out
 * on chosen model objects and materials. addCommand queues commands and handleCommands drains
 * them, routing each to applyShader, revertShader or setShaderUniform. Applying a snippet loads
 * its text, assigns it to objects and materials, registers it in postShaders by name and sets
 * RELOAD_MAIN. When the main program is rebuilt, addPostShaders injects every registered snippet
 * at marker comments, after which getUniforms must refresh the uniform locations. Each frame,
 * setPostShaderParams advances every fade and uploads user uniforms, and setPostShaderUniform
 * switches each snippet's enable flag per draw.
 */
package com.brivorio.android.lepton;

import android.opengl.GLES20;
import android.util.Log;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ShaderPostProc {
	/**
	 * Shader whose enable uniform was last set to 1 by setPostShaderUniform; null means none is
	 * on.
	 */
	static ShaderPostProc activeShader;
	/**
	 * True when at least one fade was strictly between 0 and 1 on the last setPostShaderParams
	 * call.
	 */
	public static boolean postProcShadersChanging;

	/**
	 * Registered shaders by name, with one live instance per name; a replacement waits in the old
	 * instance's postponed field.
	 */
	static Hashtable<String, ShaderPostProc> postShaders;
	/**
	 * Marker comments in the main fragment shader text; addPostShaders replaces each one with
	 * itself plus the injected code, so the marker survives for the next snippet.
	 */
	private static String INCLUDE_SHADERS_HERE = "// INCLUDE SHADERS HERE";
	private static String INCLUDE_PRELIGHT_SHADERS_HERE = "// INCLUDE PRELIGHT SHADERS HERE";
	private static String INCLUDE_UNIFORMS_HERE = "// INCLUDE UNIFORMS HERE";
	private static String TAG = "Lepton";

	private String name, objects, materials;
	private float duration;
	private String shaderText;
	/**
	 * Locations in the main program of the snippet's bool enable uniform and of its fade uniform.
	 */
	private int nameLocation, timeVarLocation;
	/**
	 * Zero means the fade has not started; the next setPostShaderParam records the current time
	 * here.
	 */
	private double startTime;
	/**
	 * False while fading in, true while fading out.
	 */
	private boolean reverseMode;
	/**
	 * Name of the fade uniform, the shader name plus _t, which is substituted for time in the
	 * snippet text.
	 */
	private String timeVar; 
	/**
	 * Set when the registered snippets change and the main program must be rebuilt; this class
	 * only ever sets it.
	 */
	public static boolean RELOAD_MAIN;
	/**
	 * Replacement shader with the same name, applied once this one has faded out.
	 */
	private ShaderPostProc postponed;

	// shader uniforms declared in the post-processing shader texts (name -> type)
	private static Hashtable<String, String> postProcShaderUniformsDeclared;
	// shader uniform values given by setShaderUniform (name -> command)
	private static Hashtable<String, String> postProcShaderUniformsDefined;
	// shader uniforms that was already set
	private static Hashtable<String, String> postProcShaderUniformsSet;

	public static final boolean POSTPROC_SHADER_UNIFORMS = true;
	/**
	 * Set by setShaderUniform; nothing in this class clears it.
	 */
	public static boolean UNIFORM_CHANGED;

	/**
	 * Commands waiting for handleCommands; each array starts with the command name.
	 */
	private static Vector<String[]> commandsQueue=new Vector<String[]>();


	/**
	 * durtn is the fade length, in the units of Lepton.getTime; if it doesn't parse, construction
	 * stops with no text loaded, so addPostShaders skips this shader. A null codepath means
	 * name.glsl in the web view's folder, or a bare name.glsl when that folder is empty.
	 */
	public ShaderPostProc(String nm, String objs, String mats, String durtn, String codepath) {
		name = nm;
		reverseMode = false;
		objects = objs;
		materials = mats;
		try {
			duration = Float.parseFloat(durtn);
		}
		catch (Exception ex2) {
			Log.e(TAG,"Invalid duration parameter of shader: "+nm);
			return;
		}
		startTime = 0;
		timeVar = name + "_t";
		postponed = null;
		if (codepath == null) {
			String folder = UI.webView.getFolder();
			if (folder.equals(""))
				codepath = name + ".glsl";
			else
				codepath = folder + File.separator + name + ".glsl";
		}
		Log.d(TAG,"Load shader "+codepath);
		byte[] code = ContentManagerQS.loadFileBytes(codepath,Lepton.LEPTON_VIEWER || Lepton.INSTART_MODE);
		// A missing file leaves shaderText null, but the instance can still be assigned and
		// registered.
		if (code == null)
			Log.e(TAG, "Shader text not found: " + codepath);
		else {
			shaderText = new String(code);
		}

	}

	/**
	 * Synchronized with handleCommands, so a command added from another thread waits until the
	 * queue has been drained and is not lost.
	 */
	public static synchronized void addCommand(String [] s)
	{
		commandsQueue.add(s);
	}

	public static synchronized void handleCommands()
	{
		if (commandsQueue.size()>0)
		{
			Log.w(TAG,"ShaderPostProc.handleCommands:");
			for (int i=0;i<commandsQueue.size();i++)
			{
				String [] p=commandsQueue.elementAt(i);
				// applyShader expects at least five elements (name, objects, materials, duration);
				// an optional sixth is passed on as the code path.
				if (p[0].equals("applyShader")) {
					String objs=null;
					if (p.length>5)
					{
						objs=p[5];
					}
					Log.w(TAG,p[0]+" "+p[1]+" "+p[2]+" "+p[3]+" "+p[4]+ " "+objs);
					applyShader(p[1],p[2],p[3],p[4],objs);
				}
				else if (p[0].equals("revertShader")) {				
					// Without a third element, the fade-out keeps the shader's own duration.
					String curTime = "undefined";
					if (p.length>2)
					{
						curTime=p[2];
					}
					Log.w(TAG,p[0]+" "+p[1]+" "+curTime);
					revertShader(p[1], curTime);
				}
				else if (p[0].equals("setUniform")) {
					Log.w(TAG,p[0]+" "+p[1]);
					setShaderUniform(p[1]);
				}
			}
			// Commands with unknown names are dropped along with the rest when the queue is
			// cleared.
			commandsQueue.clear();
		}
	}

	/**
	 * The first space-separated word is the uniform name, and the whole command is stored as its
	 * value, replacing any earlier one; e.g. "tint 1 0.5 0" is stored under tint.
	 * setPostShaderParam later parses and uploads it.
	 */
	public static void setShaderUniform(String cmnd)
	{
		if (postProcShaderUniformsDefined == null) { 
			postProcShaderUniformsDefined = new Hashtable<String,String>(20);
		}
		String[] arr = cmnd.split(" ");
		Log.d(TAG, "setShaderUniform "+cmnd);
		postProcShaderUniformsDefined.put(arr[0], cmnd);
		UNIFORM_CHANGED = true;
	}

	public static void applyShader(String nm, String objs, String mats, String durtn, String codepath)
	{
		if (Lepton.MODEL == null) {
			Log.e(TAG,"applyShader() is ignored. Model is not loaded yet");
			return;
		}
		ShaderPostProc newshader = new ShaderPostProc(nm, objs, mats, durtn, codepath);
		newshader.applyShader();
	}

	public static void revertShader(String nm, String time) {
		Log.d(TAG, "************************************** revertShader called");
		if (Lepton.MODEL == null) {
			Log.d(TAG,"Error: revertShader is ignored. Model is not loaded yet");
			return;
		}
		if (postShaders == null)
			return;
		ShaderPostProc shader = postShaders.get(nm);
		if (shader == null)  {
			Log.d(TAG, "Error: Invalid shader name in revertShader: "+nm);
			return;
		}
		
		// Any time other than "undefined" replaces the shader's duration for this fade-out; an
		// unparsable time keeps the old duration.
		if (!time.equals("undefined")){
			try {
				shader.duration = Float.parseFloat(time);
			}
			catch (NumberFormatException ex) {
				Log.e(TAG, "Invalid time parameter of revertShader()");
			}
		}
		
		shader.revert();
	}

	private void applyShader() {
		Log.d(TAG, "******************************************** applyShader called");
		
		if (Lepton.MODEL == null) {
			Log.e(TAG,"Error: applyShader is ignored. Model is not loaded yet");
			return;
		}
		if (postShaders == null)
			postShaders = new Hashtable<String, ShaderPostProc>();

		// If a shader with this name is live, this instance waits as its postponed replacement
		// while the old one fades out.
		ShaderPostProc shader = postShaders.get(name);
		if (shader != null) {
			shader.postponed = this;
			shader.revert();
		}
		else {

			// A shader that matches nothing is dropped and never registered.
			if (setShaderToObjsMats(this) > 0) { // if at least one object, or material found matching by name
				postShaders.put(name, this);
				Log.d(TAG, "call reloadMain");
				RELOAD_MAIN = true;
			}
		}
	}

	/**
	 * Locations belong to the current main program, so they go stale each time it is rebuilt; GL
	 * returns -1 for a uniform the program lacks.
	 */
	private void getPostShaderUniforms() {
		nameLocation = GLES20.glGetUniformLocation(Shaders.program[Shaders.MAIN_SHADER], name);
		timeVarLocation = GLES20.glGetUniformLocation(Shaders.program[Shaders.MAIN_SHADER], name + "_t");
	}

	/**
	 * Call this after each rebuild of the main program and before any of these shaders' uniforms
	 * are set.
	 */
	public static void getUniforms() {
		if (postShaders == null)
			return;
		Enumeration<String> sh_keys = postShaders.keys();
		while (sh_keys.hasMoreElements()) {
			postShaders.get(sh_keys.nextElement()).getPostShaderUniforms();
		}
	}

	/**
	 * Restarting startTime makes the fade begin on the next frame; duration 0 detaches at once,
	 * and a postponed shader is then applied at once.
	 */
	private void revert() {
		reverseMode = true;
		startTime = 0;
		if (duration == 0) {
			Log.w(TAG, "Revert shader "+name+" immediately");
			setShaderToObjsMats(null);
			postShaders.remove(name);
			// postponed.applyShader now finds the name free, since it was just removed, and
			// registers in the normal way.
			if (postponed != null)
				postponed.applyShader();
		}
	}

	/**
	 * Passing sh assigns it and passing null clears it. Returns the count of objects and materials
	 * touched, not counting excluded objects. E.g. objects "a,-b,(c)" assigns a, clears b and
	 * assigns c with the prelight flag true, giving 2 plus any matched materials.
	 */
	private int setShaderToObjsMats(ShaderPostProc sh) {
		if (Lepton.MODEL == null)
			return 0;
		int assignments = 0;
		String[] objs_names = objects.split(",");
		for (int i = 0; i < objs_names.length; i++) {
			String oname = objs_names[i];
			boolean exclude = false;
			if (oname.length() == 0) continue;
			// "-name" excludes the object, "(name)" is passed as the flag to setShader
			if (oname.charAt(0) == '-') {
				oname = oname.substring(1);
				exclude = true;
			}
			boolean prelight = false;
			if (oname.charAt(0) == '(') {
				oname = oname.substring(1, oname.length() - 1);
				prelight = true;
			}
			LeptonObject obj = Lepton.MODEL.objects.get(oname);
			if (obj == null) {
				Log.e(TAG, "Error: non-existing object in applyShader: " + oname);
				continue;
			}
			if (exclude) {
				obj.setShader(null, prelight);
				Log.d(TAG, "Shader "+(sh == null ? null : sh.name) +": object "+oname +" excluded");
			}
			else {
				if (sh != null)
					Log.d(TAG, "Shader "+name+" applied to object "+oname);
				else
					Log.d(TAG, "Shader "+name+" reset for object "+oname);
				obj.setShader(sh, prelight);
				assignments++;
			}
		}
		String[] mats_names = materials.split(",");
		for (int i = 0; i < mats_names.length; i++) {
			String mname = mats_names[i];
			if (mname.length() == 0) continue;
			LeptonMaterial mat = Lepton.MODEL.materialsByName.get(mname);
			if (mat == null) {
				Log.e(TAG, "Error: non-existing material in applyShader: " + mname);
				continue;
			}
			// Each material that is found counts, whether sh is being set or cleared.
			mat.shader = sh;
			assignments++;
			if (sh != null)
				Log.d(TAG, "Shader "+name+" applied to material "+mname);
			else
				Log.d(TAG, "Shader "+name+" reset for material "+mname);
		}
		return assignments;
	}

	/**
	 * Returns fs unchanged when nothing is registered or fs lacks the uniforms marker.
	 */
	public static String addPostShaders(String fs) {
		if (postShaders == null)
			return fs;
		if (fs.indexOf(INCLUDE_UNIFORMS_HERE) == -1)
			return fs;

		Log.d(TAG, "addPostShaders called");

		Enumeration<String> sh_keys = postShaders.keys(); 
		while (sh_keys.hasMoreElements()) {
			ShaderPostProc sh = postShaders.get(sh_keys.nextElement());
			if (sh.shaderText == null)
				continue;
			// String.replace swaps every occurrence of the substring time, with no word-boundary
			// check, for the fade uniform's name.
			String stxt = sh.shaderText.replace("time", sh.timeVar);
			String uniforms = INCLUDE_UNIFORMS_HERE + "\nuniform bool "+sh.name + ";\nuniform float " + sh.timeVar+";\n";
			StringBuffer buf = new StringBuffer(fs);
			String[] uniforms_prg = stxt.split("\n");
			String shcode = ""; 
			for (int i = 0; i < uniforms_prg.length; i++) {
				String line = uniforms_prg[i];
				String[] words = line.split(" ");
				// Only lines starting exactly with "uniform " count, because the line is split on
				// single spaces. E.g. "uniform vec3 tint;" records tint as vec3 and moves the line
				// into the uniform block.
				if (words[0].equals("uniform")) {
					uniforms += line+"\n";
					// add uniform to postProcShaderUniformsDeclared
					String type = words[1];
					String varname = words[2].split(";")[0];
					if (postProcShaderUniformsDeclared==null) postProcShaderUniformsDeclared = new Hashtable<String, String>(20); 
					postProcShaderUniformsDeclared.put(varname,type);
				}
				else if (!words[0].equals("//"))
					shcode += line+"\n";
			}
			int len = INCLUDE_UNIFORMS_HERE.length();
			int idx = buf.indexOf(INCLUDE_UNIFORMS_HERE);
			buf.replace(idx, idx+len, uniforms);
			// A name containing prelight sends the body to the prelight marker instead.
			if (sh.name.contains("prelight")) {
				len = INCLUDE_PRELIGHT_SHADERS_HERE.length();
				idx = buf.indexOf(INCLUDE_PRELIGHT_SHADERS_HERE);
				buf.replace(idx, idx + len, INCLUDE_PRELIGHT_SHADERS_HERE+"\nif ("+sh.name+") {\n"+shcode+"}\n");
			}
			else {
				len = INCLUDE_SHADERS_HERE.length();
				idx = buf.indexOf(INCLUDE_SHADERS_HERE);
				buf.replace(idx, idx + len, INCLUDE_SHADERS_HERE+"\nif ("+sh.name+") {\n"+shcode+"}\n");
			}
			fs = buf.toString();
		}
		// A rebuilt program starts with no uploaded values, so clearing the record of set values
		// makes every defined uniform upload again.
		postProcShaderUniformsSet = new Hashtable<String, String>();
		return fs;
	}

	/**
	 * Runs once per frame. It clears the changing flag and advances each fade, then switches off
	 * the last active enable flag and forgets it, so the next setPostShaderUniform sets the flag
	 * afresh.
	 */
	public static void setPostShaderParams() {
		postProcShadersChanging = false;
		if (postShaders != null) {
			double curTime = Lepton.getTime();
			Enumeration<String> sh_keys = postShaders.keys();
			while (sh_keys.hasMoreElements()) {
				ShaderPostProc sh = postShaders.get(sh_keys.nextElement());

				if (sh != null)
					sh.setPostShaderParam(curTime);
			}
		}
		if (activeShader != null) {
			GLES20.glUniform1i(activeShader.nameLocation, 0);
			activeShader = null;
		}
	}

	/**
	 * zcoeff is the fade fraction: 0 on the first frame after a start or restart, then
	 * elapsed/duration capped at 1, and inverted while reverting. E.g. duration 2 with 0.5 elapsed
	 * gives 0.25, or 0.75 while reverting.
	 */
	private void setPostShaderParam(double curTime) {
		double zcoeff = 0;

		if (startTime == 0) { 
			startTime = curTime;
		}
		else {
			// A zero duration jumps straight to full strength from the second frame onward.
			if (duration == 0)
				zcoeff=1;
			else
				zcoeff = (curTime - startTime) / duration;
		}
		if (zcoeff > 1) 
			zcoeff = 1;
		if (reverseMode) zcoeff = 1 - zcoeff;

		if (zcoeff > 0 && zcoeff < 1)
			postProcShadersChanging = true;

		// The enable flag starts off each frame, and setPostShaderUniform turns it on per draw;
		// these uniform calls go to whichever program is currently in use.
		GLES20.glUniform1i(nameLocation, 0);
		GLES20.glUniform1f(timeVarLocation, (float)zcoeff);	

		// The declared and set tables are shared by all shaders, so the first shader processed
		// each frame uploads any changes and later ones find them already set.
		if (postProcShaderUniformsDeclared != null) {

			Enumeration<String> keys = postProcShaderUniformsDeclared.keys(); 
			while (keys.hasMoreElements()) {
				String name = keys.nextElement();
				String type = postProcShaderUniformsDeclared.get(name);
				String value = postProcShaderUniformsDefined == null ? null : postProcShaderUniformsDefined.get(name);
				
				// if variable not defined:
				if (value == null) continue;
				// if variable defined, and already set to the same value
				String already_set_value = postProcShaderUniformsSet.get(name);
				// An unchanged command skips the GL call.
				if (already_set_value != null) {
					if (value.equals(already_set_value))
						continue;
				}

				// remember new value
				postProcShaderUniformsSet.put(name, value);
				String[] arr = value.split(" ");

				int loc = GLES20.glGetUniformLocation(Shaders.program[Shaders.MAIN_SHADER], name);
				// arr[0] is the uniform name and the rest are components; a missing component
				// becomes an empty string, which fails to parse.
				String _val1 = arr.length > 1 ? arr[1] : "";
				
				if (type.equals("bool")) {
					if (_val1.equals("true"))
						GLES20.glUniform1i(loc, 1);
					else
						GLES20.glUniform1i(loc, 0);
					continue;
				}
				
				if (type.equals("int")) {
					try {
						int val1 = Integer.parseInt(_val1);
						GLES20.glUniform1i(loc, val1);
					} catch (Exception e) {
						GLES20.glUniform1i(loc, 0);
					}
					continue;
				}
				
				if (type.equals("float")) {
					try {
						float val1 = Float.parseFloat(_val1);
						GLES20.glUniform1f(loc, val1);
					} catch (Exception e) {
						GLES20.glUniform1f(loc, 0);
					}
					continue;
				}
				
				String _val2 = arr.length > 2 ? arr[2] : "";
				if (type.equals("vec2")) {
					try {
						float val1 = Float.parseFloat(_val1); 
						float val2 = Float.parseFloat(_val2);
						GLES20.glUniform2f(loc, val1, val2);
					} 
					catch (Exception e) {
						GLES20.glUniform2f(loc, 0, 0);
					}
					continue;
				}
				
				String _val3 = arr.length > 3 ? arr[3] : "";
				// E.g. "tint 1 0.5 0" sends 1, 0.5, 0; if any component fails to parse, all three
				// are sent as zero.
				if (type.equals("vec3")) {
					try {
						float val1 = Float.parseFloat(_val1); 
						float val2 = Float.parseFloat(_val2);
						float val3 = Float.parseFloat(_val3);
						GLES20.glUniform3f(loc, val1, val2, val3);
					} 
					catch (Exception e) {
						GLES20.glUniform3f(loc, 0, 0, 0);
					}
					continue;
				}
				
				String _val4 = arr.length > 4 ? arr[4] : "";
				if (type.equals("vec4")) {
					try {
						float val1 = Float.parseFloat(_val1); 
						float val2 = Float.parseFloat(_val2);
						float val3 = Float.parseFloat(_val3);
						float val4 = Float.parseFloat(_val4);
						GLES20.glUniform4f(loc, val1, val2, val3, val4);
					} 
					catch (Exception e) {
						GLES20.glUniform4f(loc, 0, 0, 0, 0);
					}
				}
			}
		}

		// Once a fade-out reaches zero, the postponed shader takes over the same name and records
		// its start time immediately; the main program is rebuilt with its text.
		if (reverseMode && zcoeff <= 0) {
			// Clears using this shader's own object and material lists.
			setShaderToObjsMats(null);
			if (postponed != null) {
				postponed.setShaderToObjsMats(postponed);
				postShaders.put(name, postponed);
				postponed.getPostShaderUniforms();
				postponed.setPostShaderParam(Lepton.getTime());
				RELOAD_MAIN = true;
			}
			else
				postShaders.remove(name);
		}
	}

	/**
	 * An object's shader takes precedence over its material's. Only changes reach GL: the
	 * previously active flag is switched off and the new one on. A null shader can reach the GL
	 * calls only when activeShader is non-null, because two nulls return early.
	 */
	public static void setPostShaderUniform(ShaderPostProc matshader, ShaderPostProc objshader) {
		ShaderPostProc shader;
		if (objshader != null)
			shader = objshader;
		else
			shader = matshader;

		if (shader == activeShader)
			return;
		if (shader == null)
			GLES20.glUniform1i(activeShader.nameLocation, 0);
		else {
			if (activeShader != null) 
				GLES20.glUniform1i(activeShader.nameLocation, 0);
			GLES20.glUniform1i(shader.nameLocation, 1);
		}
		activeShader = shader;
	}
	
	/**
	 * commandsQueue and activeShader are left as they are.
	 */
	public static void release() {
		postProcShaderUniformsDefined = null;
		postProcShaderUniformsDeclared = null;
		postProcShaderUniformsSet = null;
		postShaders = null;
	}
}
