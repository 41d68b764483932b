/*
 * Keeps the GLSL ES source of each render program in a static name-to-text table, and a table of
 * preprocessor defines built from global scene and device flags. It compiles and links
 * vertex/fragment pairs into the program array, indexed by the shader constants. getShaderText
 * puts "#version 100" and one #define per preproc entry in front of a stored source, adding
 * post-processing text when that is enabled. loadShaders compiles, binds fixed attribute locations
 * and links, and loadPrograms rebuilds the set. useProgram binds a program, refetches its uniform
 * locations through Uniforms and sets sampler units and defaults, but skips all of this when the
 * index equals the cached activeProgramIndex. The defines must be set before programs are
 * compiled, and a rebuild must reset the cached index to -1; loadProperProgram rebuilds only when
 * the stored defines no longer match the current flags.
 */
package com.brivorio.android.lepton;

import android.opengl.GLES20;
import android.os.Build;
import android.util.Log;

import java.util.Enumeration;
import java.util.Hashtable;

public class Shaders
{
	/**
	 * Turns on logging of each program handle in loadPrograms and of link status in loadShaders; a
	 * failed link is logged whether or not this is set.
	 */
	static public boolean LOG = false;
	static private String TAG = "Lepton";
	/**
	 * Read only by the static initializer below, so its value when the class loads decides which
	 * point-light source pair goes into shaderText; changing it later has no effect on the stored
	 * sources.
	 */
	static private boolean FAST_POINT_LIGHTS = false;

	/**
	 * These indices address both program[] and Uniforms.uniform[], so they must stay unique and
	 * below NUM_SHADERS, which sizes the array.
	 */
	static public final int MAIN_SHADER = 0;
	static public final int DEPTH_SHADER = 1;
	static public final int DLDP_MAIN_SHADER = 2;
	static public final int DLDP_DEPTH_SHADER = 3;
    static public final int TEXTURE_SHADER = 4;
    static public final int VIDEO_SHADER = 5;
    static public final int SHADOW_SHADER = 6;
    static public final int FLOOR_SHADER = 7;
	static public final int REFLECTION_SHADER = 8;
	static public final int TANGO_SHADER = 9;
	static public final int TANGO_DEPTH_SHADER = 10;
	static public final int ARCORE_FEATURE_SHADER = 11;
	static public final int IMAGEBG_SHADER = 12;
	static public final int POINT_LIGHT_SHADER = 13;
	static public final int CONTROLLER_SHADER = 14;
	static public final int LATTICE_SHADER = 15;
    static public final int SPLINE_SHADER = 16;
    static public final int GREENSCREEN_SHADER = 17;
	/**
	 * Must be one more than the highest shader index; adding a shader means adding a constant
	 * below it and raising this count.
	 */
	static public final int NUM_SHADERS = 18;
	

    /**
     * The shader index currently bound with glUseProgram. -1 means no binding is assumed, so the
     * next useProgram call with any valid index does the full bind.
     */
    static public  int activeProgramIndex = -1;

	/**
	 * GL program handles, one per shader constant. Entries never loaded keep Java's default of 0,
	 * which glIsProgram reports as not a program, so the delete-before-reload steps skip them.
	 */
	static public  int [] program = new int [NUM_SHADERS];
    /**
     * Define name mapped to its value as a decimal string. Every entry becomes a "#define NAME
     * value" line in each compiled source. Hashtable iteration order is unspecified, so the order
     * of those lines can vary, which is harmless because each define stands alone.
     */
    private static Hashtable<String,String> preproc = new Hashtable<String,String>();
    /**
     * Shader source text keyed by a file-like name. It is filled once at class load and read by
     * getShaderText; a name passed to loadShaders must match a key here exactly.
     */
    private static Hashtable<String,String> shaderText = new Hashtable<String,String>();

    /**
     * The sources test macros such as SELF_SHADOWS, FOG, GRADIENT, FILTERS, ISLIT and
     * REFLECTED_LIGHTMAP with #if. Those macros are supplied only from preproc, so the defines
     * have to be in place before any program is compiled.
     */
    static
    {
    	
// Main vertex shader, also used by the video program. The normal is transformed with w = 0 so
// translation is dropped. Eye-space position is passed only when REFLECTED_LIGHTMAP is off, and
// model-space position only for SELF_SHADOWS. texCoord = (du,dv) + uv*(texW,texH): with du = 0.5,
// texW = 0.5 and uv.x = 0.4, s becomes 0.5 + 0.2 = 0.7. useProgram's defaults (0, 0, 1, 1) leave
// uv unchanged.
shaderText.put("VertexShader.glsl", "" +
"precision highp float;\r\n" +
"attribute vec4 position;\r\n" +
"attribute vec2 uv;\r\n" +
"attribute vec3 norm;\r\n" +
"uniform mat4 modelViewMatrix;\r\n" +
"uniform mat4 modelMatrix;\r\n" +
"uniform mat4 modelViewProjectionMatrix;\r\n" +
"uniform float du, dv, texW, texH;\r\n" +
"varying vec2 texCoord;\r\n" +
"varying vec3 normal;\r\n" +
"#if !REFLECTED_LIGHTMAP \r\n" +
"varying vec4 fragPosition;\r\n" +
"#endif\r\n" +
"#if SELF_SHADOWS\r\n" +
"varying vec4 fragPositionShadow;\r\n" +
"#endif\r\n" +
" \r\n" +
"void main()\r\n" +
"{\r\n" +
"    gl_Position = modelViewProjectionMatrix * position;\r\n" +
"#if !REFLECTED_LIGHTMAP \r\n" +
"    fragPosition = modelViewMatrix * position;\r\n" +
"#endif\r\n" +
"#if SELF_SHADOWS\r\n" +
"    fragPositionShadow = modelMatrix * position;\r\n" +
"#endif\r\n" +
"    normal = (modelViewMatrix*vec4(norm.x,norm.y,norm.z,0.0)).xyz;\r\n" +
"texCoord = vec2(du,dv) + uv*vec2(texW,texH);\r\n" +
"}\r\n" 
);

// Main fragment shader. The base colour comes from the external video texture, from tex (with an
// optional red-channel alpha texture and premultiply), or from the flat colour. An optional
// per-channel filterTex lookup follows, then cube-map lighting where r, g and b are diffuse,
// specular and chrome levels. Self-shadowing counts 8 depth taps: 8 shadowed taps at intensity 0
// give 1 - 8*0.125*(0.1+0.2) = 0.7. Last come the scene filter and fog, whose fogAlpha mixes
// toward the background and is multiplied by alpha to keep the colour premultiplied.
shaderText.put("LeptonShader.glsl", "" +
"#extension GL_OES_EGL_image_external : require\r\n" +
"\r\n" +
"// Set relating var properly in vertex shader as well\r\n" +
"#define VAR_REFL_ALPHA 1\r\n" +
"\r\n" +
"//varying lowp vec4 colorVarying;\r\n" +
"#define DUMMY 0\r\n" +
"#define VIEW_NORMALS 0\r\n" +
"#define VIEW_DEPTH 0\r\n" +
"// Have to use highp to avoid moires\r\n" +
"precision highp float;\r\n" +
"#define CHROME_BETA 0.6\r\n" +
"uniform vec4 color; // Material alpha is in color.a\r\n" +
"uniform bool isTextured;\r\n" +
"uniform bool isLit;\r\n" +
"uniform bool isFiltered;\r\n" +
"uniform bool hasAlphaTexture;\r\n" +
"uniform float ambient;\r\n" +
"uniform float diffuse;\r\n" +
"uniform sampler2D tex;\r\n" +
"uniform sampler2D alphaTex;\r\n" +
"uniform samplerCube cubeMap;\r\n" +
"uniform sampler2D filterTex;\r\n" +
"\r\n" +
"varying vec2 texCoord;\r\n" +
"varying vec3 normal; \r\n" +
"\r\n" +
"varying vec4 fragPosition;\r\n" +
"#if SELF_SHADOWS\r\n" +
"    varying vec4 fragPositionShadow;\r\n" +
"    uniform sampler2D shadowMap;\r\n" +
"    uniform mat4 shadowTransform;\r\n" +
"    uniform bool hasSelfShadows;\r\n" +
"    const float texelSize1 = 0.000976*1.0;\r\n" +
"    const float texelSize2 = 0.000976*2.0;\r\n" +
"    const float texelSize3 = 0.000976*3.0;\r\n" +
"#endif\r\n" +
"\r\n" +
"uniform float ambientLightIntensity;\r\n" +
"\r\n" +
"#define diffuseLevel L.r\r\n" +
"#define specularLevel L.g\r\n" +
"#define chromeLevel L.b\r\n" +
"\r\n" +
"\r\n" +
"// Reflection\r\n" +
"uniform bool reflection;\r\n" +
"uniform bool gradient;\r\n" +
"\r\n" +
"#if VAR_REFL_ALPHA\r\n" +
"varying float reflectionAlpha;\r\n" +
"#else\r\n" +
"uniform vec4 reflectionPar;\r\n" +
"#endif\r\n" +
"\r\n" +
"uniform vec4 bgcolor;\r\n" +
"\r\n" +
"// DLDP\r\n" +
"uniform int isDLDP;\r\n" +
"uniform sampler2D outerDepthLayer;\r\n" +
"\r\n" +
"#define W 0.0009765625\r\n" +
"#define H 0.0013020833\r\n" +
"\r\n" +
"// Gradient\r\n" +
"\r\n" +
"uniform sampler2D gradientTex;\r\n" +
"uniform float frameWidthInv;\r\n" +
"uniform float frameHeightInv;\r\n" +
"uniform float fogNear; \r\n" +
"uniform float fogFar; \r\n" +
"uniform float fogZNear; \r\n" +
"uniform float fogZFar; \r\n" +
"\r\n" +
"uniform bool isVideo;\r\n" +
"uniform samplerExternalOES videoTex;\r\n" +
"uniform mat4 STMatrix;\r\n" +
"\r\n" +
"uniform bool impliedAlpha;\r\n" +
"uniform bool blend;\r\n" +
"\r\n" +
"uniform bool premultiplied;\r\n" +
"uniform vec4 sceneFilter;\r\n" +
"// INCLUDE UNIFORMS HERE\r\n" +
"vec3 ContrastSaturationBrightness(vec3 color, float con, float sat, float brt)\r\n" +
"{\r\n" +
"	const float AvgLumR = 0.5;\r\n" +
"	const float AvgLumG = 0.5;\r\n" +
"	const float AvgLumB = 0.5;\r\n" +
"	const vec3 LumCoeff = vec3(0.2125, 0.7154, 0.0721);\r\n" +
"	vec3 AvgLumin  = vec3(AvgLumR, AvgLumG, AvgLumB);\r\n" +
"	vec3 brtColor  = color * brt;\r\n" +
"	vec3 intensity = vec3(dot(brtColor, LumCoeff));\r\n" +
"	vec3 satColor  = mix(intensity, brtColor, sat);\r\n" +
"	vec3 conColor  = mix(AvgLumin, satColor, con);\r\n" +
"	return conColor;\r\n" +
"}\r\n" +
"\r\n" +
"void main()\r\n" +
"{\r\n" +
"#if DUMMY         \r\n" +
"    gl_FragColor = vec4( 1.0, 1.0, 0.0, 1.0);\r\n" +
"#else\r\n" +
"    vec4 currColor;\r\n" +
"    vec4 L;\r\n" +
"    if ( isTextured ) // Regular texture. Getting rid of isTextured doesn't provide any performance benefits\r\n" +
"    {\r\n" +
"    	if ( isVideo )\r\n" +
"    	{\r\n" +
"			vec2 t = (STMatrix*vec4(clamp(texCoord.s,0.0,1.0), 1.0-clamp(texCoord.t,0.0,1.0), 0.0, 1.0)).st;\r\n" +
"//			t.t = 1.0-t.t;\r\n" +
"    		currColor.rgb = texture2D(videoTex, t).rgb*color.a;\r\n" +
"    		currColor.a = color.a;\r\n" +
"    	}\r\n" +
"    	else\r\n" +
"    	{\r\n" +
"	        currColor = texture2D(tex,texCoord);\r\n" +
"	        if ( hasAlphaTexture )\r\n" +
"	        {\r\n" +
"	            currColor.a = texture2D(alphaTex,texCoord).r * color.a;\r\n" +
"	        }\r\n" +
"	        if ( !premultiplied ) \r\n" +
"	        	currColor.rgb *= currColor.a;\r\n" +
"	        	currColor *= color; \r\n" +
"   	}\r\n" +
"    }\r\n" +
"    else\r\n" +
"        currColor = color;\r\n" +
"        \r\n" +
"	if ( impliedAlpha )\r\n" +
"	{ \r\n" +
"		currColor.a = max(currColor.r,max(currColor.g,currColor.b)); // Imply alpha from RGB values\r\n" +
"		currColor.rgb *= currColor.a;\r\n" +
"	} \r\n" +
"        \r\n" +
"#if FILTERS         \r\n" +
"    if ( isFiltered )\r\n" +
"    {\r\n" +
"        currColor.r = texture2D( filterTex, vec2(currColor.r,0) ).r;\r\n" +
"        currColor.g = texture2D( filterTex, vec2(currColor.g,0) ).g;\r\n" +
"        currColor.b = texture2D( filterTex, vec2(currColor.b,0) ).b;\r\n" +
"    }\r\n" +
"#endif\r\n" +
"// INCLUDE PRELIGHT SHADERS HERE\r\n" +
"#if ISLIT\r\n" +
"#if USE_ISLIT_UNIFORM\r\n" +
"    if ( isLit )\r\n" +
"#endif    \r\n" +
"    {\r\n" +
"	#if REFLECTED_LIGHTMAP\r\n" +
"		#if NORMALIZE_NORMALS\r\n" +
"			// This explicit normalization is only needed on Mali T-604 of Nexus 10\r\n" +
"        	L = textureCube( cubeMap, normalize(normal) );\r\n" +
"		#else\r\n" +
"        	L = textureCube( cubeMap, normal );\r\n" +
"        #endif\r\n" +
"        \r\n" +
"		#if DIFFUSE_IN_LIGHTMAP        \r\n" +
"    	    currColor.rgb *=  diffuseLevel;\r\n" +
"        #else\r\n" +
"	        currColor.rgb *=  min(ambient + diffuse*diffuseLevel, 1.0);\r\n" +
"		#endif\r\n" +
"	#else\r\n" +
"        if ( ambient<0.95 ) // If ambient component is too high no need to calculate diffuse. The sum will be higher than 1.0 anyway.\r\n" +
"        {\r\n" +
"            diffuseLevel = textureCube( cubeMap, normal ).r;\r\n" +
"            currColor.rgb *=  min(ambient + diffuse*diffuseLevel, 1.0);\r\n" +
"        }\r\n" +
"    #endif\r\n" +
"	#if !REFLECTED_LIGHTMAP\r\n" +
"        vec3 eye = normalize(fragPosition.xyz);\r\n" +
"        L = textureCube( cubeMap, reflect(eye,N) ).rgb;\r\n" +
"    #endif\r\n" +
"    \r\n" +
"        float sl = (specularLevel-chromeLevel)*color.a; // Fade specular/chrome effects when alpha<1\r\n" +
"        currColor.rgb += sl;\r\n" +
"        currColor.a = clamp( currColor.a+abs(sl), 0.0, 1.0);\r\n" +
"    }\r\n" +
"#endif\r\n" +
"\r\n" +
"// INCLUDE SHADERS HERE\r\n" +
"    #if SELF_SHADOWS \r\n" +
"        if ( hasSelfShadows ) \r\n" +
"    	 {\r\n" +
" 	 		vec4 shadowMapCoord = shadowTransform*fragPositionShadow;\r\n" +
"      		float s = shadowMapCoord.s;\r\n" +
"      		float t = shadowMapCoord.t;\r\n" +
"      		float bias = 0.005; \r\n" +
"      		float actualDepth = shadowMapCoord.z - bias; \r\n" +
"      		int n = \r\n" +
"               int( texture2D( shadowMap, vec2(s-texelSize2,t+texelSize3) ).r<actualDepth ) + \r\n" +
"               int( texture2D( shadowMap, vec2(s+texelSize3,t+texelSize2) ).r<actualDepth ) + \r\n" +
"               int( texture2D( shadowMap, vec2(s+texelSize2,t-texelSize3) ).r<actualDepth ) + \r\n" +
"               int( texture2D( shadowMap, vec2(s-texelSize3,t-texelSize2) ).r<actualDepth ) + \r\n" +
"               int( texture2D( shadowMap, vec2(s-texelSize1,t) ).r<actualDepth ) + \r\n" +
"               int( texture2D( shadowMap, vec2(s, t-texelSize1) ).r<actualDepth ) + \r\n" +
"               int( texture2D( shadowMap, vec2(s, t+texelSize1) ).r<actualDepth ) + \r\n" +
"               int( texture2D( shadowMap, vec2(s+texelSize1, t) ).r<actualDepth ); \r\n" +
"	   		float intensity = 0.21*currColor.r+0.72*currColor.g+0.07*currColor.b; \r\n" +
"      		float adjustment = (1.0-intensity)*0.20; \r\n" +
"      		currColor.rgb *= (1.0-float(n)*0.125*(0.1+adjustment)); \r\n" +
"    	 }\r\n" +
"    #endif \r\n" +
"	if ( sceneFilter[3]==1.0 ) \r\n" +
"		currColor.rgb = ContrastSaturationBrightness( currColor.rgb, sceneFilter[0], sceneFilter[1], sceneFilter[2] ); \r\n" +
"#if FOG \r\n" +
"	float depth = gl_FragCoord.z*2.0 - 1.0; \r\n" +
"	depth = 2.0 * fogZNear * fogZFar / (fogZFar + fogZNear - depth * (fogZFar - fogZNear)); \r\n" +
"	float relDepth = (depth-fogZNear/0.95)/(fogZFar/1.05-fogZNear/0.95); \r\n" +
"	relDepth  /= 0.8; // Just heuristics, don't know why this is necessary. TODO \r\n" +
"	float fogAlpha = 1.0 - clamp( (relDepth-fogNear)/(fogFar-fogNear), 0.0, 1.0); \r\n" +
"	#if GRADIENT \r\n" +
"currColor.rgb = mix( texture2D( gradientTex, vec2( gl_FragCoord.x*frameWidthInv, gl_FragCoord.y*frameHeightInv ) ).rgb, currColor.rgb, fogAlpha )*currColor.a; \r\n" +
"	#else \r\n" +
"currColor.rgb = mix( bgcolor.rgb, currColor.rgb, fogAlpha )*currColor.a; \r\n" +
"	#endif \r\n" +
"#endif \r\n" +
"\r\n" +
"    gl_FragColor = currColor;\r\n" +
"    \r\n" +
"    \r\n" +
"#if VIEW_NORMALS\r\n" +
"    vec3 n = normal;\r\n" +
"//    vec3 n = normalize(normal);\r\n" +
"    gl_FragColor.xyz = abs(n.xyz);\r\n" +
"    gl_FragColor.a = 1.0;\r\n" +
"#endif\r\n" +
" \r\n" +
"#if VIEW_DEPTH\r\n" +
"    gl_FragColor.r = gl_FragCoord.z;\r\n" +
"    gl_FragColor.g = gl_FragCoord.z;\r\n" +
"    gl_FragColor.b = gl_FragCoord.z;\r\n" +
"    gl_FragColor.a = 1.0;\r\n" +
"#endif\r\n" +
"\r\n" +
"//		float w = textureCube( cubeMap, normal ).r;\r\n" +
"//        gl_FragColor = vec4(w,w,w,1.0);\r\n" +
"\r\n" +
"//    gl_FragColor.r = texCoord.s;\r\n" +
"//    gl_FragColor.g = texCoord.t;\r\n" +
"//    gl_FragColor.b = 0.0;\r\n" +
"\r\n" +
"#endif\r\n" +
"}\r\n" 
);

// Reflection vertex shader. screenPosition maps clip coordinates to 0..1 through xy/w*0.5+0.5, so
// an NDC x of -1 gives 0 and 1 gives 1; this lets the fragment shader sample a full-screen
// gradient. fragPositionY normalises eye-space height as (y-minY)/rangeY, and the normal is passed
// without any transform.
shaderText.put("ReflectionVertex.glsl", "" +
"precision highp float; \r\n" +
"attribute vec4 position; \r\n" +
"attribute vec2 uv; \r\n" +
"attribute vec3 norm; \r\n" +
"uniform mat4 reflectionModelViewProjectionMatrix; \r\n" +
"uniform mat4 modelViewMatrix;\r\n" +
"uniform float du, dv; \r\n" +
"uniform float minY, rangeY; \r\n" +
"varying vec2 texCoord; \r\n" +
"varying vec3 normal; \r\n" +
"varying float fragPositionY; \r\n" +
"varying vec2 screenPosition; \r\n" +
"void main() \r\n" +
"{ \r\n" +
"    vec4 scrP; \r\n" +
"    gl_Position = scrP = reflectionModelViewProjectionMatrix * position; \r\n" +
"    screenPosition = scrP.xy/scrP.w*0.5+0.5; \r\n" +
"    float y = (modelViewMatrix*position).y; \r\n" +
"    fragPositionY = (y-minY)/rangeY; \r\n" +
"    texCoord = uv + vec2(du,dv); \r\n" +
"    normal = norm; \r\n" +
"} \r\n" 
);

// Reflection fragment shader. reflectionAlpha = clamp(par.x*y + par.y, 0, par.z) and is then
// squared: with par = (-1, 1, 1) and y = 0.5 it is 0.5, then 0.25, so the pixel is 25% reflected
// colour and 75% background. Here fogAlpha is the amount of fog and 1-fogAlpha weights the colour,
// with depth scaling constants that differ from the main shader's. Output alpha is forced to 1.
shaderText.put("ReflectionFragment.glsl", "" +
"precision highp float; \r\n" +
"uniform vec4 color; // Material alpha is in color.a \r\n" +
"uniform bool isFiltered; \r\n" +
"uniform sampler2D tex; \r\n" +
"uniform sampler2D filterTex; \r\n" +
"uniform bool gradient; \r\n" +
"uniform vec4 reflectionPar; \r\n" +
"uniform vec4 bgcolor; \r\n" +
"uniform sampler2D gradientTex; \r\n" +
"uniform float frameWidthInv; \r\n" +
"uniform float frameHeightInv; \r\n" +
"uniform float fogNear; \r\n" +
"uniform float fogFar; \r\n" +
"uniform float fogZNear; \r\n" +
"uniform float fogZFar; \r\n" +
"varying vec2 texCoord; \r\n" +
"varying vec3 normal; \r\n" +
"varying float fragPositionY; \r\n" +
"varying vec2 screenPosition; \r\n" +
"void main() \r\n" +
"{ \r\n" +
"    vec4 currColor; \r\n" +
"    vec3 L; \r\n" +
"    currColor = texture2D(tex,texCoord) * color ; // TODU check for white texture for untextured. // Pre-multiply by alpha. If it is untextured material texture2D(tex,texCoord)==[1,1,1,1] \r\n" +
"#if FILTERS \r\n" +
"    if ( isFiltered ) \r\n" +
"    { \r\n" +
"        currColor.r = texture2D( filterTex, vec2(currColor.r,0) ).r; \r\n" +
"        currColor.g = texture2D( filterTex, vec2(currColor.g,0) ).g; \r\n" +
"        currColor.b = texture2D( filterTex, vec2(currColor.b,0) ).b; \r\n" +
"    } \r\n" +
"#endif \r\n" +
"    float reflectionAlpha = clamp( reflectionPar.x*fragPositionY + reflectionPar.y , 0.0, reflectionPar.z ); \r\n" +
"    reflectionAlpha *= reflectionAlpha; \r\n" +
"    #if GRADIENT \r\n" +
"    	currColor.rgb = mix( texture2D( gradientTex, screenPosition ).rgb, currColor.rgb, reflectionAlpha ); \r\n" +
"	#else \r\n" +
"       currColor.rgb = mix( bgcolor.rgb, currColor.rgb, reflectionAlpha ); \r\n" +
"	#endif \r\n" +
"#if FOG \r\n" +
"	float depth = gl_FragCoord.z*2.0 - 1.0; \r\n" +
"	depth = 2.0 * fogZNear * fogZFar / (fogZFar + fogZNear - depth * (fogZFar - fogZNear)); \r\n" +
"	float relDepth = (depth-fogZNear/0.25)/(fogZFar/4.0-fogZNear/0.25); \r\n" +
"	relDepth  /= 0.8; // Just heuristics, don't know why this is necessary. TODO \r\n" +
"	float fogAlpha = clamp( (relDepth-fogNear)/(fogFar-fogNear), 0.0, 1.0); \r\n" +
"	#if GRADIENT \r\n" +
"		currColor.rgb = mix( texture2D( gradientTex, screenPosition ).rgb, currColor.rgb, 1.0-fogAlpha ); \r\n" +
"	#else \r\n" +
"		currColor.rgb = mix( bgcolor.rgb, currColor.rgb, 1.0-fogAlpha ); \r\n" +
"	#endif \r\n" +
"#endif \r\n" +
"	gl_FragColor.rgb = currColor.rgb; \r\n" +
"    gl_FragColor.a = 1.0; \r\n" +
"} \r\n" 
);

// Depth vertex shader. It maps eye-space z from minZ..maxZ onto 0..1 in the blue channel. With
// ACCU_MEASURE, d*15 is split so that green holds floor(d*15)/15 and blue holds the fraction: d =
// 0.5 gives 7.5, so green is 7/15 ≈ 0.467 and blue is 0.5. z outside minZ..maxZ gives values
// outside 0..1.
shaderText.put("DepthVertex.glsl", "" +
"precision highp float;\r\n" +
" \r\n" +
"attribute vec4 position;\r\n" +
"uniform mat4 modelViewProjectionMatrix;\r\n" +
"uniform mat4 modelViewMatrix;\r\n" +
"\r\n" +
"uniform float minZ;\r\n" +
"uniform float maxZ;\r\n" +
"varying vec4 depthColor;\r\n" +
"  \r\n" +
"void main()\r\n" +
"{\r\n" +
"	gl_Position = modelViewProjectionMatrix * position;\r\n" +
"    vec4 pos = modelViewMatrix * position;\r\n" +
"#if ACCU_MEASURE\r\n" +
"    float d = (pos.z-minZ)/(maxZ-minZ);\r\n" +
"    d *= 15.0;\r\n" +
" //   int intd = int(d*255.0);\r\n" +
"    \r\n" +
"    float d0 = floor(d)/15.0;\r\n" +
"    float d1 = fract(d);\r\n" +
"    depthColor = vec4(0.0,d0,d1,0.0);\r\n" +
"#else\r\n" +
"    depthColor = vec4(0.0,0.0,(pos.z-minZ)/(maxZ-minZ),0.0);\r\n" +
"#endif\r\n" +
"}\r\n" 
);

// Writes the interpolated depth colour from the vertex stage unchanged.
shaderText.put("DepthFragment.glsl", "" +
"precision highp float;\r\n" +
"varying vec4 depthColor;\r\n" +
"void main()\r\n" +
"{ \r\n" +
"    gl_FragColor = depthColor;\r\n" +
"} \r\n" 
);

// Unlit textured quad; texCoord is uv shifted by texDU/texDV with no scaling.
shaderText.put("TextureVertex.glsl", "" +
"attribute vec4 position;\r\n" +
"attribute vec2 uv;\r\n" +
"uniform mat4 modelViewProjectionMatrix;\r\n" +
"uniform float texDU, texDV;\r\n" +
"varying vec2 texCoord;\r\n" +
"\r\n" +
"void main()\r\n" +
"{\r\n" +
"    gl_Position = modelViewProjectionMatrix * position;\r\n" +
"    texCoord = uv+vec2(texDU,texDV);\r\n" +
"}\r\n" 
);

// Texture colour multiplied channel by channel by texColor, alpha included.
shaderText.put("TextureFragment.glsl", "" +
"precision highp float;\r\n" +
"varying vec2 texCoord;\r\n" +
"uniform sampler2D textureTex;\r\n" +
"uniform vec4 texColor;\r\n" +
"void main()\r\n" +
"{\r\n" +
"    gl_FragColor = texture2D(textureTex, texCoord)*texColor;\r\n" +
"}\r\n" 
);

// Positions are already in clip space, so no matrix is applied.
shaderText.put("TangoVertex.glsl", "" +
"precision highp float;\r\n" +
"attribute vec4 position;\r\n" +
"attribute vec2 uv;\r\n" +
"varying vec2 texCoord;\r\n" +
"\r\n" +
"void main()\r\n" +
"{\r\n" +
"    gl_Position =  position;\r\n" +
"    texCoord = uv;\r\n" +
"}\r\n" 
);

// Flips t when sampling the external texture and multiplies all four channels by alpha, which
// fades the image while keeping it premultiplied.
shaderText.put("TangoFragment.glsl", "" +
"#extension GL_OES_EGL_image_external : require\r\n" +
"precision highp float;\r\n" +
"uniform samplerExternalOES tangoTexture;\r\n" +
"uniform float alpha;\r\n" +
"varying vec2 texCoord;\r\n" +
"void main() {\r\n" +
"  gl_FragColor = texture2D(tangoTexture,vec2(texCoord.s,1.0-texCoord.t))*alpha;\r\n" +
"//  gl_FragColor = vec4(1.0,0.0,0.0,1.0);\r\n" +
"}"
);

// The vertex stage flips y and the fragment stage flips t again, so the depth texture is sampled
// at the original a_TexCoord. These attribute names are not among those bound in loadShaders, so
// the linker chooses their locations.
shaderText.put("TangoDepthVertex.glsl", "" +
"attribute vec4 a_Position;\n" +
"attribute vec2 a_TexCoord;\n" +
"varying vec2 v_TexCoord;\n" +
"void main() {\n" +
"  v_TexCoord = vec2(a_TexCoord.x,1.0-a_TexCoord.y);\n" +
"  gl_Position = a_Position;\n" +
"}"
);

// Maps raw depth through (depth-near)/(far-near), clamps it and inverts it, so nearer is brighter:
// near 0.5, far 4.5 and depth 1.5 give 0.25, which becomes 0.75. A depth of exactly 0 is drawn
// black instead of white.
shaderText.put("TangoDepthFragment.glsl", "" +
"precision mediump float;\n" +
"varying vec2 v_TexCoord;\n" +
"uniform sampler2D depthTexture;\n" +
"uniform float near;\n" +
"uniform float far;\n" +
"void main() {\n" +
"  float depth = texture2D(depthTexture,vec2(v_TexCoord.s,1.0-v_TexCoord.t)).r;\n" +
"  float color = (depth-near)/(far-near);\n" +
"  color = 1.0 - clamp( color, 0.0, 1.0 );\n" +
"  if ( depth==0.0 ) \n" +
"      gl_FragColor = vec4( 0.0, 0.0, 0.0, 1.0 );\n" +
"  else  \n" +
"      gl_FragColor = vec4( color, color, color, 1.0 );\n" +
"}"
);

// Paired with the main vertex shader in loadPrograms, so texCoord already includes the du/dv
// offset and texW/texH scale; the external texture is sampled there directly.
shaderText.put("VideoFragment.glsl", "" +
"#extension GL_OES_EGL_image_external : require\r\n" +
"precision mediump float;\r\n" +
"varying vec2 texCoord;\r\n" +
"uniform samplerExternalOES videoTex;\r\n" +
"\r\n" +
"void main()\r\n" +
"{\r\n" +
"    gl_FragColor = texture2D(videoTex, texCoord);\r\n" +
"}\r\n" +
"\r\n" +
"\r\n" 
);

// Only transforms position; the fragment stage needs no other inputs.
shaderText.put("ShadowVertex.glsl", "" +
"attribute vec4 position;\r\n" +
"uniform mat4 modelViewProjectionMatrix;\r\n" +
"void main()\r\n" +
"{\r\n" +
"     gl_Position = modelViewProjectionMatrix * position;\r\n" +
"}\r\n" 
);

// With SELF_SHADOWS, window depth goes into red for the main and floor shaders to compare against.
// Otherwise a constant red of 0.5 marks covered pixels, which the floor shader sums.
shaderText.put("ShadowFragment.glsl", "" +
"void main()\r\n" +
"{\r\n" +
" #if SELF_SHADOWS \r\n" +
"        gl_FragColor = vec4( gl_FragCoord.z, 0.0, 0.0, 1.0 ); \r\n" +
"#else \r\n" +
"    gl_FragColor = vec4(0.5, 1.0, 1.0, 1.0 );\r\n" +
"#endif \r\n" +
"}\r\n" 
);

// Floor vertex shader. It projects the vertex into shadow-map space, divides st by w, and packs
// eight offset sample positions into the st and pq halves of four varyings so the fragment stage
// does no offset math. The s offsets are odd multiples of rad/7 and the t offsets are three times
// larger.
shaderText.put("FloorVertex.glsl", "" +
"precision mediump float; \r\n" +
"attribute vec4 position; \r\n" +
"uniform mat4 modelViewProjectionMatrix; \r\n" +
"uniform mat4 shadowTransformMatrix; \r\n" +
"varying vec4 shadowCoord0; \r\n" +
"varying vec4 shadowCoord1; \r\n" +
"varying vec4 shadowCoord2; \r\n" +
"varying vec4 shadowCoord3; \r\n" +
"const float v = 0.047; // (12.0/255.0) \r\n" +
"const float rad = 0.005; \r\n" +
"const float multiplier = v/8.0; \r\n" +
"const float rad1 = rad/7.0; \r\n" +
"const float rad3 = rad1*3.0; \r\n" +
"const float rad5 = rad1*5.0; \r\n" +
"const float rad7 = rad1*7.0; \r\n" +
"const float trad1 = 3.0*rad1; \r\n" +
"const float trad3 = 3.0*rad3; \r\n" +
"const float trad5 = 3.0*rad5; \r\n" +
"const float trad7 = 3.0*rad7; \r\n" +
"void main () \r\n" +
"{ \r\n" +
"    vec4 coord = shadowTransformMatrix*position; \r\n" +
"    coord.st = coord.st/coord.w; \r\n" +
"    shadowCoord0.st = vec2( coord.s-rad7, coord.t-trad1); \r\n" +
"    shadowCoord0.pq = vec2( coord.s+rad3, coord.t+trad7 ); \r\n" +
"    shadowCoord1.st = vec2(  coord.s+rad7, coord.t-trad7); \r\n" +
"    shadowCoord1.pq = vec2( coord.s+rad1, coord.t-trad3 ); \r\n" +
"    shadowCoord2.st = vec2( coord.s-rad1, coord.t+trad3); \r\n" +
"    shadowCoord2.pq = vec2( coord.s+rad5, coord.t+trad1 ); \r\n" +
"    shadowCoord3.st = vec2( coord.s-rad3, coord.t-trad5); \r\n" +
"    shadowCoord3.pq = vec2( coord.s-rad5, coord.t+trad5 ); \r\n" +
"    gl_Position = modelViewProjectionMatrix * position; \r\n" +
"} \r\n" 
);

// Floor shadow fragment shader. With SELF_SHADOWS it counts taps whose red is below 1; eight taps
// at fade 1 give 8*0.005875 = 0.047, and alpha is 3*0.047 = 0.141. Otherwise it sums red values
// and skips the last five taps when the first three sum to 0; eight taps of 0.5 give 4*0.005875*3
// ≈ 0.07. SOLID is defined as 0, so the flat yellow/grey branch is compiled out.
shaderText.put("FloorFragment.glsl", "" +
"#define SOLID 0 \r\n" +
"precision mediump float; \r\n" +
"uniform sampler2D shadowMap; \r\n" +
"varying vec4 shadowCoord0; \r\n" +
"#if !SOLID \r\n" +
"uniform float shadowFadingAlpha; \r\n" +
"varying vec4 shadowCoord1; \r\n" +
"varying vec4 shadowCoord2; \r\n" +
"varying vec4 shadowCoord3; \r\n" +
"const float v = 0.047; // (12.0/255.0) \r\n" +
"const float multiplier = 0.005875; // v/8.0; \r\n" +
"#endif \r\n" +
"void main () \r\n" +
"{ \r\n" +
"#if !SOLID \r\n" +
"#if SELF_SHADOWS \r\n" +
"	float sh = 0.0;\r\n" +
"   if ( texture2D( shadowMap, shadowCoord0.st ).r<1.0 ) sh++; \r\n" +
"   if ( texture2D( shadowMap, shadowCoord0.pq ).r<1.0 ) sh++; \r\n" +
"   if ( texture2D( shadowMap, shadowCoord1.st ).r<1.0 ) sh++; \r\n" +
"   if ( texture2D( shadowMap, shadowCoord1.pq ).r<1.0 ) sh++; \r\n" +
"   if ( texture2D( shadowMap, shadowCoord2.st ).r<1.0 ) sh++; \r\n" +
"   if ( texture2D( shadowMap, shadowCoord2.pq ).r<1.0 ) sh++; \r\n" +
"   if ( texture2D( shadowMap, shadowCoord3.st ).r<1.0 ) sh++; \r\n" +
"   if ( texture2D( shadowMap, shadowCoord3.pq ).r<1.0 ) sh++; \r\n" +
"   sh *= multiplier*shadowFadingAlpha; \r\n" +
"#else \r\n" +
"	float sh = \r\n" +
"                 texture2D( shadowMap, shadowCoord0.st ).r \r\n" +
"               + texture2D( shadowMap, shadowCoord0.pq ).r \r\n" +
"               + texture2D( shadowMap, shadowCoord1.st ).r; \r\n" +
"	if ( sh > 0.0 ) \r\n" +
"	{ \r\n" +
"     	 sh = ( sh + texture2D( shadowMap, shadowCoord1.pq ).r \r\n" +
"               + texture2D( shadowMap, shadowCoord2.st ).r \r\n" +
"               + texture2D( shadowMap, shadowCoord2.pq ).r \r\n" +
"               + texture2D( shadowMap, shadowCoord3.st ).r \r\n" +
"               + texture2D( shadowMap, shadowCoord3.pq ).r )*multiplier*shadowFadingAlpha; \r\n" +
"    }  \r\n" +
"#endif \r\n" +
"	gl_FragColor = vec4(0.0,0.0,0.0,3.0*sh); \r\n" +
"#else \r\n" +
"	if ( texture2D(shadowMap, shadowCoord0.st).r==0.0 ) \r\n" +
"	    gl_FragColor = vec4(1.0,1.0,0.0,1.0); \r\n" +
"	else \r\n" +
"	    gl_FragColor = vec4(0.5,0.5,0.5,1.0); \r\n" +
"#endif \r\n" +
"} \r\n" 
);

// Draws each point 10 pixels wide and forces w to 1, ignoring the w stored in the vertex data.
shaderText.put("FeatureVertex.glsl", "" +
"precision mediump float; \n" +
"attribute vec4 position;\r\n" +
"uniform mat4 modelViewProjectionMatrix;\r\n" +
"void main()\r\n" +
"{\r\n" +
"     gl_Position = modelViewProjectionMatrix * vec4(position.xyz,1.0);\r\n" +
"    gl_PointSize = 10.0;\r\n" +
"}\r\n" 
);

// Fills every fragment with the uniform colour.
shaderText.put("FeatureFragment.glsl", "" +
"precision mediump float; \n" +
"uniform vec4 color;\r\n" +
"void main()\r\n" +
"{\r\n" +
"     gl_FragColor = color; // Chartreuse color\r\n" +
"}\r\n" 
);

// Texture coordinates go through a 4x4 uvTransform, so the image can be cropped, flipped or
// rotated without changing the vertex data.
shaderText.put("ImageBGVertex.glsl", "" +
"precision mediump float; \n" +
"attribute vec4 position; \n" +
"attribute vec2 uv; \n" +
"uniform mat4 modelViewProjectionMatrix; \n" +
" uniform mat4 uvTransform; \n" +
" varying vec2 texCoord; \n" +
"void main() \n" +
"{ \n" +
"gl_Position =  modelViewProjectionMatrix*position; \n" +
"texCoord = (uvTransform * vec4(uv.s, uv.t, 0.0, 1.0)).st; \n" +
"} \n" 
);

// The video flag selects the external video texture or the 2D texture. RGB is multiplied by alpha
// and alpha is replaced by it, giving a premultiplied result.
shaderText.put("ImageBGFragment.glsl", "" +
"#extension GL_OES_EGL_image_external : require\r\n" +
"precision mediump float; \n" +
"varying vec2 texCoord; \n" +
"uniform sampler2D primaryTex; \n" +
"uniform bool video; \n" +
"uniform samplerExternalOES videoBGTex;\r\n" +
"uniform float alpha; \n" +
"void main() \n" +
"{ \n" +
"	vec4 primary;\n" +
"	if ( video ) // Video BG \n" +
"	{ \n" +
"		primary = texture2D(videoBGTex, texCoord); \n" +
"	} \n" +
"	else \n" +
"	{ \n" +
"		primary = texture2D(primaryTex, texCoord); \n" +
"} \n" +
"   primary.rgb *= alpha; \n" +
"   primary.a = alpha; \n" +
"	gl_FragColor = primary; \n" +
"} \n" 
);

// Picks one of two point-light program sources under the same names. The fast variant works out
// light directions and distances per vertex for six lights; the other does it per fragment for
// four lights.
if ( FAST_POINT_LIGHTS )
{
// Per-vertex light data: dist = clamp(length/distScale, 1, 100), so lights closer than distScale
// are never attenuated below a divisor of 1. Six lights, pointLight[0] to [5], are used.
shaderText.put("PointLightVertex.glsl", "" +
"precision highp float; \n" +
"attribute vec4 position; \n" +
"attribute vec2 uv; \n" +
"attribute vec3 norm; \n" +
"uniform mat4 modelViewMatrix; \n" +
"uniform mat4 modelViewProjectionMatrix; \n" +
"uniform mat4 normalMatrix; \n" +
"varying vec2 texCoord; \n" +
"varying vec3 normal; \n" +
"uniform vec3 pointLight[7]; \n" +
"uniform float distScale; \n" +
"varying vec3 dir0; \n" +
"varying float dist0; \n" +
"varying vec3 dir1; \n" +
"varying float dist1; \n" +
"varying vec3 dir2; \n" +
"varying float dist2; \n" +
"varying vec3 dir3; \n" +
"varying float dist3; \n" +
"varying vec3 dir4; \n" +
"varying float dist4; \n" +
"varying vec3 dir5; \n" +
"varying float dist5; \n" +
"void main() \n" +
"{ \n" +
"	gl_Position = modelViewProjectionMatrix * position; \n" +
"	normal = (normalMatrix*vec4(norm.x,norm.y,norm.z,0.0)).xyz; \n" +
"	texCoord = uv; \n" +
"	vec4 fragPosition = modelViewMatrix * position; \n" +
"	dir0 = pointLight[0]-fragPosition.xyz; \n" +
"	dist0 = clamp(length(dir0)/distScale,1.0,100.0); \n" +
"	dir1 = pointLight[1]-fragPosition.xyz; \n" +
"	dist1 = clamp(length(dir1)/distScale,1.0,100.0); \n" +
"	dir2 = pointLight[2]-fragPosition.xyz; \n" +
"	dist2 = clamp(length(dir2)/distScale,1.0,100.0); \n" +
"	dir3 = pointLight[3]-fragPosition.xyz; \n" +
"	dist3 = clamp(length(dir3)/distScale,1.0,100.0); \n" +
"	dir4 = pointLight[4]-fragPosition.xyz; \n" +
"	dist4 = clamp(length(dir4)/distScale,1.0,100.0); \n" +
"	dir5 = pointLight[5]-fragPosition.xyz; \n" +
"	dist5 = clamp(length(dir5)/distScale,1.0,100.0); \n" +
"} \n" 
);

// Each light adds clamp(dot(dir,n)/dist, 0, 1). The sum then scales RGB by clamp(ambient +
// intensity*sum, 0, 1), and alpha is set to 1, so this program draws opaque output.
shaderText.put("PointLightFragment.glsl", "" +
"precision highp float; \n" +
"uniform vec4 color; // Material alpha is in color.a \n" +
"uniform float ambientPointLight; \n" +
"uniform float pointLightIntensity; \n" +
"uniform sampler2D tex; \n" +
"varying vec2 texCoord; \n" +
"varying vec3 normal; \n" +
"uniform bool isTextured; \n" +
"varying vec3 dir0; \n" +
"varying float dist0; \n" +
"varying vec3 dir1; \n" +
"varying float dist1; \n" +
"varying vec3 dir2; \n" +
"varying float dist2; \n" +
"varying vec3 dir3; \n" +
"varying float dist3; \n" +
"varying vec3 dir4; \n" +
"varying float dist4; \n" +
"varying vec3 dir5; \n" +
"varying float dist5; \n" +
"void main() \n" +
"{ \n" +
"	vec4 currColor; \n" +
"	if ( isTextured ) \n" +
"		currColor = texture2D(tex,texCoord)*color; \n" +
"	else \n" +
"		currColor = color;  \n" +
"	float sum = 0.0; \n" +
"	vec3 n; \n" +
"	vec3 dir; \n" +
"	n = normalize(normal); \n" +
"		dir = normalize(dir0); \n" +
"		sum += clamp( dot(dir,n)/dist0, 0.0, 1.0); \n" +
"		dir = normalize(dir1); \n" +
"		sum += clamp( dot(dir,n)/dist1, 0.0, 1.0); \n" +
"		dir = normalize(dir2); \n" +
"		sum += clamp( dot(dir,n)/dist2, 0.0, 1.0); \n" +
"		dir = normalize(dir3); \n" +
"		sum += clamp( dot(dir,n)/dist3, 0.0, 1.0); \n" +
"		dir = normalize(dir4); \n" +
"		sum += clamp( dot(dir,n)/dist4, 0.0, 1.0); \n" +
"		dir = normalize(dir5); \n" +
"		sum += clamp( dot(dir,n)/dist5, 0.0, 1.0); \n" +
"	currColor.rgb *= clamp( (ambientPointLight+pointLightIntensity*sum), 0.0, 1.0 ); \n" +
"	currColor.a = 1.0; \n" +
"	gl_FragColor = currColor; \n" +
"} \n" 
);
}
else
{
// Per-fragment variant: only eye-space position, normal and uv are passed, and the light maths is
// done in the fragment stage.
shaderText.put("PointLightVertex.glsl", "" +
"precision highp float; \n" +
"attribute vec4 position; \n" +
"attribute vec2 uv; \n" +
"attribute vec3 norm; \n" +
"uniform mat4 modelViewMatrix; \n" +
"uniform mat4 modelViewProjectionMatrix; \n" +
"uniform mat4 normalMatrix; \n" +
"varying vec2 texCoord; \n" +
"varying vec3 normal; \n" +
"varying vec4 fragPosition; \n" +
"void main() \n" +
"{ \n" +
"	gl_Position = modelViewProjectionMatrix * position; \n" +
"	fragPosition = modelViewMatrix * position; \n" +
"	normal = (normalMatrix*vec4(norm.x,norm.y,norm.z,0.0)).xyz; \n" +
"	texCoord = uv; \n" +
"} \n" 
);

// Sums pointLight[0] to [3], each adding max(dot,0) / clamp(length*distScale, 1, 100). Here
// distScale multiplies the distance, unlike the fast variant. For example, a light 2 units away,
// straight above the surface, with distScale 1 adds 1/2 = 0.5. Alpha is forced to 1.
shaderText.put("PointLightFragment.glsl", "" +
"precision highp float; \n" +
"uniform vec4 color; // Material alpha is in color.a \n" +
"uniform float ambientPointLight; \n" +
"uniform float pointLightIntensity; \n" +
"uniform float distScale; \n" +
"uniform sampler2D tex; \n" +
"varying vec2 texCoord; \n" +
"varying vec3 normal; \n" +
"varying vec4 fragPosition; \n" +
"uniform vec3 pointLight[10]; \n" +
"uniform bool isTextured; \n" +
"void main() \n" +
"{ \n" +
"	vec4 currColor; \n" +
"	if ( isTextured ) \n" +
"		currColor = texture2D(tex,texCoord)*color; \n" +
"	else \n" +
"		currColor = color;  \n" +
"	float sum = 0.0; \n" +
"	vec3 n; \n" +
"	vec3 dir; \n" +
"	vec3 pos; \n" +
"	n = normalize(normal); \n" +
"		pos = fragPosition.xyz; \n" +
"		dir = pointLight[0]-pos; \n" +
"		sum += max(dot(normalize(dir),n),0.0)/clamp(length(dir)*distScale,1.0,100.0); \n" +
"		dir = pointLight[1]-pos; \n" +
"		sum += max(dot(normalize(dir),n),0.0)/clamp(length(dir)*distScale,1.0,100.0); \n" +
"		dir = pointLight[2]-pos; \n" +
"		sum += max(dot(normalize(dir),n),0.0)/clamp(length(dir)*distScale,1.0,100.0); \n" +
"		dir = pointLight[3]-pos; \n" +
"		sum += max(dot(normalize(dir),n),0.0)/clamp(length(dir)*distScale,1.0,100.0); \n" +
"	currColor.rgb *= clamp( (ambientPointLight+pointLightIntensity*sum), 0.0, 1.0 ); \n" +
"	currColor.a = 1.0; \n" +
"	gl_FragColor = currColor; \n" +
"} \n" 
);
}

// Normals go through a 3x3 normalTransform, which keeps translation out of them.
shaderText.put("ControllerVertex.glsl", "" +
"precision highp float; \n" +
"attribute vec4 position; \n" +
"attribute vec2 uv; \n" +
"attribute vec3 norm;\r\n" +
"uniform mat4 modelViewProjectionMatrix; \n" +
" uniform mat3 normalTransform; \n" +
" varying vec2 texCoord; \n" +
"varying vec3 normal; \n" +
"void main() \n" +
"{ \n" +
"	gl_Position =  modelViewProjectionMatrix*position; \n" +
"	texCoord = uv; \n" +
"	normal = normalTransform*norm; \n" +
"} \n" 
);

shaderText.put("ControllerFragment.glsl", "" +
"precision mediump float; \n" +
"varying vec2 texCoord; \n" +
"varying vec3 normal; \n" +
"uniform sampler2D primaryTex; \n" +
"const vec3 eye = vec3( 0.0, 0.0, -1.0 );\n" +
"const vec3 light = vec3( -1.0, -2.0, -1.0 );\n" +
"const float spec = 0.3;\n" +
"void main() \n" +
"{ \n" +
"vec4 color = texture2D(primaryTex, texCoord); \n" +
"vec3 reflectDir = reflect( eye, normalize(normal) ); \n" +
"float d = max( dot( reflectDir, normalize(light) ), 0.0 ); \n" +
"color.rgb += spec*pow(d,2.0); \n" +
"gl_FragColor = color; \n" +
"} \n" 
);

// Moves each vertex toward its quad's center attribute by quadScale, so 0.5 halves every quad
// about its own center. fragPosition holds the unscaled position, so distance fades in the
// fragment stage do not depend on the scale.
shaderText.put("LatticeVertex.glsl", "" +
"precision highp float; \n" +
" attribute vec4 position; \n" +
" attribute vec2 uv; \n" +
" attribute vec3 center; \n" +
" uniform mat4 modelViewProjectionMatrix; \n" +
" uniform float du, dv; \n" +
" uniform float quadScale; \n" +
" varying vec2 texCoord; \n" +
" varying vec4 fragPosition; \n" +
" \n" +
" void main() \n" +
" { \n" +
" 	vec3 scaledPos = center + (position.xyz-center)*quadScale;\n" +
" 	vec4 scaledVec4 = vec4( scaledPos.x, scaledPos.y, scaledPos.z, 1.0 );  \n" +
" 	gl_Position = modelViewProjectionMatrix * scaledVec4; \n" +
" 	fragPosition = position; \n" +
" 	texCoord = uv + vec2(du,dv); \n" +
" } \n" 
);

// When a >= 0, cascadeAlpha runs from alpha1 inside rad0 to alpha0 beyond rad1 and is linear
// between: rad0 1, rad1 3 and dist 2 give the average. If color.a > 0 that value becomes the
// weight of a tint toward color and alpha is left alone. Otherwise the texture is premultiplied
// and modulated by color. quadAlpha scales all four channels.
shaderText.put("LatticeFragment.glsl", "" +
"precision highp float; \n" +
" varying vec2 texCoord; \n" +
" varying vec4 fragPosition; \n" +
" uniform sampler2D latticeTex; \n" +
" uniform vec4 color; \n" +
" uniform float alpha0; \n" +
" uniform float alpha1; \n" +
" uniform float rad0; \n" +
" uniform float rad1; \n" +
" uniform float a; \n" +
" uniform float quadAlpha; \n" +
" uniform vec4 centerPosition; \n" +
" void main() \n" +
" { \n" +
" 	vec4 currColor = texture2D(latticeTex,texCoord); \n" +
" 	float cascadeAlpha = 1.0; \n" +
" 	if ( a>=0.0 ) \n" +
" 	{ \n" +
" 		float dist = length(fragPosition-centerPosition); \n" +
" 		if ( dist<=rad0 ) \n" +
" 			cascadeAlpha = alpha1; \n" +
" 		else \n" +
" 		if ( dist>=rad1 ) \n" +
" 			cascadeAlpha = alpha0; \n" +
" 		else \n" +
" 		{ \n" +
" 			float b = (dist-rad0)/(rad1-rad0); \n" +
" 			cascadeAlpha = alpha1*(1.0-b)+alpha0*b; \n" +
" 		} \n" +
" 		if ( color.a>0.0 ) \n" +
" 		{ \n" +
" 			currColor.rgb = mix( currColor.rgb, color.rgb, cascadeAlpha ); \n" +
" 			cascadeAlpha = 1.0; \n" +
" 		} \n" +
" 		currColor.a *= cascadeAlpha; \n" +
" 		currColor.rgb *= currColor.a; \n" +
" 	} \n" +
" 	else \n" +
" 	{ \n" +
" 		currColor.rgb *= currColor.a; \n" +
" 		currColor *= color;  \n" +
" 	} \n" +
" 	gl_FragColor = currColor*quadAlpha; \n" +
" } \n" 
);

// The du/dv scroll is scaled per vertex by kUV, so a vertex with kUV 0 on an axis does not scroll
// on that axis. alphaSpline is passed on as a per-vertex fade.
shaderText.put("SplineVertex.glsl", "" +
"//  Vertex shader for spline rendering \n" +
"precision highp float; \n" +
" attribute vec4 position; \n" +
" attribute vec2 uv; \n" +
" attribute vec2 kUV; \n" +
" attribute float alphaSpline; \n" +
" uniform mat4 modelViewProjectionMatrix; \n" +
" uniform float du, dv; \n" +
" varying vec2 texCoord; \n" +
" varying float alpha; \n" +
" void main() \n" +
" { \n" +
" 	gl_Position = modelViewProjectionMatrix * position; \n" +
" 	texCoord = uv + vec2(du*kUV.x,dv*kUV.y); \n" +
" 	alpha = alphaSpline; \n" +
" } \n" 
);

// Premultiplies colour by texture alpha times the per-vertex alpha and discards fragments under
// 0.01. Discarded fragments write neither colour nor depth, so near-invisible spline edges do not
// hide what lies behind them.
shaderText.put("SplineFragment.glsl", "" +
"precision highp float; \n" +
" uniform sampler2D tex; \n" +
" uniform vec4 color; \n" +
" varying vec2 texCoord; \n" +
" varying float alpha; \n" +
" void main() \n" +
" { \n" +
" 	vec4 currColor = texture2D(tex,texCoord)*color; \n" +
" 	currColor.a *= alpha; \n" +
" 	currColor.rgb *= currColor.a; \n" +
"    if ( currColor.a<0.01 ) \n" +
"  	   discard; \n" +
"   else \n" +
" 		gl_FragColor = currColor; \n" +
" } \n" 
);

// Pass-through vertex stage for the chroma-key program; uv is used as is.
shaderText.put("VertexShaderGreenscreen2.0.glsl", "" +
"precision mediump float; \n" +
" attribute vec4 position; \n" +
" attribute vec2 uv; \n" +
" attribute vec3 norm; \n" +
" uniform mat4 modelViewProjectionMatrix; \n" +
" varying  vec2 texCoord; \n" +
" void main() \n" +
" { \n" +
" 	gl_Position = modelViewProjectionMatrix * position; \n" +
" 	texCoord = uv; \n" +
" } \n" 
);

shaderText.put("GreenscreenShader2.0.glsl", "" +
"#extension GL_OES_EGL_image_external : require\r\n" +
"precision mediump float; \n" +
" varying vec2 texCoord; \n" +
"//out vec4 fragColor; \n" +
" uniform samplerExternalOES videoTexGS;\r\n" +
"uniform vec3 chromaKey; \n" +
" uniform float similarity; \n" +
" uniform float smoothness; \n" +
" uniform float spill; \n" +
" uniform mat4 STMatrixGS;\r\n" +
"// From https://github.com/libretro/glsl-shaders/blob/master/nnedi3/shaders/rgb-to-yuv.glsl \n" +
" vec2 RGBtoUV(vec3 rgb) \n" + 
" {  \n" +
" 	return vec2(  \n" +
" 		 rgb.r*-0.169 + rgb.g*-0.331 + rgb.b*0.5 + 0.5,  \n" +
" rgb.r*0.5 + rgb.g*-0.419 + rgb.b*-0.081 + 0.5  \n" +
" 	);  \n" +
" }  \n" +
" vec4 ProcessChromaKey(vec4 rgba) \n" +
"{  \n" +
" 	float chromaDist = distance(RGBtoUV(rgba.rgb), chromaKey.rg );  \n" +
" 	float baseMask = chromaDist - similarity; \n" +
" 	float fullMask = pow(clamp(baseMask / smoothness, 0.0, 1.0), 1.5); \n" +
" 	rgba.a = fullMask; \n" +
" 	if ( fullMask<0.9 ) \n" +
" 	{ \n" +
" 		float spillVal = pow(clamp(baseMask / spill, 0.0, 1.0), 1.5); \n" +
" 		float desat = clamp(rgba.r*0.2126 + rgba.g*0.7152 + rgba.b*0.0722, 0.0, 1.0 ); \n" +
" 		rgba.rgb = mix(vec3(desat, desat, desat), rgba.rgb, spillVal); \n" +
" 	} \n" +
" 	return rgba; \n" +
" } \n" +
" void main() \n" +
"{ \n" +
"	vec2 t = (STMatrixGS*vec4(clamp(texCoord.s,0.0,1.0), 1.0-clamp(texCoord.t,0.0,1.0), 0.0, 1.0)).st;\r\n" +
"	vec4 currColor = texture2D(videoTexGS,t); \n" +
" 	gl_FragColor = ProcessChromaKey(currColor); \n" +
"} \n" 
);

    }
	

	/**
	 * Rebuilds preproc from the current global flags. It must run before loadPrograms, since
	 * getShaderText copies exactly what preproc holds, and before getPreprocessorVariable is read.
	 */
	static public void setAllPreprocessorVariables()
	{
		// With no model loaded, FILTERS and DUDV are 0. Otherwise the model's int is used
		// directly, so any nonzero value turns "#if FILTERS" on.
		setPreprocessorVariable( "FILTERS", (Lepton.MODEL != null) ? Lepton.MODEL.hasFilterMaterials : 0);
		setPreprocessorVariable( "DUDV", (Lepton.MODEL != null) ? Lepton.MODEL.hasDUDV : 0);
		setPreprocessorVariable( "REFLECTED_LIGHTMAP", Lepton.REFLECTED_LIGHTMAP );   
		setPreprocessorVariable( "USE_ISLIT_UNIFORM", Lepton.USE_ISLIT_UNIFORM ? 1 : 0 );   
		setPreprocessorVariable( "DIFFUSE_IN_LIGHTMAP", Lepton.DIFFUSE_IN_LIGHTMAP ? 1 : 0 );   
		setPreprocessorVariable( "ACCU_MEASURE", Lepton.ACCU_MEASURE ? 1 : 0 );   
		// NORMALIZE_NORMALS is 1 only when Build.MODEL equals one exact model string; it turns on
		// the explicit normalize in the main shader's lightmap lookup.
		setPreprocessorVariable( "NORMALIZE_NORMALS", Build.MODEL.equals("Nexus 10")  ? 1 : 0 );
		setPreprocessorVariable( "GRADIENT", Gradient.IS_SET ? 1 : 0 );
		setPreprocessorVariable( "FOG", Fog.FOG_ENABLED ? 1 : 0 );
		// ISLIT is the inverse of SCENE_UNLIT: an unlit scene compiles the lighting block out of
		// the main shader.
		setPreprocessorVariable( "ISLIT", !LeptonMaterial.SCENE_UNLIT ? 1 : 0 );
		setPreprocessorVariable( "SELF_SHADOWS", Lepton.SELF_SHADOWS ? 1 : 0 );
	}


    static
    public void setPreprocessorVariable( String parameter, int value )
    {
    	// Stored as a decimal string so it can be pasted straight into a #define line; setting an
    	// existing name again replaces its value.
    	preproc.put( parameter, ""+value );
    }

    static
    public int getPreprocessorVariable( String parameter )
    {
    	// A name that was never set gives null, and Integer.parseInt(null) throws
    	// NumberFormatException, so setAllPreprocessorVariables must have run first.
    	return Integer.parseInt( preproc.get( parameter ) );
    }

    /**
     * Makes shaderIndex current and prepares its per-program state. Needs a valid index and a
     * current GL context on the calling thread.
     */
    static
    public void useProgram( int shaderIndex )
    {
    	// This shortcut is why code that replaces handles in program[] also resets
    	// activeProgramIndex to -1; otherwise a stale handle would stay bound.
    	if ( shaderIndex==activeProgramIndex ) return;
    	
    	activeProgramIndex = shaderIndex;
        GLES20.glUseProgram( program[shaderIndex] );
        // Locations are fetched again on each switch, against the program just bound, so the
        // Uniforms setters that follow write to this program.
        Uniforms.uniform[shaderIndex].getUniformLocations( program[activeProgramIndex], activeProgramIndex );

        // Sampler units and default uniform values are set on every program change.
        
        	if ( shaderIndex==MAIN_SHADER )
        	{
        		// Sampler units for the main program: tex 0, cubeMap 1, filterTex 2, videoTex 5,
        		// gradientTex 6, alphaTex 7 and shadowMap 10. Code that binds textures for drawing
        		// has to use these units.
        		Uniforms.setUniform1i( Uniforms.tex, 0 );

        		Uniforms.setUniform1i( Uniforms.cubeMap, 1 );
        		Uniforms.setUniform1i( Uniforms.filterTex, 2 );

        		Uniforms.setUniform1i( Uniforms.alphaTex, 7 ); 

        		Uniforms.setUniform1i( Uniforms.videoTex, 5 ); 
        		Uniforms.setUniform1i( Uniforms.gradientTex, 6 ); 

       			// Identity texture transform for the main vertex shader: offset (0,0) and scale
       			// (1,1) until a caller changes them.
       			Uniforms.setUniform1f( Uniforms.du, 0.0f ); 
       			Uniforms.setUniform1f( Uniforms.dv, 0.0f ); 
           		Uniforms.setUniform1f( Uniforms.texWUniform, 1.0f ); 
           		Uniforms.setUniform1f( Uniforms.texHUniform, 1.0f ); 

                if ( Lepton.SELF_SHADOWS )
                {
                	// A shadow texture id of 0 means no shadow map exists yet. hasSelfShadows is
                	// then 0, and the shader skips its eight shadow taps.
                	int valid = (FloorShadow.shadowTexID[0]!=0) ? 1 : 0;
                    Uniforms.setUniform1i( Uniforms.hasSelfShadows, valid );
                    if ( valid==1 )
                    {
       		            // Leaves GL_TEXTURE10 as the active unit, so later texture binds must
       		            // select their own unit first.
       		            GLES20.glActiveTexture( GLES20.GL_TEXTURE10 );
                        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, FloorShadow.shadowTexID[0]);
                        Uniforms.setUniform1i( Uniforms.shadowMapMain, 10 );
                        Uniforms.setUniformMatrix4x4( Uniforms.shadowTransformMatrixMain, FloorShadow.textureProjectionModelView ); 
                    }
                }

                // With post-processing on, the extra shader uniforms are fetched only if post
                // shaders exist, and only for the main program.
                if ( Lepton.POST_PROC_SHADERS )
                	if ( ShaderPostProc.postShaders!=null ) ShaderPostProc.getUniforms();
        	}
        	else
        	if ( shaderIndex==REFLECTION_SHADER )
        	{
        		// The reflection program uses the same units as the main program for tex,
        		// filterTex and gradientTex, so one set of bindings serves both.
        		Uniforms.setUniform1i( Uniforms.tex, 0 );
        		Uniforms.setUniform1i( Uniforms.filterTex, 2 );
        		Uniforms.setUniform1i( Uniforms.gradientTex, 6 ); 
        	}
        	else
        	if ( shaderIndex==POINT_LIGHT_SHADER )
        	{
        		// Point-light texture sampler on unit 0.
        		Uniforms.setUniform1i( Uniforms.pointLightTex, 0 );
        	}
        	else
        	if ( shaderIndex==VIDEO_SHADER )
        	{
        		// Video program sampler on unit 5, the same unit the main program uses for
        		// videoTex.
        		Uniforms.setUniform1i( Uniforms.videoTex, 5 ); 
        	}
    }
    
    /**
     * Forces a full rebind of the current program, refetching uniform locations, even if it is
     * already bound.
     */
    static
    public void resetProgram()
    {
    	int temp = activeProgramIndex;
    	activeProgramIndex = -1;
    	// Clears the Uniforms cache too, so the refetch in useProgram is not skipped there.
    	Uniforms.activePrIndex = -1;
    	// If nothing was bound, temp is -1, which now equals activeProgramIndex, so useProgram
    	// returns at once without touching program[-1].
    	useProgram( temp );
    }
    
    /**
     * Rebuilds all programs only when a define that matters has changed. Lepton.MODEL is read here
     * without a null check, so a model must be loaded first.
     */
    static
    public void loadProperProgram()
    {
    	
        // Reading the stored defines requires that setAllPreprocessorVariables has already run at
        // least once.
        int shDlFilters = Shaders.getPreprocessorVariable( "FILTERS" );
        int shDlDudv = Shaders.getPreprocessorVariable( "DUDV" );
        int shGradient = Shaders.getPreprocessorVariable( "GRADIENT" );
        int shFog = Shaders.getPreprocessorVariable( "FOG" );
        int shIsLit = Shaders.getPreprocessorVariable( "ISLIT" );
        int shSelfShadow = Shaders.getPreprocessorVariable( "SELF_SHADOWS" );
    	
        Log.w(TAG, "***** loadProperProgram() preproc fog="+shFog+" (Fog.FOG_ENABLED?1:0)="+(Fog.FOG_ENABLED?1:0)+" (Lepton.SELF_SHADOWS?1:0)="+(Lepton.SELF_SHADOWS?1:0) );
        
		// Any single mismatch rebuilds every program. Only FILTERS, DUDV, GRADIENT, FOG, ISLIT and
		// SELF_SHADOWS are compared, so changing another flag alone does not cause a rebuild here.
		if (    shDlFilters != Lepton.MODEL.hasFilterMaterials || shGradient != ( Gradient.IS_SET ? 1 : 0 )
			 || shDlDudv != Lepton.MODEL.hasDUDV
	         || shFog!=( Fog.FOG_ENABLED ? 1 : 0 )
	         || shIsLit!=( !LeptonMaterial.SCENE_UNLIT ? 1 : 0 )
	         || shSelfShadow!=( Lepton.SELF_SHADOWS ? 1 : 0 )
	    	)
		{
			// The defines are refreshed before compiling so that the new sources see the current
			// flags.
			setAllPreprocessorVariables();
        
        
    		Log.w(TAG,"***** Load shaders" );
            Log.w("Shaders","***** Load shaders" );
        
    		Shaders.loadPrograms();
             
    		// Runs after the new handles exist, because any locations held from the old programs
    		// no longer apply.
    		Uniforms.init();

    		// loadPrograms reset activeProgramIndex to -1, so this call does a full bind of the
    		// new main program.
    		useProgram( MAIN_SHADER );
		}

    }
    
    /**
     * Rebuilds only the main program with the current defines; the other programs keep their
     * handles.
     */
    static
    public void reloadMain()
    {
        if ( GLES20.glIsProgram( program[MAIN_SHADER] ) )
        		 GLES20.glDeleteProgram( program[MAIN_SHADER] );
        
        program[MAIN_SHADER] = loadShaders( MAIN_SHADER, "VertexShader.glsl", "LeptonShader.glsl" ); 
        Log.e(TAG, "Reloaded program[MAIN_SHADER]="+program[MAIN_SHADER] );

		Uniforms.init();
		
		// The handle changed, so the cache is cleared to make the next call bind it rather than
		// return early.
		activeProgramIndex = -1;
		useProgram( MAIN_SHADER );
    	
    }

    /**
     * Each block deletes the previous handle when it is a live program and then compiles a new
     * pair. Every program is built from the same preproc defines.
     */
    static
    public void loadPrograms()
    {
        if ( GLES20.glIsProgram( program[MAIN_SHADER] ) )
   		 	GLES20.glDeleteProgram( program[MAIN_SHADER] );
        program[MAIN_SHADER] = loadShaders( MAIN_SHADER, "VertexShader.glsl", "LeptonShader.glsl" ); 
        if ( LOG )
        	Log.w(TAG, "program[MAIN_SHADER]="+program[MAIN_SHADER] );
        
		
        if ( GLES20.glIsProgram( program[REFLECTION_SHADER] ) )
		  		 GLES20.glDeleteProgram( program[REFLECTION_SHADER] );
		program[REFLECTION_SHADER] = loadShaders( REFLECTION_SHADER, "ReflectionVertex.glsl", "ReflectionFragment.glsl" );
        if ( LOG )
        	Log.w(TAG, "program[REFLECTION_SHADER]="+program[REFLECTION_SHADER] );

        if ( GLES20.glIsProgram( program[TEXTURE_SHADER] ) )
    		 GLES20.glDeleteProgram( program[TEXTURE_SHADER] );
		program[TEXTURE_SHADER] = loadShaders( TEXTURE_SHADER, "TextureVertex.glsl", "TextureFragment.glsl" );
        if ( LOG )
        	Log.w(TAG, "program[TEXTURE_SHADER]="+program[TEXTURE_SHADER] );

        if ( GLES20.glIsProgram( program[TANGO_SHADER] ) )
    		 GLES20.glDeleteProgram( program[TANGO_SHADER] );
		program[TANGO_SHADER] = loadShaders( TANGO_SHADER, "TangoVertex.glsl", "TangoFragment.glsl" );
        if ( LOG )
        	Log.w(TAG, "program[TANGO_SHADER]="+program[TANGO_SHADER] );

		// The depth-camera program is built only when REAL_OCCLUSION is set; otherwise its slot
		// keeps whatever handle it had.
		if ( Lepton.REAL_OCCLUSION )
		{
	        if ( GLES20.glIsProgram( program[TANGO_DEPTH_SHADER] ) )
	    		 GLES20.glDeleteProgram( program[TANGO_DEPTH_SHADER] );
			program[TANGO_DEPTH_SHADER] = loadShaders( TANGO_DEPTH_SHADER, "TangoDepthVertex.glsl", "TangoDepthFragment.glsl" );
	        if ( LOG )
	        	Log.w(TAG, "program[TANGO_DEPTH_SHADER]="+program[TANGO_DEPTH_SHADER] );
		}

        if ( GLES20.glIsProgram( program[DEPTH_SHADER] ) )
    		 GLES20.glDeleteProgram( program[DEPTH_SHADER] );
		program[DEPTH_SHADER] = loadShaders( DEPTH_SHADER, "DepthVertex.glsl", "DepthFragment.glsl" );
        if ( LOG )
        	Log.w(TAG, "program[DEPTH_SHADER]="+program[DEPTH_SHADER] );

        if ( GLES20.glIsProgram( program[VIDEO_SHADER] ) )
    		 GLES20.glDeleteProgram( program[VIDEO_SHADER] );
		// The video program reuses the main vertex shader, so it receives the du/dv/texW/texH
		// transform and the same defines.
		program[VIDEO_SHADER] = loadShaders( VIDEO_SHADER, "VertexShader.glsl", "VideoFragment.glsl" );
        if ( LOG )
        	Log.w(TAG, "program[VIDEO_SHADER]="+program[VIDEO_SHADER] );

        if ( GLES20.glIsProgram( program[SHADOW_SHADER] ) )
    		 GLES20.glDeleteProgram( program[SHADOW_SHADER] );
		program[SHADOW_SHADER] = loadShaders( SHADOW_SHADER, "ShadowVertex.glsl", "ShadowFragment.glsl" );
        if ( LOG )
        	Log.w(TAG, "program[SHADOW_SHADER]="+program[SHADOW_SHADER] );

        if ( GLES20.glIsProgram( program[FLOOR_SHADER] ) )
    		 GLES20.glDeleteProgram( program[FLOOR_SHADER] );
		program[FLOOR_SHADER] = loadShaders( FLOOR_SHADER, "FloorVertex.glsl", "FloorFragment.glsl" );
        if ( LOG )
        	Log.w(TAG, "program[FLOOR_SHADER]="+program[FLOOR_SHADER] );

        if ( GLES20.glIsProgram( program[ARCORE_FEATURE_SHADER] ) )
		 		 GLES20.glDeleteProgram( program[ARCORE_FEATURE_SHADER] );
		program[ARCORE_FEATURE_SHADER] = loadShaders( ARCORE_FEATURE_SHADER, "FeatureVertex.glsl", "FeatureFragment.glsl" );
        if ( LOG )
        	Log.w(TAG, "program[ARCORE_FEATURE_SHADER]="+program[ARCORE_FEATURE_SHADER] );

        if ( GLES20.glIsProgram( program[POINT_LIGHT_SHADER] ) )
    		 GLES20.glDeleteProgram( program[POINT_LIGHT_SHADER] );
		program[POINT_LIGHT_SHADER] = loadShaders( POINT_LIGHT_SHADER, "PointLightVertex.glsl", "PointLightFragment.glsl" );
        if ( LOG )
        	Log.w(TAG, "program[POINT_LIGHT_SHADER]="+program[POINT_LIGHT_SHADER] );

        if ( GLES20.glIsProgram( program[IMAGEBG_SHADER] ) )
    		 GLES20.glDeleteProgram( program[IMAGEBG_SHADER] );
		program[IMAGEBG_SHADER] = loadShaders( IMAGEBG_SHADER, "ImageBGVertex.glsl", "ImageBGFragment.glsl" );
        if ( LOG )
        	Log.w(TAG, "program[IMAGEBG_SHADER]="+program[IMAGEBG_SHADER] );

        if ( GLES20.glIsProgram( program[CONTROLLER_SHADER] ) )
   		 	GLES20.glDeleteProgram( program[CONTROLLER_SHADER] );
		program[CONTROLLER_SHADER] = loadShaders( CONTROLLER_SHADER, "ControllerVertex.glsl", "ControllerFragment.glsl" );
        if ( LOG )
        	Log.w(TAG, "program[CONTROLLER_SHADER]="+program[CONTROLLER_SHADER] );

        if ( GLES20.glIsProgram( program[LATTICE_SHADER] ) )
	 	  GLES20.glDeleteProgram( program[LATTICE_SHADER] );
        program[LATTICE_SHADER] = loadShaders( LATTICE_SHADER, "LatticeVertex.glsl", "LatticeFragment.glsl" );
        if ( LOG )
        	Log.w(TAG, "program[LATTICE_SHADER]="+program[LATTICE_SHADER] );

        if ( GLES20.glIsProgram( program[SPLINE_SHADER] ) )
  		  GLES20.glDeleteProgram( program[SPLINE_SHADER] );
          program[SPLINE_SHADER] = loadShaders( SPLINE_SHADER, "SplineVertex.glsl", "SplineFragment.glsl" );

        if ( GLES20.glIsProgram( program[GREENSCREEN_SHADER] ) )
    		  GLES20.glDeleteProgram( program[GREENSCREEN_SHADER] );
            program[GREENSCREEN_SHADER] = loadShaders( GREENSCREEN_SHADER, "VertexShaderGreenscreen2.0.glsl", "GreenscreenShader2.0.glsl" );

        if ( LOG )
        	Log.w( TAG, "program[SPLINE_SHADER]="+program[SPLINE_SHADER] );

        // Every rebuilt program has a new handle, so both caches are cleared; the next useProgram
        // binds it and refetches its locations.
        Uniforms.activePrIndex = -1; 
        activeProgramIndex = -1;

    }

	// Prepends the version line and the preprocessor defines to the stored shader source
	private static String getShaderText(String shaderFilename)
	{
		// Produces the full text handed to the GL compiler for one stored source.
		try
		{
            String sText;
            // A name missing from shaderText gives null, which concatenation turns into the text
            // "null". Compiling that fails, and compileShader logs the error.
            sText = shaderText.get(shaderFilename)+ "" ;
            String buff = "";
            // The version directive goes first, ahead of the defines and the stored text.
            buff += "#version 100\n";
            Enumeration<String> en = preproc.keys();
            while ( en.hasMoreElements() )
            {
            	String key = en.nextElement();
            	// One line per define, for example "#define FOG 1".
            	buff += "#define "+key+" "+preproc.get(key)+"\n";
            }

            buff += sText;
            
            sText = buff;
            if ( Lepton.POST_PROC_SHADERS )
            {
            	// Post-processing text is applied to every source, vertex and fragment alike.
            	sText = ShaderPostProc.addPostShaders( sText );
            }
            
            return sText;
		}
		catch ( Exception e )
		{
			// Any exception gives an empty source, which then fails to compile and is logged by
			// compileShader.
			Log.e(TAG, "Exception on reading shader "+shaderFilename );
			return "";
		}
	}
    
    // loadShaders - load and compile the vertex, fragment shaders
    static
    public int loadShaders( int shaderIndex, String vertFile, String fragFile  )
    {
    	// Compiles, binds attributes and links; needs a current GL context. The returned handle
    	// goes into program[shaderIndex].
    	Log.w(TAG, "Load shaders "+vertFile+" "+fragFile );
    	
        int fragShader, vertShader;
        int shaderProgram = GLES20.glCreateProgram();
        
        // Each call builds a fresh text from the current preproc, so define changes take effect
        // only for programs loaded after them.
        String vertShaderText = getShaderText(vertFile);
		String fragShaderText = getShaderText(fragFile);
    	 
        vertShader = compileShader( vertShaderText, GLES20.GL_VERTEX_SHADER );
        fragShader = compileShader( fragShaderText, GLES20.GL_FRAGMENT_SHADER );
 
        GLES20.glAttachShader( shaderProgram, vertShader );
        GLES20.glAttachShader( shaderProgram, fragShader );

        // Attribute bindings take effect at link time, so they must come before glLinkProgram.
        // position is always at 0, uv at 1 and norm at 2. center and kUV share 2 and alphaSpline
        // is 3. Vertex array setup for each program has to use these same indices.
        GLES20.glBindAttribLocation(shaderProgram, 0, "position");
        if ( shaderIndex==MAIN_SHADER||shaderIndex==TEXTURE_SHADER||shaderIndex==REFLECTION_SHADER||shaderIndex==TANGO_SHADER||shaderIndex==IMAGEBG_SHADER||shaderIndex==POINT_LIGHT_SHADER||shaderIndex==CONTROLLER_SHADER||shaderIndex==LATTICE_SHADER||shaderIndex==GREENSCREEN_SHADER||shaderIndex==SPLINE_SHADER) 
       		GLES20.glBindAttribLocation(shaderProgram, 1, "uv");
        if ( shaderIndex==MAIN_SHADER||shaderIndex==REFLECTION_SHADER||shaderIndex==POINT_LIGHT_SHADER||shaderIndex==CONTROLLER_SHADER )
        	GLES20.glBindAttribLocation(shaderProgram, 2, "norm");
        if ( shaderIndex==LATTICE_SHADER )
        	GLES20.glBindAttribLocation(shaderProgram, 2, "center");
        if ( shaderIndex==SPLINE_SHADER ) 
        {
        	GLES20.glBindAttribLocation(shaderProgram, 2, "kUV" ); 
        	GLES20.glBindAttribLocation(shaderProgram, 3, "alphaSpline" );  
        }

        GLES20.glLinkProgram( shaderProgram );
        // The program keeps its shaders; they are freed with it.
        GLES20.glDeleteShader( vertShader );
        GLES20.glDeleteShader( fragShader );
 
        int[] link = new int[1];
        // A failed link is logged, but its handle is still returned and stored by the caller.
        GLES20.glGetProgramiv( shaderProgram, GLES20.GL_LINK_STATUS, link, 0 );
		if ( LOG || link[0] != GLES20.GL_TRUE ) 
		     Log.w(TAG, "Shader "+shaderProgram+" Link Status = "+(link[0] == GLES20.GL_TRUE ? "OK" : "Error") );
      
		String ilog = GLES20.glGetProgramInfoLog(shaderProgram);
		// The program info log is written whenever the driver returns one, including empty text.
		if ( ilog != null ) Log.w(TAG, ilog );

        return shaderProgram;

    }
    
	static
    private int compileShader(String source, int shaderType){

        // Compile errors appear only in the log; the handle is returned either way, and a bad
        // shader shows up again as a link failure.
        int shader = GLES20.glCreateShader(shaderType);

        GLES20.glShaderSource( shader, source );
        GLES20.glCompileShader( shader );
        
        String log = GLES20.glGetShaderInfoLog( shader );
        // If the shader has something to say...
        if ( ! log.equals("") )
        {
	    	// Any non-empty compile log is printed together with the full generated source,
	    	// including the #version and #define lines, so the log can be matched to the exact
	    	// text that was compiled.
	    	Log.e(TAG, "Shader Compilation Log:\n" + log );
	    	Log.e(TAG, "Source Code:" );
	    	Log.e(TAG, source );
        }
        
        return shader;
	}
    
	

}
