/*
 * Sets the inherited Lepton configuration fields for this app, then runs the base onCreate and
 * makes the window fullscreen; the window feature request comes before super.onCreate because
 * Android requires it before any content view is set.
 */
package com.brivorio.android.lepton.vce3d;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.brivorio.android.lepton.ContentManagerQS;
import com.brivorio.android.lepton.Lepton;

public class VCE3D extends Lepton {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Basic Variables
        APP_NAME = "VCE3D";
        FILE_PROVIDER = "com.brivorio.android.lepton.vce3d.fileprovider";
        INSTART_ENABLED = true;
        ARCORE_ENABLED = true;
        // APP_NAME was just set to "VCE3D", so this is always true here.
        ACTUAL_MD5 = !APP_NAME.equals("LeptonQA");
        PHONE_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        if (PHONE_ORIENTATION == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) LANDSCAPE_ONLY = true;
        TABLET_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        if (TABLET_ORIENTATION == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) PORTRAIT_ONLY = true;
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Content server location for non-QA builds
        if (!APP_NAME.equals("LeptonQA")) ContentManagerQS.BASE_URL=System.getProperty("vce3d.content.url", "http://apps.cdn.example/0000000000000000");

        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
