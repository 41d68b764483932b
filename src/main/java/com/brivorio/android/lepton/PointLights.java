/*
 * Manages up to four point lights as shared static state for the renderer. setPointLights parses
 * the settings and either keeps a fixed intensity, with lights then placed by name through
 * addPointLight, or, for a positive height, places four lights over the floor under the camera and
 * derives an intensity that brings one floor corner to the requested brightness. Each light change
 * rebuilds a flat coordinate array, which setPointLightUniforms transforms by the scene's world
 * matrix and uploads as shader uniforms. setPointLitObjects sets the per-object flag that marks
 * objects as lit by these lights.
 */
package com.brivorio.android.lepton;

import android.util.Log;

import java.util.Enumeration;
import java.util.Hashtable;

public class PointLights {

	private static final int MAX_LIGHTS = 4;
	private static float pointLightIntensity;
	private static float pointLightAmbient;
	/**
	 * Holds x, y, z per slot for MAX_LIGHTS slots; unused slots carry a far-off sentinel position.
	 */
	private static float[] pointLightsArray;
	private static int pointLightsCount;

	private static Hashtable<String,PointLight> pointLights = new Hashtable<String,PointLight>();

	/**
	 * Model units per distance unit, 1000 / Lepton.MODEL.mm; for example, mm = 10 gives 100.
	 */
	private static float pointLightDistScale;
	/**
	 * The raw height string is kept so resetAuto can replay the same settings.
	 */
	private static String pointLightsHeight;
	/**
	 * In auto mode, the brightness the floor corner should reach, used in place of a fixed
	 * intensity.
	 */
	private static float pointLightDarkest;

	public static void setPointLights(String sambient, String sintensity, String height) {
		float ambient, intensity, lightHeight;
		try {
			ambient = Float.parseFloat(sambient);
			intensity = Float.parseFloat(sintensity);
			// The string "undefined" maps to -1, which selects manual mode below.
			if (!height.equals("undefined")) lightHeight = Float.parseFloat(height);
				else lightHeight = -1;
		} catch (Exception e) {
			UI.printError("Invalid arguments of setPointLights " + sambient + " " + sintensity + " " + height);
			return;
		}
		if (ambient >= 1.0 && intensity <= 0.0) {  // Full ambient and no intensity means disabled
			Lepton.POINT_LIGHTS_ENABLED = false;
			Lepton.POINT_LIGHTS_AUTO = false;
			return;
		}
		pointLightAmbient = ambient;

		pointLightsHeight = height;

		// A positive height switches to auto mode, where the given intensity becomes the target
		// brightness and the real intensity is computed later in calculateLights.
		if (lightHeight > 0) {
			pointLightDarkest = intensity;
			Lepton.POINT_LIGHTS_AUTO = true;
		} else {
			pointLightIntensity = intensity;
			Lepton.POINT_LIGHTS_AUTO = false;
		}
		pointLightDistScale = 1000f / Lepton.MODEL.mm;

		Log.w(TAG, "setPointLights " + pointLightAmbient + " " + pointLightIntensity + " " + lightHeight);
		Lepton.POINT_LIGHTS_ENABLED = true;

		if (lightHeight > 0) calculateLights(lightHeight);
	}

	/**
	 * Manual placement is ignored in auto mode, so it cannot overwrite the computed grid.
	 */
	public static void addPointLight(String name, String sx, String sy, String sz) {
		if (Lepton.POINT_LIGHTS_AUTO) return;
		float x, y, z;
		try {
			x = Float.parseFloat(sx);
			y = Float.parseFloat(sy);
			z = Float.parseFloat(sz);
		} catch (Exception e) {
			UI.printError("Invalid arguments of addPointLight " + sx + " " + sy + " " + sz);
			return;
		}
		addPointLight(name, x, y, z);
	}
	
	/**
	 * The name is the key, so re-adding a name moves that light instead of adding a new one.
	 */
	public static void addPointLight(String name, float x, float y, float z) {
		PointLight pointLight = pointLights.get(name);
		if (pointLight != null) {
			if (pointLight.x == x && pointLight.y == y && pointLight.z == z) return; // No change
		}

		pointLight = new PointLight(x, y, z);
		pointLights.put(name, pointLight);
		// The array is rebuilt from the whole table on each change, so light order follows the
		// table's enumeration order, not the order of insertion.
		pointLightsArray = new float[15];
		pointLightsCount = 0;
		Log.w(TAG, "Point light set to " + x + " " + y + " " + z);

		Enumeration<PointLight> e = pointLights.elements(); 
		int index = 0;
		while (e.hasMoreElements()) { 
			pointLight = e.nextElement();
			if (index < MAX_LIGHTS * 3) {
				pointLightsArray[index++] = pointLight.x;
				pointLightsArray[index++] = pointLight.y;
				pointLightsArray[index++] = pointLight.z;
			} else UI.printError("Too many point lights");
		}
		while (index < MAX_LIGHTS * 3) { // Turn off this light
			pointLightsArray[index++] = -10000001f;
			pointLightsArray[index++] = -10000001f;
			pointLightsArray[index++] = -10000001f;
		}
	}

	/**
	 * An exact object ID is tried first; only when none matches is the argument used as a regular
	 * expression over every object's ID.
	 */
	public static void setPointLitObjects(String regexp, String l) {
		boolean lit = l.equals("true");
		if (Lepton.MODEL == null) return;
		LeptonObject obj = Lepton.MODEL.objects.get(regexp);
		if (obj != null) {
			obj.isPointLit = lit;
			return;
		}
		Enumeration<LeptonObject> e = Lepton.MODEL.objects.elements(); 
		while (e.hasMoreElements()) {
			obj = e.nextElement();
			if (obj.objID.matches(regexp)) obj.isPointLit = lit;
		}
	}

	private static void calculateLights(float height) {
		// If there is a floor under camera, place a grid of four lights (spread along width or length,
		//  whichever is bigger) the given height above the floor.

		Log.w(TAG, "CAMERA:" + LeptonView.CAMERA.x + " " + LeptonView.CAMERA.y + " " + LeptonView.CAMERA.z);

		float camX = 0, camY = 0, camZ = 0;
		// In camera mode 1 or VR emulation the eye orbits the target, so it is placed dist away
		// along phi and theta; for example, phi = 0, theta = 0, dist = 10 gives the target's x and
		// y with z reduced by 10.
		if (LeptonView.CAMERA_MODE == 1 || LeptonRenderer.VR_EMULATION) {
			float cphi = (float)Math.cos(LeptonView.CAMERA.phi * Math.PI / 180.0);
			camX = LeptonView.CAMERA.x + LeptonView.CAMERA.dist * cphi * (float)Math.sin(LeptonView.CAMERA.theta * Math.PI / 180.0);
			camY = LeptonView.CAMERA.y + LeptonView.CAMERA.dist * (float)Math.sin(LeptonView.CAMERA.phi * Math.PI / 180.0);
			camZ = LeptonView.CAMERA.z - LeptonView.CAMERA.dist * cphi * (float)Math.cos(LeptonView.CAMERA.theta * Math.PI / 180.0);
		} else {
			camX = LeptonView.CAMERA.x;
			camY = LeptonView.CAMERA.y;
			camZ = LeptonView.CAMERA.z;
		}
		float newHeight = 0, minDist = 1000000, minX = 0, minZ = 0, maxX = 0, maxZ = 0;
		Log.w(TAG, "cam:" + camX + " " + camY + " " + camZ);

		Enumeration<LeptonObject> e = Lepton.MODEL.objects.elements(); 
		while (e.hasMoreElements()) {
			LeptonObject obj = e.nextElement();
			if (obj.isFloor) {
				// Does it intersect 2d bbox?
				float minXf = obj.x + obj.bb[0][0];
				float maxXf = obj.x + obj.bb[7][0];
				float minZf = obj.z + obj.bb[7][2];
				float maxZf = obj.z + obj.bb[0][2];
				Log.w(TAG, "Floor " + obj.objID + " minX=" + minXf + " maxX=" + maxXf + " minZ=" + minZf + " maxZ=" + maxZf);
				// Only floors whose XZ box holds the camera count; among them, the floor with the
				// nearest centre wins, and its y becomes the base height.
				if (camX >= minXf && camX <= maxXf && camZ >= minZf && camZ <= maxZf) {
					Log.w(TAG, "***** Floor found");
					float dist = (float)Math.sqrt((obj.x - camX) * (obj.x - camX) + (obj.z - camZ) * (obj.z - camZ));
					Log.w(TAG, "***** Floor found dist=" + dist);
					if (dist < minDist) {
						newHeight = obj.y;
						Log.w(TAG, "***** minDist found");
						minDist = dist;
						minX = minXf; maxX = maxXf; minZ = minZf; maxZ = maxZf;
					}
				}
					
			}
		}
		if (minDist < 1000000) {
			float width = maxX - minX;
			float length = maxZ - minZ;
			float substepX, substepZ;
			float farX = 5, farZ = 3;
			// Along the longer side, lights sit at 1/6 and 5/6 of the span; along the shorter
			// side, at 1/4 and 3/4. For example, width 12 and length 8 give x at minX+2 and
			// minX+10, and z at minZ+2 and minZ+6.
			if (width > length) {
				substepX = width / 6;
				substepZ = length / 4;
			} else {
				substepX = width / 4;
				substepZ = length / 6;
				farZ = 5;
				farX = 3;
			}
			Log.w(TAG, "stepX=" + substepX + " stepZ=" + substepZ);
			// The height is scaled like pointLightDistScale; with mm = 10 and height 2 the lights
			// sit 200 units above the floor.
			float coordY = 1000 * height / Lepton.MODEL.mm + newHeight;
			for (int lightIndex = 0; lightIndex < 4; lightIndex++) {
				float coordX;
				// Even indices take the near x and odd ones the far x, while indices 0 and 1 take
				// the near z, giving the four corners of the grid.
				if (lightIndex % 2 == 0) coordX = minX + substepX;
					else coordX = farX * substepX + minX;
				float coordZ;
				if (lightIndex < 2) coordZ = minZ + substepZ;
					else coordZ = farZ * substepZ + minZ;

				Log.w(TAG, "lepton.addPointLight light" + lightIndex + " " + coordX + " " + coordY + " " + coordZ);
				addPointLight("light" + lightIndex, coordX, coordY, coordZ);
			}
			// Recalculate intensity of each light for proper ambient darkness
			pointLightIntensity = intensity(minX, newHeight, minZ, pointLightDarkest);
		}
	}

	/**
	 * Each light adds its up-facing cosine divided by its scaled distance, clamped to at least 1.
	 * The result is the intensity at which ambient plus intensity times this sum equals iota at
	 * (x, y, z). Every light in the table counts, not only the grid.
	 */
	private static float intensity(float x, float y, float z, float iota) {
		float[] dir = new float[3];
		float[] normal = new float[] {0,1,0};
		float[] vec3 = new float[3];
		float sum = 0;
		Enumeration<PointLight> e = pointLights.elements(); 
		while (e.hasMoreElements()) {
			PointLight pointLight = e.nextElement();
			vec3[0] = pointLight.x - x;
			vec3[1] = pointLight.y - y;
			vec3[2] = pointLight.z - z;
			float length = MatrUtil.vec3Length(vec3);
			length = length / pointLightDistScale;
			if (length < 1) length = 1;

			MatrUtil.vec3Normalize(dir, vec3);
			float dot = MatrUtil.vec3DotProduct(dir, normal);
			dot = dot / length;
			if (dot > 0) sum += dot;
		}
		return (iota - pointLightAmbient) / sum;
	}

	/**
	 * Replays the stored settings so auto lights are placed again around the camera's current
	 * position.
	 */
	public static void resetAuto() {
		Log.w(TAG, "***** Reset auto point lights");
		setPointLights(""+pointLightAmbient, ""+pointLightDarkest, pointLightsHeight);
	}

	private static float[] tempMatrix0 = new float[16], tempMatrix1 = new float[16];
	public static void setNormalMatrix(LeptonObject obj) {
		// Combines the scene's world transform with the object's normal transform into the
		// normal-matrix uniform.
		MatrUtil.multiply(tempMatrix1, Lepton.SCENE.worldTransform, obj.normalTransform);
		Uniforms.setUniformMatrix4x4(Uniforms.normalMatrix, tempMatrix1);
	}

	public static void setPointLightUniforms() {
		// Returns without uploading until the first light has been added.
		if (pointLightsArray == null) return;

		Uniforms.setUniform1f(Uniforms.ambientPointLight, pointLightAmbient);
		Uniforms.setUniform1f(Uniforms.pointLightIntensity, pointLightIntensity);
		Uniforms.setUniform1f(Uniforms.distScale, 1 / pointLightDistScale);

		float[] worldMatrix = Lepton.SCENE.worldTransform;
		for (int i = 0; i < MAX_LIGHTS; i++) {
			// Every slot is transformed, sentinel ones included, and sent to the uniform location
			// pointLight offset by the slot index.
			MatrUtil.multiplyByVec3XYZ(tempMatrix0, worldMatrix, pointLightsArray[i * 3], pointLightsArray[i * 3 + 1], pointLightsArray[i * 3 + 2]);
			Uniforms.setUniform3f(Uniforms.pointLight + i, tempMatrix0[0], tempMatrix0[1], tempMatrix0[2]);
		}

	}

	static private String TAG = "Lepton";

	/**
	 * Holds plain coordinates; addPointLight compares them by exact float equality to skip
	 * unchanged updates.
	 */
	static class PointLight {
		float x, y, z;
		
		PointLight(float x, float y, float z) {
			this.x = x;
			this.y = y;
			this.z = z;
		}
	}

}
