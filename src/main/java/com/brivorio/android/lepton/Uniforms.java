/*
 * Keeps, for each shader slot, the GL uniform locations and the last values sent, so repeated sets
 * of an unchanged value skip the GL call. init builds one instance per slot from an ordered name
 * list, and each index constant is a position in one of those lists. getUniformLocations makes an
 * instance active: it queries locations when the program id changes and clears the value cache.
 * The static setters then write only through that active instance. Every setter does nothing until
 * some instance has been activated, because activePrIndex starts at -1 and init resets it to -1.
 */
package com.brivorio.android.lepton;

import android.opengl.GLES20;
import android.util.Log;

import java.util.Arrays;

public class Uniforms{
	/**
	 * Id of the program whose locations are held in uniformLocation; it starts at 0, so the first
	 * activation with any nonzero id queries GL.
	 */
	private int program;
	/**
	 * Every per-uniform array is indexed by the uniform's position in the name list given to the
	 * constructor.
	 */
	public int uniformLocation[]=null;
	/**
	 * Last int sent per uniform; Integer.MIN_VALUE marks that nothing has been sent since the last
	 * reset.
	 */
	public int uniformIntValue[]=null;
	/**
	 * Last float sent; negative infinity marks nothing sent, and since NaN never equals itself a
	 * NaN value is sent on every call.
	 */
	public float uniformFloatValue[]=null;
	/**
	 * Last vec4 sent per uniform; inner arrays are made by setUniform4f on first use and all
	 * dropped when the cache is reset.
	 */
	public float uniformFloat4Value[][]=null;
	public String uniformName[]=null;
	/**
	 * Set once the undefined-location error for that uniform has been logged, so later calls do
	 * not log it again.
	 */
	public boolean uniformError[]=null;
	public float uniformBGColorValue[] = null;

	/**
	 * Instance that the static setters write through; only getUniformLocations assigns it.
	 */
	private static Uniforms activeUniforms;
	public static int activePrIndex = -1;
	private static String TAG="Lepton";

	/**
	 * Each group of constants indexes one shader's name list in init, so equal numbers in
	 * different groups do not clash; for example shadowMap 2 and shadowMapMain 32 name different
	 * slots' entries.
	 */
	public final static int premultipliedUniform = 35;
	public final static int shadowTransformMatrixMain = 31;
	public final static int shadowMapMain = 32;
	public final static int sceneFilterUniform = 36;

	public final static int shadowMap = 2;
	public final static int hasSelfShadows = 33;
	public final static int shadowTransformMatrix = 1;
	public final static int shadowFadingAlpha = 3;
	public final static int modelViewProjectionMatrix = 0;
	public final static int depthTexture = 0;
	public final static int near = 1;
	public final static int far = 2;
	public final static int textureTex = 1;

	public final static int texDU = 2;
	public final static int texDV = 3;
	public final static int texColor = 4;

	public final static int tangoTexture = 0;
	public final static int tangoAlpha = 1;

	public final static int minZ = 2;
	public final static int maxZ = 3;
	public final static int modelViewMatrix = 1;

	public final static int reflectionWorldTransform = 1;
	public final static int reflectionModelViewProjectionMatrix = 0;

	public final static int video = 3;
	public final static int primaryTex = 2;
	public final static int alpha = 4;
	public final static int videoBGTex = 5;
	public final static int uvTransform = 1;
	public final static int frameWidthInvUniform = 26;
	public final static int frameHeightInvUniform = 27;
	public final static int texWUniform = 29;
	public final static int texHUniform = 30;

	public final static int isVideo = 17;
	public final static int alphaTex = 16;


	public final static int gradientTex = 25;

	public final static int blendUniform = 28;

	public final static int color = 2;

	public final static int modelMatrix = 34;

	public final static int normalTransform = 1;

	public final static int STMatrix = 19;
	public final static int videoTex = 18;

	/**
	 * These non-final indices address name17 (chromaKey 1 through STMatrixGS 6) and, below, the
	 * slot-15 list (cascadeA 8 is "a", cascadeCenterPosition 10 is "centerPosition").
	 */
	public static int similarity= 2;
	public static int smoothness= 3;
	public static int spill= 4;
	public static int chromaKey= 1;
	public static int videoTexGS= 5;
	public static int STMatrixGS= 6;

	public static int cascadeA=8;
	public static int quadAlpha=9;
	public static int alphaSpline=9;
	public static int cascadeAlpha0=3;
	public static int cascadeAlpha1=4;
	public static int cascadeRad0=5;
	public static int cascadeRad1=7;
	public static int cascadeCenterPosition=10;
	public static int latticeTex=6;

	public final static int cubeMap = 11;
	public final static int du = 12;
	public final static int dv = 13;
	public final static int isTextured = 3;
	public final static int isLit = 4;
	public final static int isFiltered = 5;
	public final static int tex = 6;
	public final static int filterTex = 7;
	public final static int gradient = 8;
	public final static int ambient = 9;
	public final static int diffuse = 10;
	public final static int bgcolor = 14;
	public final static int minY = 15;
	public final static int hasAlphaTexture = 15;
	public final static int rangeY = 16;
	public final static int reflectionPar = 17;
	public final static int impliedAlpha = 20;
	public final static int fogNearUniform = 21;
	public final static int fogFarUniform = 22;
	public final static int fogZNearUniform = 23;
	public final static int fogZFarUniform = 24;

	public final static int normalMatrix = 5;
	public final static int distScale = 6;
	public final static int pointLightIntensity = 7;
	public final static int ambientPointLight = 8;
	/**
	 * First element of the unrolled light array in name13; element k is at pointLight + k, so
	 * pointLight + 2 = 11 is "pointLight[2]".
	 */
	public final static int pointLight = 9;
	public final static int pointLightTex = 4;

	public static int quadScale = 1;
	
	public final static int ambientLightIntensity= 8;
	
	
	/**
	 * Filled by init when the class loads; slots init does not fill, such as 2 and 3, stay null.
	 */
	public static Uniforms[] uniform = new Uniforms[Shaders.NUM_SHADERS];

	static {
		init();
	}
	
	/**
	 * Sizes each per-uniform array to the name count; locations stay 0 and the cache sentinels
	 * unset until getUniformLocations runs.
	 */
	public Uniforms(String[] name){
		uniformName=name;
		uniformError = new boolean[uniformName.length];
		uniformLocation=new int[uniformName.length];
		uniformIntValue=new int[uniformName.length];
		uniformFloatValue=new float[uniformName.length];
		uniformFloat4Value=new float[uniformName.length][];						
	}
	
	public static void init(){
		// Order must match the index constants: premultipliedUniform 35 is the 36th entry,
		// "premultiplied", and sceneFilterUniform 36 is the last.
		String name0[]={"modelViewProjectionMatrix","modelViewMatrix","color","isTextured","isLit","isFiltered","tex","filterTex","ambientLightIntensity","ambient","diffuse","cubeMap","du","dv","bgcolor","hasAlphaTexture","alphaTex","isVideo","videoTex","STMatrix","impliedAlpha","fogNear","fogFar","fogZNear","fogZFar","gradientTex", "frameWidthInv", "frameHeightInv", "blend", "texW", "texH","shadowTransform","shadowMap","hasSelfShadows","modelMatrix", "premultiplied", "sceneFilter"};
		uniform[0]=new Uniforms(name0);
		String name4[]={"modelViewProjectionMatrix","textureTex","texDU","texDV","texColor"};
		uniform[4]=new Uniforms(name4);
		String name1[]={"modelViewProjectionMatrix","modelViewMatrix","minZ","maxZ"};
		uniform[1]=new Uniforms(name1);
		String name5[]={"modelViewProjectionMatrix","modelViewMatrix","videoTex","STMatrix"};
		uniform[5]=new Uniforms(name5);
		String name6[]={"modelViewProjectionMatrix"};
		uniform[6]=new Uniforms(name6);
		String name7[]={"modelViewProjectionMatrix","shadowTransformMatrix","shadowMap","shadowFadingAlpha"};
		uniform[7]=new Uniforms(name7);
		// Blank entries keep later names at the positions the constants expect, so du stays at 12
		// and fogNear at 21 as in name0.
		String name8[]={"reflectionModelViewProjectionMatrix","modelViewMatrix","color","isTextured","isLit","isFiltered","tex","filterTex","gradient","","","","du","dv","bgcolor","minY","rangeY","reflectionPar","","","","fogNear","fogFar","fogZNear","fogZFar","gradientTex"};
		uniform[8]=new Uniforms(name8);
		String name9[]={"tangoTexture","alpha"};
		uniform[9]=new Uniforms(name9);
		// Slot 10 exists only with REAL_OCCLUSION; otherwise uniform[10] stays null.
		if(Lepton.REAL_OCCLUSION){
		String name10[]={"depthTexture","near","far"};
		uniform[10]=new Uniforms(name10);
		}
		String name11[]={"modelViewProjectionMatrix","","color"};
		uniform[11]=new Uniforms(name11);
		String name12[]={"modelViewProjectionMatrix","uvTransform","primaryTex","video","alpha","videoBGTex"};
		uniform[12]=new Uniforms(name12);
		// Array elements are looked up one by one by name; the trailing blanks only pad the list.
		String name13[]={"modelViewProjectionMatrix","modelViewMatrix","color","isTextured","tex","normalMatrix","distScale","pointLightIntensity","ambientPointLight", "pointLight[0]", "pointLight[1]", "pointLight[2]", "pointLight[3]", "pointLight[4]", "pointLight[5]", "pointLight[6]", "pointLight[7]", "pointLight[8]", "pointLight[9]", "pointLight[10]","","","","","","","","","","",""};
		uniform[13]=new Uniforms(name13);
		String name14[]={"modelViewProjectionMatrix","normalTransform","primaryTex"};
		uniform[14]=new Uniforms(name14);
		String name15[]={"modelViewProjectionMatrix","quadScale","color","alpha0","alpha1","rad0","latticeTex","rad1","a","quadAlpha","centerPosition","textureTex","du","dv"};
		uniform[15]=new Uniforms(name15);
		// Whitespace entries serve the same place-keeping role as the blanks above, leaving
		// "alpha" at 9 and du at 12.
		String name16[]={"modelViewProjectionMatrix"," ","color"," ","tex"," "," "," "," ","alpha", "", "", "du", "dv"};
		uniform[16]=new Uniforms(name16);
		String name17[]={"modelViewProjectionMatrix","chromaKey", "similarity","smoothness","spill","videoTexGS","STMatrixGS"};
		uniform[17]=new Uniforms(name17);
		// Makes the next getUniformLocations run in full whatever slot it names, and keeps setters
		// inert until then.
		activePrIndex = -1;
	}
	
	
	
	/**
	 * Activates this instance for slot prindex and program prog; call it before the setters for
	 * that shader.
	 */
	public void getUniformLocations(int prog, int prindex){		
		// Calling again for the slot already active keeps both locations and cached values, so a
		// repeat costs nothing.
		if(activePrIndex!=prindex){
			int len=uniformName.length;
			// Locations are queried again only when the program id differs, for example after a
			// new program was linked for this slot.
			if(prog!=program){
				for(int i=0;i<len;i++){
					String k=uniformName[i];
					uniformLocation[i] = GLES20.glGetUniformLocation(prog, k);
			    	int glError;
			    	// Reads and clears the GL error flag right after each lookup, so an error is
			    	// reported against the name k that caused it.
			    	glError=GLES20.glGetError();
			    	if(glError!=GLES20.GL_NO_ERROR)
			    	{
			    		System.out.println("GL Error in glGetUniformLocation of "+k+" 0x"+Integer.toHexString(glError));    	
			    	}
			    	// Unset sentinels, so the first set of each uniform always reaches GL.
			    	uniformIntValue[i]=Integer.MIN_VALUE;
					uniformFloatValue[i]=Float.NEGATIVE_INFINITY;
										
			    	Log.d(TAG, "Shader "+prindex+" getUniformLocations " + k + " = " + uniformLocation[i]);
				}				
				// Drops all vec4 caches at once; setUniform4f allocates them again on demand.
				uniformFloat4Value=new float[uniformName.length][];
				program=prog;				
			}else{
				// Same program but another slot was active in between, so only the value cache is
				// cleared and the locations are kept.
				Arrays.fill( uniformIntValue, Integer.MIN_VALUE );
				Arrays.fill( uniformFloatValue, Float.NEGATIVE_INFINITY );
				uniformFloat4Value=new float[uniformName.length][];	
			}
		}
		// Done on both paths, so the setters target this instance from now on.
		activePrIndex = prindex;
		activeUniforms=this;
	}

	
	
	
	/**
	 * Returns the raw location for index i in the active instance, -1 if GL reported the name as
	 * undefined; it throws NullPointerException if no instance was ever activated.
	 */
	public static int getActiveUniformLocation(int i){
		return activeUniforms.uniformLocation[i];
	}
	
	public static void setUniform1i(int index, int value)
	{
		if(activePrIndex==-1) return;
		
		Uniforms uniforms = Uniforms.activeUniforms;
	     // Without this guard, index -1 would throw ArrayIndexOutOfBoundsException on the arrays
	     // below.
	     if(index==-1){
	        return;  //some uniforms are optimized out if they are not used in the shader
	      }
	      
	      // Avoid duplicately calls
	      if(uniforms.uniformIntValue[index]!=value){
		     int location = uniforms.uniformLocation[index];
		     // A location of -1 is logged once and never sent.
		     if(location==-1)
		     {
		    	 if(!uniforms.uniformError[index])
		    	 {
		    		 if(Shaders.LOG) Log.e(TAG, "Undefined uniform name: "+uniforms.uniformName[index]);
		    		 uniforms.uniformError[index]=true;
		    	 }
		     }else{		     
		    	GLES20.glUniform1i(location, value);
			    // The cache is updated only after a real upload, so a missing uniform never
			    // records a value.
			    uniforms.uniformIntValue[index]=value; 
		     }
	      }
	}	

	/**
	 * Same caching as setUniform1i, except that index -1 is not guarded here.
	 */
	public static void setUniform1f(int index, float value)
	{
		if(activePrIndex==-1) return;

		Uniforms uniforms = Uniforms.activeUniforms;

		// Avoid duplicately calls
		if(uniforms.uniformFloatValue[index]!=value)
		{
		     int location = uniforms.uniformLocation[index];
		     if(location==-1)
		     {
		    	 if(!uniforms.uniformError[index])
		    	 {
		    		 if(Shaders.LOG) Log.e(TAG, "Undefined uniform name: "+uniforms.uniformName[index]);
		    		 uniforms.uniformError[index]=true;
		    	 }
		     }else{
		    	 GLES20.glUniform1f(location, value);
		    	 uniforms.uniformFloatValue[index]=value;
		     }
		    
		}
	} 
	
	public static void setUniform4f(int index, float v1, float v2, float v3, float v4){
		if(activePrIndex==-1) return;
		
		Uniforms uniforms = Uniforms.activeUniforms;

	     // Unlike the scalar setters, the location check comes before the cache check, because the
	     // vec4 cache slot is created only for valid locations.
	     int location=uniforms.uniformLocation[index];
	     if(location==-1)
	     {
		    if (!uniforms.uniformError[index]) {
				if(Shaders.LOG)Log.e(TAG, "Undefined uniform name: " +uniforms.uniformName[index]);
				uniforms.uniformError[index]=true;
		    }
	     }else{	    	 	    	 
	    	float[][] value=uniforms.uniformFloat4Value;
	    	float[] floats=value[index];
	    	// The cache slot is created lazily on first use for this index since the last reset.
	    	if(floats==null){
	    		floats=new float[4];   	
	    		value[index]=floats;
	    		floats[0]=-1;	    		
	    	}	    	
	    	// Uploads if any component differs; for example, after sending (1,0,0,1), a call with
	    	// (1,0,0,0.5) is sent again.
	    	if(floats[0]!=v1||floats[1]!=v2||floats[2]!=v3||floats[3]!=v4){
		    	GLES20.glUniform4f(location, v1,v2,v3,v4);	    		    	
		    	floats[0] = v1;
		    	floats[1] = v2;
		    	floats[2] = v3;
		    	floats[3] = v4;
	    	}
	     }
	}			

	/**
	 * No value cache: every call with a valid location uploads.
	 */
	public static void setUniform3f(int index, float v1, float v2, float v3){
		if(activePrIndex==-1) return;
		
		Uniforms uniforms = Uniforms.activeUniforms;
	     int location=uniforms.uniformLocation[index];
	     if(location==-1)
	     {
		    if (!uniforms.uniformError[index]) {
				if(Shaders.LOG)Log.e(TAG, "Undefined uniform name: " +uniforms.uniformName[index]);
				uniforms.uniformError[index]=true;
		    }
	     }else{	    	 	    	 
		    	GLES20.glUniform3f(location, v1,v2,v3);			    		    	
	     }
	}	

	/**
	 * Uploads one 4x4 matrix as 16 floats from m starting at offset 0, in column-major order;
	 * OpenGL ES 2.0 requires transpose false. Nothing is cached, so every call uploads.
	 */
	public static void setUniformMatrix4x4(int index, float[] m){
		if(activePrIndex==-1) return;
		
		Uniforms uniforms = Uniforms.activeUniforms;
	    int location=uniforms.uniformLocation[index];
	    if(location==-1)
		{
		    if (!uniforms.uniformError[index]) {
		    	if(Shaders.LOG)Log.e(TAG, "Undefined uniform name: " +uniforms.uniformName[index]);
				uniforms.uniformError[index]=true;
		    }
		}else{
			GLES20.glUniformMatrix4fv(location,1,false,m,0);
		}
	}	
	
	/**
	 * Same as the 4x4 case, reading 9 floats, with no caching.
	 */
	public static void setUniformMatrix3x3(int index, float[] m){
		if(activePrIndex==-1) return;
		
		Uniforms uniforms = Uniforms.activeUniforms;
	    int location=uniforms.uniformLocation[index];
		if(location==-1)
		{
		    if (!uniforms.uniformError[index]) {
		    	if(Shaders.LOG)Log.e(TAG, "Undefined uniform name: " +uniforms.uniformName[index]);
				uniforms.uniformError[index]=true;
		    }
		}else
		{
		    GLES20.glUniformMatrix3fv(location,1,false,m,0);		    
		}	
	}

}
