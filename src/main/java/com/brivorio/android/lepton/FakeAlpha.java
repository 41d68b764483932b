package com.brivorio.android.lepton;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.FloatBuffer;
import java.util.Enumeration;

/**
 * A triangle is real when its sampled texture area has a set bit in the texture's AlphaBitMap.
 * Real triangles are moved ahead of the rest within each material range, and their count per
 * material is kept in alphaCount.
 */
public class FakeAlpha {

  private static final String TAG = "Lepton";
  private static boolean DETLOG = false;

  /**
   * These scratch arrays are shared, so detection must not run on more than one thread at a time.
   */
  private static float uv[][] = new float[3][2];
  private static float dir1[] = new float[2];
  private static float dir2[] = new float[2];
  private static float UV[] = new float[2];

   /**
    * Run this once. Afterwards every texture's alphaBitmap is null, so a second pass would call
    * getBit on a null bitmap. The GL upload inside needs a current context, with the buffer
    * holding each object's vertices bound to GL_ARRAY_BUFFER.
    */
   public static void detectFakeAlpha() {

     Log.w(TAG,"-------------------- detectFakeAlpha");

     for (Enumeration enumeration = Lepton.MODEL.objects.keys(); enumeration.hasMoreElements();) {
       LeptonObject object = Lepton.MODEL.objects.get(enumeration.nextElement());

       if (Digger.HAS_DIGGER && Digger.diggerPlanes.contains(object.objID)) {
         // This object is a digger plane, skip it
       } else {
         detectFakeAlphaTriangles(object);     // Only check regular objects
       }
     }

     Log.w(TAG,"-------------------- detectFakeAlpha");


     // Now we need to release the alphaBitMap images
     for (Enumeration enumeration = Lepton.MODEL.textures.keys(); enumeration.hasMoreElements();) {
         LeptonTexture t = Lepton.MODEL.textures.get(enumeration.nextElement());
         t.alphaBitmap = null;
     }
  }

  private static void detectFakeAlphaTriangles(LeptonObject object) {

    if (object.isDuplicate) return;

    if (object.isEHL) return;    // No fake alpha detection on EHL objects

    if (!object.hasMesh) return;    // Temp placeholder with no mesh

    if (object.noFakeAlphas) {
      Log.w(TAG, "Object " + object.objID + " has been excluded from fake alpha detection");
      return;
    }

    // Indexed by face over the whole object. Faces of materials that are not checked stay 0.
    byte[] realTri = new byte[object.faces];    // Array to record which face have real alphas. 0 is fake alpha

    // -1 marks a material that was not checked: no texture, ASTC, swaps, digger image or no alpha.
    object.alphaCount = new int[object.matLen];
    for (int i = 0; i < object.matLen; i++) object.alphaCount[i] = -1;


    // The faces of material m occupy [groupIndex, groupIndex + matCnt). groupIndex advances for
    // every material, checked or not, so faces must be stored in material order.
    int groupIndex = 0;
    for (int m = 0; m < object.matLen; m++) {

      int id = object.mat[m];
      int matCnt = object.matCount[m];

      LeptonMaterial material = Lepton.MODEL.materials.get(id);
      LeptonTexture texture = material.texture;

      float[] vd = object.VERTEX_BUFFER;

      if (texture != null) {
        if (!texture.isASTC && !material.hasSwaps) {
          if (Digger.HAS_DIGGER && Digger.diggerImages.contains(texture.imageName)) {
            // This is a digger image, skip it
          } else {
            // This is not a digger image. Do normal check.

            if (texture.hasAlpha) {   // Do not check object with no alpha textures

              if (DETLOG) Log.w(TAG, "object.objID=" + object.objID + " matCnt==" + matCnt + " DETLOG=" + DETLOG);

              boolean wrapU = material.wrapU;
              boolean wrapV = material.wrapV;

              int alphaWidth = texture.alphaWidth;
              int alphaHeight = texture.alphaHeight;
              AlphaBitMap alphaBitMap = texture.alphaBitmap;

              int groupLim = groupIndex + matCnt;

              if (DETLOG)
                Log.d(TAG, "groupIndex=" + groupIndex + " groupLim=" + groupLim + " " + alphaWidth + "x" + alphaHeight);

              int realFaces = 0;

              for (int k = groupIndex; k < groupLim; k++) {

                // 24 floats per face and 8 per vertex, with u and v at offsets 3 and 4.
                int p = k * 3 * 8;

                // du and dv shift only the sampled coordinates; the buffer keeps its own values.
                uv[0][0] = object.VERTEX_BUFFER[p + 3] + object.du;
                uv[0][1] = object.VERTEX_BUFFER[p + 4] + object.dv;

                uv[1][0] = object.VERTEX_BUFFER[p + 8 + 3] + object.du;
                uv[1][1] = object.VERTEX_BUFFER[p + 8 + 4] + object.dv;

                uv[2][0] = object.VERTEX_BUFFER[p + 16 + 3] + object.du;
                uv[2][1] = object.VERTEX_BUFFER[p + 16 + 4] + object.dv;

                if (hasAlphaPixels(uv, alphaBitMap, alphaWidth, alphaHeight, wrapU, wrapV)) {
                  realTri[k] = 1;
                  realFaces++;
                  if (DETLOG) {
                    Log.d(TAG, "tri=" + k + " UV " + uv[0][0] + " " + uv[0][1] + "  " + uv[1][0] + " " + uv[1][1] + "  " + uv[2][0] + " " + uv[2][1]);
                  }
                }
              }

              // Now we have an array with info on what are real triangles. ie 1=real 0=fake
              // If there are fake ones we move the real triangles before the fake ones,
              // record the number of real ones and re-upload the vertices to the GPU.


              if (realFaces < matCnt) {

                int stride = 3 * 8;

                int realFaceIndex = 0;
                int fakeFaceIndex = 0;


                // Stable partition: the real and the fake triangles each keep their original
                // order.
                if (realFaces > 0) {    // mix of real and fake. Move so real before fake

                  float[] newVertices = new float[realFaces * 3 * 8];
                  float[] fakeVertices = new float[(matCnt - realFaces) * 3 * 8];

                  for (int readFaceIndex = groupIndex; readFaceIndex < groupLim; readFaceIndex++) {

                    if (realTri[readFaceIndex] == 1) {        // Real triangle
                      for (int j = 0; j < stride; j++) {
                        newVertices[realFaceIndex * stride + j] = vd[readFaceIndex * stride + j];
                      }
                      realFaceIndex++;
                    } else {      // fake triangle
                      for (int j = 0; j < stride; j++) {
                        fakeVertices[fakeFaceIndex * stride + j] = vd[readFaceIndex * stride + j];
                      }
                      fakeFaceIndex++;
                    }
                  }

                  // Write the real triangles back first, followed by the fake ones
                  for (int i = 0; i < realFaceIndex * stride; i++) vd[groupIndex * stride + i] = newVertices[i];
                  for (int i = 0; i < fakeFaceIndex * stride; i++)
                    vd[(groupIndex + realFaceIndex) * stride + i] = fakeVertices[i];

                } else {       // realFaces==0
                  // A material with fake faces only. Nothing to move, the
                  // real face count of 0 is recorded below.
                }

                // Also reached with realFaces 0, where nothing was moved. The upload rewrites the
                // whole object, starting at vertexIndex × 8 floats × 4 bytes, into whatever buffer
                // is bound to GL_ARRAY_BUFFER.
                object.alphaCount[m] = realFaces;    // Record how many faces with a real alpha we found this will allow for a reduced drawLength

                // Re-upload vertex data to GPU
                GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER,
                    object.vertexIndex * 8 * 4,
                    object.faces * 3 * 8 * 4,
                    FloatBuffer.wrap(object.VERTEX_BUFFER));

                Log.d(TAG, "Object " + object.objID + " Found " + realFaces + " non-fake alpha triangles" +
                    " matCnt=" + matCnt +
                    " alphaIndex=" + realFaceIndex + " fakeIndex=" + fakeFaceIndex);


              } else {
                // All faces are real, so the count is the full range and nothing is uploaded.
                object.alphaCount[m] = matCnt;
                Log.d(TAG, "Object " + object.objID + " Found " + matCnt + " non-fake alpha triangles");
              }
            }
          }
        }
      }
      groupIndex += matCnt;
    }
  }

  /**
   * Stores the unit direction from b to a in result and returns the length. A zero length leaves
   * result as the zero difference.
   */
  private static float vec2Subtract(float[] result, float[] a, float[] b) {
    float length;

    result[0] = a[0] - b[0];
    result[1] = a[1] - b[1];

    length = (float) Math.sqrt(result[0] * result[0] + result[1] * result[1]);

    if (length > 0.0) {
      result[0] /= length;
      result[1] /= length;
    }

    return length;
  }

  private static void vec2Add(float[] result, float[] a, float[] b, float c) {
    result[0] = a[0] + b[0] * c;
    result[1] = a[1] + b[1] * c;
  }

  /**
   * Samples a grid over the triangle, stepping from uv[0] along both edges every 5 texels of the
   * width; w = 1024 gives step ≈ 0.0049. The same step is used along v. Returns true on the first
   * set bit.
   */
  private static boolean hasAlphaPixels(float[][] uv, AlphaBitMap alphaBitMap, int w, int h, boolean wrapU, boolean wrapV) {
    float step = 5.0f / w;
    float len1, len2, lenx, leny;
    int dx, dy;

    //  Figure out the direction and length of the two adjacent edges

    len1 = vec2Subtract(dir1, uv[1], uv[0]);
    len2 = vec2Subtract(dir2, uv[2], uv[0]);

    if (DETLOG) Log.w(TAG, "len1=" + len1 + " len2=" + len2 + " step=" + step);

    // Degenerate or very large triangles, with an edge under 0.001 or over 5 UV units, count as
    // real without sampling. This also keeps lenx above 0 below.
    if (len1 < 0.001 || len2 < 0.001 || len1 > 5 || len2 > 5)
      return true;    // This looks like or will make a mess

    //  Now we loop over a grid of points in this triangle using lenx and
    //  leny as step sizes along both edges - this allows the two edge lengths
    //  to differ. Edges shorter than a step are scanned in a single step.

    if (len1 < step) lenx = len1;
    else lenx = step;

    // Loop over the adjacent edge part length ax
    for (float ax = 0; ax <= len1; ax += lenx) {

      // The second edge length is reduced as we move along the first edge.
      // lenl is the maximum length along the second edge for this ax.
      float lenl =
          len2 - len2 * ax / len1;

      // At lenl == 0, the far end of the first edge, leny falls back to step. The inner loop then
      // takes one sample instead of never advancing.
      if (lenl > 0.0 && lenl < step) leny = lenl;
      else leny = step;

      // Loop over the second edge part length ay
      for (float ay = 0; ay <= lenl; ay += leny) {

        UV[0] = uv[0][0] + dir1[0] * ax + dir2[0] * ay;
        UV[1] = uv[0][1] + dir1[1] * ax + dir2[1] * ay;

        // Here we need to wrap data
        if (UV[0] > 1) {
          // With wrap the coordinate is folded back into range, but exactly 1 is not wrapped and
          // maps to the last texel below. Without wrap it sticks to the edge.
          if (wrapU) {
            while (UV[0] > 1) UV[0] = (float) (UV[0] - 1.0);
          } else
            UV[0] = 1;
        } else if (UV[0] < 0) {
          if (wrapU) {
            while (UV[0] < 0) UV[0]++;
          } else
            UV[0] = 0;
        }

        if (UV[1] > 1) {
          if (wrapV) {
            while (UV[1] > 1) UV[1] = (float) (UV[1] - 1.0);
          } else
            UV[1] = 1;
        } else if (UV[1] < 0) {
          if (wrapV) {
            while (UV[1] < 0) UV[1]++;
          } else {
            UV[1] = 0;
          }
        }

        // round() can give w, hence the clamp to the last column. For w = 512 and UV 0.9995:
        // 511.74 rounds to 512, which becomes 511.
        dx = Math.round(UV[0] * w);
        if (dx >= w) {
          dx = w - 1;
        }

        dy = Math.round(UV[1] * h);
        if (dy >= h) {
          dy = h - 1;
        }

        if (alphaBitMap.getBit(dx, dy)) {
          //  We found an alpha pixel.  Next triangle
          return true;
        }
      }
    }

    //  No alpha pixel found in the triangle
    return false;
  }


}
