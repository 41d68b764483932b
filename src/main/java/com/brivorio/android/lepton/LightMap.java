package com.brivorio.android.lepton;

import android.opengl.GLES20;

import java.nio.ByteBuffer;

/**
 * Bakes lighting into a 32x32 RGBA cube map. Each texel stands for one normal direction and holds
 * diffuse in red, glossy in green and chrome in blue. All values are precomputed from the lights
 * in Lepton.MODEL when the object is built.
 */
public class LightMap {
	private static final String TAG = "Lepton";
	
	private final int LIGHTMAP_SIZE = 32;   // size of lightmap texture
	private final float CHROME_BETA = 0.6f; // beta angle for second ( chrome ) specular light
	private float ambient;                  // state of ambient property of material
	private float diffuse;                  // state of diffuse property of material
	private int[] texID = new int[1];       // texture ID
	private byte[] negX, posX, negY;        // position and negative directions for lightmap texture
	private byte[] posY, negZ, posZ;	
	private boolean loaded;                 // is lightmap texture loaded
	private float[] NORM = new float[3];    // normal vector
	private float[] REFLECT = new float[3]; // reflection vector
	private float[] EYE = new float[]{0f,0f,-1f}; // normalized position of eye (camera) in camera space
	private float[] DIR = new float[3];     // normalized vector from vertex to light source in camera space

	/**
	 * This is shared by all instances so bindTexture can skip redundant binds. Any code that binds
	 * another cube map to unit 1 must update it, or the next bindTexture call may skip a bind it
	 * needs.
	 */
	public static int currentlyBoundLightMapTexID = -1;
	
	// Constructor. Create lightmap object with empty lightmap data.
	public LightMap() {
		initialize();
	}// LightMap

	// Constructor. Create lightmap object with user defined material properties.
	public LightMap(float splAmbient, float splDiffuse, float splGlossiness, 
					float splSpecular, float splChrome) {
		this.ambient = splAmbient;
		this.diffuse = splDiffuse;
		initialize(splGlossiness, splSpecular, splChrome);
	}// LightMap

	private void initialize() { // default properties
		int i;
		// Each face is 32 * 32 * 4 = 4096 bytes, and Java zero-fills them.
		posX = new byte[LIGHTMAP_SIZE * LIGHTMAP_SIZE * 4]; // reset the lightmap
		negX = new byte[LIGHTMAP_SIZE * LIGHTMAP_SIZE * 4]; // alpha set to 0
		posY = new byte[LIGHTMAP_SIZE * LIGHTMAP_SIZE * 4];
		negY = new byte[LIGHTMAP_SIZE * LIGHTMAP_SIZE * 4];
		posZ = new byte[LIGHTMAP_SIZE * LIGHTMAP_SIZE * 4];
		negZ = new byte[LIGHTMAP_SIZE * LIGHTMAP_SIZE * 4];

		// Only red (diffuse) is raised to 255, so this default map gives full diffuse and no
		// glossy or chrome light.
		if( Lepton.DIFFUSE_IN_LIGHTMAP ) {
			for(i = 0; i < LIGHTMAP_SIZE * LIGHTMAP_SIZE * 4; i += 4) { // set the first channel of every texel to 255
				posX[i] = (byte)255;
				negX[i] = (byte)255;
				posY[i] = (byte)255;
				negY[i] = (byte)255;
				posZ[i] = (byte)255;
				negZ[i] = (byte)255;
			}
		}
		
		this.texID[0] = -1;           // texture not created yet
		this.loaded = false;			
	}// initialize

	// Real model properties are used here to fill the six cube map faces.
	private void initialize(float fGlossiness, float fSpecular, float fChrome) {
		float fGamma, fChromeGamma;
		float[] VEC = new float[3];  // vector form vertex to light source
		Lepton.getTime();
		
		// Gamma is specular / (1 - glossiness)^2. Glossiness 0.5 with specular 0.8 gives 3.2, and
		// glossiness near 1 grows it without bound.
		fGamma = Gamma(fGlossiness, fSpecular);
		fChromeGamma = chromeGamma(fChrome);

		posX = new byte[LIGHTMAP_SIZE * LIGHTMAP_SIZE * 4]; // reset the lightmap
		negX = new byte[LIGHTMAP_SIZE * LIGHTMAP_SIZE * 4]; // alpha set to 0
		posY = new byte[LIGHTMAP_SIZE * LIGHTMAP_SIZE * 4];
		negY = new byte[LIGHTMAP_SIZE * LIGHTMAP_SIZE * 4];
		posZ = new byte[LIGHTMAP_SIZE * LIGHTMAP_SIZE * 4];
		negZ = new byte[LIGHTMAP_SIZE * LIGHTMAP_SIZE * 4];
		this.texID[0] = -1;           // texture not created yet
		this.loaded = false;

		// Each face fixes one axis at +1 or -1 and rewrites the other two for every texel, so
		// values left from the previous face never leak in. The step is 2 / 32 = 0.0625, so a
		// coordinate runs from 1 down to -0.9375, or from -1 up to 0.9375. posX is filled from x =
		// -1 and negX from x = +1.
		VEC[ 0] = -1f;
		for (int k = 0; k < LIGHTMAP_SIZE; k++) {
			for (int i = 0; i < LIGHTMAP_SIZE; i++) {
				VEC[2] =  1f - ( ( i * 2 ) / ( float )LIGHTMAP_SIZE );
				VEC[1] = -1f + ( ( k * 2 ) / ( float )LIGHTMAP_SIZE );
				// Rows are written bottom-up: k = 0 lands in row 31, at index 31 * 32 + i = 992 +
				// i.
				light(posX, (LIGHTMAP_SIZE - k - 1) * LIGHTMAP_SIZE + i, VEC, fGlossiness, fGamma, fChromeGamma );
			}
		}
		VEC[ 0] =  1f;
		for (int k = 0; k < LIGHTMAP_SIZE; k++) {
			for (int i = 0; i < LIGHTMAP_SIZE; i++) {
				VEC[2] = -1f + ( ( i * 2 ) / ( float )LIGHTMAP_SIZE );
				VEC[1] = -1f + ( ( k * 2 ) / ( float )LIGHTMAP_SIZE );
				light(negX, (LIGHTMAP_SIZE - k - 1) * LIGHTMAP_SIZE + i, VEC, fGlossiness, fGamma, fChromeGamma );
			}
		}
		VEC[ 1] =  1f;
		for (int k = 0; k < LIGHTMAP_SIZE; k++) {
			for (int i = 0; i < LIGHTMAP_SIZE; i++) {
				VEC[0] =  1f - ( ( i * 2 ) / ( float )LIGHTMAP_SIZE );
				VEC[2] =  1f - ( ( k * 2 ) / ( float )LIGHTMAP_SIZE );
				light(posY, (LIGHTMAP_SIZE - k - 1) * LIGHTMAP_SIZE + i, VEC, fGlossiness, fGamma, fChromeGamma );
			}
		}
		VEC[ 1] = -1f;
		for (int k = 0; k < LIGHTMAP_SIZE; k++) {
			for (int i = 0; i < LIGHTMAP_SIZE; i++) {
				VEC[0] = 1f - ( ( i * 2 ) / ( float )LIGHTMAP_SIZE );
				VEC[2] = -1f + ( ( k * 2 ) / ( float )LIGHTMAP_SIZE );
				light(negY, (LIGHTMAP_SIZE - k - 1) * LIGHTMAP_SIZE + i, VEC, fGlossiness, fGamma, fChromeGamma );
			}
		}
		VEC[ 2] =  1f;
		for (int k = 0; k < LIGHTMAP_SIZE; k++) {
			for (int i = 0; i < LIGHTMAP_SIZE; i++) {
				VEC[0] = 1f - ( ( i * 2 ) / ( float )LIGHTMAP_SIZE );
				VEC[1] = -1f + ( ( k * 2 ) / ( float )LIGHTMAP_SIZE );
				light(posZ, (LIGHTMAP_SIZE - k - 1) * LIGHTMAP_SIZE + i, VEC, fGlossiness, fGamma, fChromeGamma );
			}
		}
		VEC[ 2] = -1f;
		for (int k = 0; k < LIGHTMAP_SIZE; k++) {
			for (int i = 0; i < LIGHTMAP_SIZE; i++) {
				VEC[0] =  -1f + ( ( i * 2 ) / ( float )LIGHTMAP_SIZE );
				VEC[1] =  -1f + ( ( k * 2 ) / ( float )LIGHTMAP_SIZE );
				light(negZ, (LIGHTMAP_SIZE - k - 1) * LIGHTMAP_SIZE + i, VEC, fGlossiness, fGamma, fChromeGamma );
			}
		}
	}// initialize

	// Calculates lighting on vertex.
	private void light(byte[] lightMap, int nIndex, float[] vVertex, 
					 	float fGlossiness, float fGamma, float fChromaGamma) { 
		float fDiffuseLight;     // brigthness of diffuse light on surface
		float fGlossyLight;      // brigthness of first specular light on surface
		float fChromeLight;      // brigthness of second specular light on surface
		float fShinelight;       // parameters used in calculations
		float fShineLight2;
		int normalIndex;
		int i;
		
		// vVertex lies on the cube surface, not the unit sphere, so it is normalized before any
		// dot product.
		MatrUtil.vec3Normalize(NORM, vVertex);
		float size = Lepton.MODEL.lights.size();
		// With REFLECTED_LIGHTMAP the specular terms use the eye vector mirrored about the normal;
		// otherwise they use the normal itself.
		if (Lepton.REFLECTED_LIGHTMAP == 1) {
			reflect(REFLECT, EYE, NORM);
		}
		
		// Ambient enters only when diffuse is baked in, and the red channel then includes the
		// material's ambient and diffuse factors.
		fDiffuseLight = Lepton.DIFFUSE_IN_LIGHTMAP ? ambient * Lepton.ambientLightIntensity : 0f;
		fGlossyLight = 0f;
		fChromeLight = 0f;

		LeptonModel.LeptonLight light;
		for(int n = 0; n < size; n++) {
			light = Lepton.MODEL.lights.elementAt(n);

			// Ambient lights add nothing here; ambient comes from Lepton.ambientLightIntensity
			// instead.
			if ( !light.ambient ) {
				// Light coordinates are used as a direction and negated, so a normal facing the
				// light gets a positive dot product.
				DIR[0] = -light.x;
				DIR[1] = -light.y;
				DIR[2] = -light.z;
				MatrUtil.vec3Normalize(DIR, DIR);
			
				float fCosine = MatrUtil.vec3DotProduct(NORM, DIR);
				// Texels facing away from a light get neither diffuse nor specular from it.
				if (fCosine > 0f) {
					if(Lepton.DIFFUSE_IN_LIGHTMAP)
						fDiffuseLight += light.intensity * diffuse * fCosine;
					else
						fDiffuseLight += light.intensity * fCosine;
					// Clamping after each light keeps the red byte within 255.
					if (fDiffuseLight > 1f) fDiffuseLight = 1f;
					if (Lepton.REFLECTED_LIGHTMAP == 1) {
						// The fourth root widens the highlight: a dot product of 0.5 becomes about
						// 0.84.
						fShinelight = (float)Math.pow(MatrUtil.vec3DotProduct(REFLECT, DIR), .25);
					} else {
						fShinelight = (float)Math.pow(MatrUtil.vec3DotProduct(NORM, DIR), .25);
					}
					// Glossy light appears only where shine exceeds glossiness. Shine 0.9,
					// glossiness 0.7 and intensity 1 add 0.2^2 = 0.04.
					fShineLight2 = fShinelight - fGlossiness;
					if (fShineLight2 > 0f) fGlossyLight += fShineLight2 * fShineLight2 * light.intensity;
					// Adding (glossiness - CHROME_BETA) leaves shine - 0.6, so the chrome
					// threshold stays at 0.6 whatever the glossiness. Shine 0.9 adds 0.3^2 = 0.09.
					fShineLight2 = fShineLight2 + (fGlossiness - CHROME_BETA);
					if (fShineLight2 > 0f) fChromeLight += fShineLight2 * fShineLight2 * light.intensity;
				}
			}
		}// for all lights

		fGlossyLight *= fGamma;

		fChromeLight *= fChromaGamma;

		// Clamping to [0, 1] keeps floor(x * 255) within a byte.
		if ( fGlossyLight  > 1.0f ) fGlossyLight  = 1.0f;
		if ( fChromeLight  > 1.0f ) fChromeLight  = 1.0f;
		if ( fChromeLight  < 0.0f ) fChromeLight  = 0.0f;

		// Diffuse, Glossy, and Chrome are stored in the .r, .g, and .b elements of lightmap data.
		// The use of these values will be determined by the shader.
		i = (int)Math.floor(fDiffuseLight * 255f);
		// Java bytes are signed, so 255 is stored as -1. GL reads the same bits as 255 because the
		// upload uses GL_UNSIGNED_BYTE.
		normalIndex = nIndex * 4;
		lightMap[normalIndex    ] = (byte)i; // b7-b0 ( 0 - 255 )
		i = ( int )Math.floor(fGlossyLight * 255f);
		lightMap[normalIndex + 1] = (byte)i; // b7-b0 ( 0 - 255 )
		i = ( int )Math.floor(fChromeLight * 255f);
		lightMap[normalIndex + 2] = (byte)i; // b7-b0 ( 0 - 255 )
		lightMap[normalIndex + 3] = (byte)255; // alpha-channel 
	}// light

	// Calculates reflection vector.
	private void reflect(float[] vReflect, float[] vEye, float[] vNormal) {
		// R = E - 2(N·E)N. With E = (0,0,-1) and N = (0,0,1), N·E = -1 and R = (0,0,1). vReflect
		// is written before vEye is read, so the two must not be the same array.
		float fEyeDotNormal = 2f * MatrUtil.vec3DotProduct(vNormal, vEye);
		MatrUtil.vec3MultByScalar(vReflect, vNormal, fEyeDotNormal);
		MatrUtil.vec3Subtract(vReflect, vEye, vReflect);
	}// reflect

	// Binds lightmap texture to current image unit. Texture must 
	// be already loaded with setLightMap() function.
	public void bindTexture(int textureID) {
		// When the id matches the cached one nothing changes, not even the active unit. Otherwise
		// GL_TEXTURE1 is left active.
		if( textureID != currentlyBoundLightMapTexID ) {
			GLES20.glActiveTexture(GLES20.GL_TEXTURE1);         // current image unit
			GLES20.glBindTexture(GLES20.GL_TEXTURE_CUBE_MAP, textureID);  // bind texture
			Uniforms.setUniform1i(Uniforms.cubeMap, 1); // lightmap is bound to unit 1
			currentlyBoundLightMapTexID = textureID;
		}
	}
	
	// Loads lightmap into texture created for current GL context. 
	// Creates and loads new texture if called just after initialize().
	public void setLightMap() {
		if (this.texID[0] == -1) {			
			GLES20.glGenTextures(1, texID, 0); // generate texture object
		}
		bindTexture(texID[0]);        // bind texture
		// The face arrays are dropped after upload, so this branch runs once per object, and the
		// texture cannot be refilled from this object later.
		if( !loaded ) {
			GLES20.glTexImage2D(GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_X, // target in which texture will be transfered
					   0, // level - only one level of detail
					   GLES20.GL_RGBA, // internal Format
					   LIGHTMAP_SIZE, LIGHTMAP_SIZE, // Width, Height - must be equal
					   0, // border
					   GLES20.GL_RGBA, // format - must match target
					   GLES20.GL_UNSIGNED_BYTE, // type of data
					   ByteBuffer.wrap(posX)); // data
			GLES20.glTexImage2D(GLES20.GL_TEXTURE_CUBE_MAP_NEGATIVE_X,
					   0,
					   GLES20.GL_RGBA,
					   LIGHTMAP_SIZE,
					   LIGHTMAP_SIZE,
					   0,
					   GLES20.GL_RGBA,
					   GLES20.GL_UNSIGNED_BYTE,
					   ByteBuffer.wrap(negX));
			GLES20.glTexImage2D(GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_Y,
					   0,
					   GLES20.GL_RGBA,
					   LIGHTMAP_SIZE,
					   LIGHTMAP_SIZE,
					   0,
					   GLES20.GL_RGBA,
					   GLES20.GL_UNSIGNED_BYTE,
					   ByteBuffer.wrap(posY));
			GLES20.glTexImage2D(GLES20.GL_TEXTURE_CUBE_MAP_NEGATIVE_Y,
					   0,
					   GLES20.GL_RGBA,
					   LIGHTMAP_SIZE,
					   LIGHTMAP_SIZE,
					   0,
					   GLES20.GL_RGBA,
					   GLES20.GL_UNSIGNED_BYTE,
					   ByteBuffer.wrap(negY));
			GLES20.glTexImage2D(GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_Z,
					   0,
					   GLES20.GL_RGBA,
					   LIGHTMAP_SIZE,
					   LIGHTMAP_SIZE,
					   0,
					   GLES20.GL_RGBA,
					   GLES20.GL_UNSIGNED_BYTE,
					   ByteBuffer.wrap(posZ));
			GLES20.glTexImage2D(GLES20.GL_TEXTURE_CUBE_MAP_NEGATIVE_Z,
					   0,
					   GLES20.GL_RGBA,
					   LIGHTMAP_SIZE,
					   LIGHTMAP_SIZE,
					   0,
					   GLES20.GL_RGBA,
					   GLES20.GL_UNSIGNED_BYTE,
					   ByteBuffer.wrap(negZ));
			// The min filter below samples mipmaps, so the chain must be built after all six faces
			// exist, or the texture is incomplete. 32 texels give six levels, down to 1x1.
			GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_CUBE_MAP);

			posX = null; // glTexImage2D() has transferred the data into the texture, this data can be dumped off
			negX = null;
			posY = null;
			negY = null;
			posZ = null;
			negZ = null;
			
			loaded = true;
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_CUBE_MAP, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR );
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_CUBE_MAP, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR );
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_CUBE_MAP, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE );
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_CUBE_MAP, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE );
		}
	}// setLightMap
		
	// Releases lightmap texture in current GL context.
	public void release() {
		if(texID[0] != -1) { // if texture is created, delete it
			GLES20.glDeleteTextures(1, texID, 0);
			if(texID[0] == currentlyBoundLightMapTexID)
				currentlyBoundLightMapTexID = -1;
			texID[0] = -1;
		}
	}
	
	// Defines the strength of glossy reflection.
	private float Gamma(float fGloss, float fProb) {
		float fFactor = 1.0f - fGloss;
		return 1.0f / ( fFactor * fFactor ) * fProb;
	}// Gamma
	
	// Defines the strength of chrome reflection.
	private float chromeGamma(float fChrome) {
		// A chrome value of 0.5 gives about 3.125.
		return fChrome * 6.250001f;
	}// chromeGamma

}// class
