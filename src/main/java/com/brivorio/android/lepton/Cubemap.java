/*
 * Builds a cubemap as one parent VR image plus six child VR images, one per face, by filling the
 * positional argument array that LeptonVRImage.createVRImage takes. The caller supplies the id, a
 * filename pattern containing a '*' wildcard, the cube size and two optional values. Each face
 * gets the pattern with '*' replaced by its index 0–5, a square of the full size, an offset of
 * half the size along one axis and a matching rotation. The children point back to the parent and
 * sit on layer 1, the parent on layer 0, all marked behind.
 */
package com.brivorio.android.lepton;

import android.util.Log;

public class Cubemap {
    private static String TAG = "Lepton";

    /**
     * Reads arg[1] as id, arg[2] as the wildcard filename, arg[3] as the cube size (a non-numeric
     * size makes Float.parseFloat throw) and arg[4], arg[5] as optional values.
     */
    public static void createVRImageCM(String[] arg) {
        for(int p = 0; p < arg.length; p++) {
            Log.w(TAG, arg[p]);
        }

        String id = arg[1];

        String url = arg[2];

        String x = !arg[4].equals("undefined") ? arg[4] : "0";

        String z = !arg[5].equals("undefined") ? arg[5] : "1";

        // One array is reused for the parent and all six faces, so slots not rewritten in a face
        // block (such as 4, 5 and 13) carry over.
        String[] arg_ = new String[]{"createVRImage","3D", id, "null", "1", "1", "scene", "0", "0", "0", x, "0", "0", z,
                "undefined", "undefined", "undefined", "undefined", "undefined"};


        //Create parent cubemap VRImage
        LeptonVRImage vrimg = LeptonVRImage.createVRImage(arg_);
        vrimg.cubemap = true;
        vrimg.layer = 0;
        vrimg.behind = true;

        //Create 6 child VRImages
        vrimg.face = new LeptonVRImage[6];

        float size = Float.parseFloat(arg[3]);

        float halfSize = 0.5f*size;


        // The parent and its empty face array already exist when this check fails.
        if(url.lastIndexOf("*") == -1) {
            UI.printError("No wildcard in cubemap filename");
            return;
        }

        vrimg.finishedCount = 0;

        // With size 2, halfSize is 1.0, so face 0 gets slot 8 = "1.0" and slot 11 = "90", and
        // String.replace swaps every '*' for "0".
        arg_[2]="$CM_" + id + "_0";
        arg_[3]=url.replace("*", "0");
        arg_[4]="" + size;
        arg_[5]="" + size;
        arg_[7]="0";
        arg_[8]="" + halfSize;
        arg_[9]="0";
        arg_[10]="0";
        arg_[11]="90";
        arg_[12]="0";
        vrimg.face[0] = LeptonVRImage.createVRImage(arg_);

        arg_[2]="$CM_" + id + "_1";
        arg_[3]=url.replace("*", "1");
        arg_[7]="0";
        arg_[8]="0";
        arg_[9]="" + halfSize;
        arg_[10]="0";
        arg_[11]="0";
        arg_[12]="0";
        vrimg.face[1] = LeptonVRImage.createVRImage(arg_);

        arg_[2]="$CM_" + id + "_2";
        arg_[3]=url.replace("*", "2");
        arg_[7]="" + halfSize;
        arg_[8]="0";
        arg_[9]="0";
        arg_[10]="-90";
        arg_[11]="0";
        arg_[12]="0";
        vrimg.face[2] = LeptonVRImage.createVRImage(arg_);

        arg_[2]="$CM_" + id + "_3";
        arg_[3]=url.replace("*", "3");
        arg_[7]="0";
        arg_[8]="0";
        arg_[9]="-" + halfSize;
        arg_[10]="180";
        arg_[11]="0";
        arg_[12]="0";
        vrimg.face[3] = LeptonVRImage.createVRImage(arg_);

        arg_[2]="$CM_" + id + "_4";
        arg_[3]=url.replace("*", "4");
        arg_[7]="-" + halfSize;
        arg_[8]="0";
        arg_[9]="0";
        arg_[10]="90";
        arg_[11]="0";
        arg_[12]="0";
        vrimg.face[4] = LeptonVRImage.createVRImage(arg_);

        arg_[2]="$CM_" + id + "_5";
        arg_[3]=url.replace("*", "5");
        arg_[7]="0";
        arg_[8]="-" + halfSize;
        arg_[9]="0";
        arg_[10]="0";
        arg_[11]="-90";
        arg_[12]="0";
        vrimg.face[5] = LeptonVRImage.createVRImage(arg_);

        for(int c = 0; c < 6; c++) {
            vrimg.face[c].parentCubemap = vrimg;
            vrimg.face[c].layer = 1;
            vrimg.face[c].behind = true;
        }
    }

}
