package com.brivorio.android.lepton;

import android.util.Log;

/**
 * Class to create a spherical mesh for equirectangular images
 */

public class EquiRectMesh {
  private static String TAG = "Lepton";

  /**
   * These are static, so all instances share them and every construction resets them. vcnt counts
   * floats while building and vertices after the division at the end of the constructor.
   */
  public static int vcnt;
  public static int fCount;
  public float[] mesh;
  private LeptonVRImage image;

  public EquiRectMesh(LeptonVRImage _image) {
    this.image = _image;

    // This is capacity only. The loops write 72 slices × 70 triangles = 5040 triangles, because
    // each pole row emits one triangle per quad instead of two.
    fCount = 36 * 71 * 2;   //  5112 triangles

    // 3 vertices per triangle, 8 floats each: position xyz, texture uv, normal xyz.
    mesh = new float[fCount * 3 * 8];
    vcnt = 0;

    // Start offset and size of the sampled area in texture. 0-1

    if (image.useDV) {
      // With useDV only the top half of the texture is sampled.
      image.texLeft   = 0.0F;
      image.texTop    = 0.0F;
      image.texW = 1.0F;
      image.texH = 0.5F;
    }

    // Now scale and offset to decide what area to sample from the texture
    image.ER_X = image.onPOT_X + image.texLeft * image.onPOT_W;
    image.ER_W = image.onPOT_W * image.texW;
    image.ER_Y = image.onPOT_Y + image.texTop * image.onPOT_H;
    image.ER_H = image.onPOT_H * image.texH;
    Log.w(TAG, "createSpherical texLeft=" + image.texLeft + " texTop=" + image.texTop +
        " texW=" + image.texW + " texH=" + image.texH);
    Log.w(TAG, "createSpherical onPOT_X=" + image.onPOT_X + " onPOT_Y=" + image.onPOT_Y +
        " onPOT_W=" + image.onPOT_W + " onPOT_H=" + image.onPOT_H);
    Log.w(TAG, "createSpherical X=" + image.ER_X + " Y=" + image.ER_Y + " W=" + image.ER_W + " H=" + image.ER_H);


    int slices = 72;
    int stacks = 36;

    // The latitude step is π/36 = 5°, and the longitude step 2π/72 = 5°.
    double latitudeStep = Math.PI / stacks;
    double longitudeStep = (2 * Math.PI) / slices;

    //    For every sphere there is a number of stacks and slices. Every square you get by combining a
    //    stack and a slice are divided into two triangles. These triangles describes the mesh of the square.
    //    The triangles go around the sphere from bottom to top.

    double lastY0 = -Math.PI / 2; // -90 degrees, south pole

    for (int stackStep = 0; stackStep < stacks; stackStep++) {
      double y0 = lastY0 + latitudeStep;
      double x0 = 0.0D;

      for (int sliceStep = 0; sliceStep < slices; sliceStep++) {
        double x1 = x0 + longitudeStep;

        // Skipped on the bottom row, where both lastY0 vertices sit on the south pole and the
        // triangle would be degenerate. The next test does the same for the north pole on the top
        // row.
        if (stackStep > 0) {
          //            This describes one triangle pointing down.
          vert(lastY0, x0);
          vert(lastY0, x1);
          vert(y0, x0);
        }

        if (stackStep < stacks - 1) {
          //            This describes one triangle opening up.
          vert(lastY0, x1);
          vert(y0, x1);
          vert(y0, x0);
        }

        x0 = x1;
      }

      lastY0 = y0;
    }

    vcnt = vcnt / 8;
    Log.w(TAG, "Created " + vcnt + " vertices");
  }

  /**
   * Add a new vertex to mesh.
   *
   * @param y latitude in radians (-PI/2 to PI/2) starting at south.
   * @param x longitude in radians (0 to 2*PI)
   */
  private void vert(double y, double x) {
    // Convert spherical coordinates (radius=1) to cartesian coordinates
    float sy = (float) Math.sin(y);
    float cy = (float) Math.cos(y);
    float cx = (float) (Math.cos(x) * Math.abs(cy));
    float cz = (float) (Math.sin(x) * Math.abs(cy));

    mesh[vcnt++] = cx;
    mesh[vcnt++] = sy;
    mesh[vcnt++] = cz;

    float u = (float) (image.ER_X + (x / (2 * Math.PI)) * image.ER_W);
    //  Keep u one pixel away from the edges of the sampled area
    if (u >= image.ER_X + image.ER_W - image.pixelWidth) u = image.ER_X + image.ER_W - image.pixelWidth;
    else if (u <= image.ER_X + image.pixelWidth) u = image.ER_X + image.pixelWidth;

    // v runs from ER_Y + ER_H at the south pole to ER_Y at the north pole.
    float v = (float) (image.ER_Y + (1 - (y + Math.PI / 2) / Math.PI) * image.ER_H);

    // Mirrors u within the sampled area ER_X..ER_X + ER_W, after the edge clamp.
    if (image.inner) u = 2 * image.ER_X + image.ER_W - u;     // If inside turn the image inside out

    mesh[vcnt++] = u;
    mesh[vcnt++] = v;

    // This is the normals part
    mesh[vcnt++] = cx;
    mesh[vcnt++] = sy;
    mesh[vcnt++] = cz;
  }
}
