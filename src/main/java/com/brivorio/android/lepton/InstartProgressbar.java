/*
 * Drives two HTML progress bars inside the web view by sending JavaScript through UI.execute: a
 * thin bar along the bottom of the page, and a small centered loading bar. show and showLoading
 * inject scripts that define page-level variables and functions, and those scripts build the bars
 * on a timer, so set, hide and the loading counterparts only work after the matching show script
 * has run. Every loading call is gated by Lepton.LOADING_PROGRESSBAR, and currentPercent carries
 * the loading bar's value between calls to the two-argument setLoading.
 */
package com.brivorio.android.lepton;

import android.util.Log;

public class InstartProgressbar
{
    private static String TAG = "Lepton";
    /**
     * Builds a bottom bar 50% wide starting at 25% of the width, with an inner fill whose starting
     * width is the placeholder that show replaces. The bar is appended to the element with id
     * 'body' once that exists, retrying every 1000 ms after a first try 200 ms after injection;
     * instartProgressbarSet also reports each update through
     * lepton.clientEvents.updateInProgress(true).
     */
    private static String showJS = "var instartProgress;\r\n" +
            "function instartProgressbar()\r\n" +
            "{\r\n" +
            "var instartProgressbarDiv = document.createElement('div');\r\n" +
            "instartProgressbarDiv.style.position = 'absolute';\r\n" +
            "instartProgressbarDiv.style.left = '25%';\r\n" +
            "instartProgressbarDiv.style.top = '99%';\r\n" +
            "instartProgressbarDiv.style.width = '50%';\r\n" +
            "instartProgressbarDiv.style.height = '1%';\r\n" +
            "instartProgressbarDiv.style.zIndex = '10000';\r\n" +
            "instartProgressbarDiv.style.opacity = '1.0';\r\n" +
            "instartProgressbarDiv.style.border = 'thin solid black';\r\n" +
            "instartProgressbarDiv.style.background = 'white';\r\n" +
            "instartProgressbarDiv.style.pointerEvents = 'none';\r\n" +
            "instartProgressbarDiv.style.visibility = 'visible';\r\n" +
            "instartProgressbarDiv.id = 'instartProgressbarDiv';\r\n" +
            "instartProgress = document.createElement('div');\r\n" +
            "instartProgress.style.position = 'absolute';\r\n" +
            "instartProgress.style.left = '0';\r\n" +
            "instartProgress.style.top = '0%';\r\n" +
            "instartProgress.style.width = 'XXX';\r\n" +
            "instartProgress.style.height = '100%';\r\n" +
            "instartProgress.style.opacity = '1.0';\r\n" +
            "instartProgress.style.background = '#404040';\r\n" +
            "instartProgress.style.pointerEvents = 'none';\r\n" +
            "instartProgress.style.visibility = 'visible';\r\n" +
            "instartProgress.id = 'instartProgress';\r\n" +
            "instartProgressbarDiv.appendChild(instartProgress);\r\n" +
            "if ( document.getElementById('body') )\r\n" +
            "document.getElementById('body').appendChild(instartProgressbarDiv);\r\n" +
            "else\r\n" +
            "setTimeout( instartProgressbar, 1000 );\r\n" +
            "}\r\n" +
            "function instartProgressbarSet(percent)\r\n" +
            "{\r\n" +
            "instartProgress.style.width = percent;\r\n" +
            "lepton.clientEvents.updateInProgress(true);\r\n" +
            "}\r\n" +
            "setTimeout( instartProgressbar, 200 );\r\n";

    /**
     * The outer div is created at injection time but only styled and attached 1000 ms later, and
     * the build returns early if hideLoading has already set loadingProgressHidden.
     * loadingProgressbarSet does nothing until the fill exists, so percentages sent before the
     * delayed build are dropped.
     */
    private static String showLoadingJS =
            "var loadingProgress;\r\n" +
            "var loadingProgressHidden = false;\r\n" +
            "var loadingProgressbarDiv = document.createElement('div');\r\n" +
            "function loadingProgressbar()\r\n" +
            "{\r\n" +
            "if ( loadingProgressHidden ) return;\r\n" +
            "loadingProgressbarDiv.style.position = 'absolute';\r\n" +
            "loadingProgressbarDiv.style.left = '45%';\r\n" +
            "loadingProgressbarDiv.style.top = '50%';\r\n" +
            "loadingProgressbarDiv.style.width = '10%';\r\n" +
            "loadingProgressbarDiv.style.height = '1%';\r\n" +
            "loadingProgressbarDiv.style.zIndex = '10000';\r\n" +
            "loadingProgressbarDiv.style.opacity = '1.0';\r\n" +
            "loadingProgressbarDiv.style.border = 'thin solid black';\r\n" +
            "loadingProgressbarDiv.style.background = 'white';\r\n" +
            "loadingProgressbarDiv.style.pointerEvents = 'none';\r\n" +
            "loadingProgressbarDiv.style.visibility = 'visible';\r\n" +
            "loadingProgressbarDiv.id = 'loadingProgressbarDiv';\r\n" +

            "loadingProgress = document.createElement('div');\r\n" +
            "loadingProgress.style.position = 'absolute';\r\n" +
            "loadingProgress.style.left = '0';\r\n" +
            "loadingProgress.style.top = '0%';\r\n" +
            "loadingProgress.style.width = '0%';\r\n" +
            "loadingProgress.style.height = '100%';\r\n" +
            "loadingProgress.style.zIndex = '10000';\r\n" +
            "loadingProgress.style.opacity = '1.0';\r\n" +
            "loadingProgress.style.background = '#404040';\r\n" +
            "loadingProgress.style.pointerEvents = 'none';\r\n" +
            "loadingProgress.style.visibility = 'visible';\r\n" +
            "loadingProgress.id = 'loadingProgress';\r\n" +

            "loadingProgressbarDiv.appendChild(loadingProgress);\r\n" +
            "document.getElementById('body').appendChild(loadingProgressbarDiv);\r\n" +
            "}\r\n" +
            "function loadingProgressbarSet(percent)\r\n" +
            "{\r\n" +
            "if ( typeof loadingProgress != 'undefined' ) loadingProgress.style.width = percent;\r\n" +
            "}\r\n" +
            "setTimeout( loadingProgressbar, 1000 );\r\n";

    /**
     * Loading fill from 0 to 100, accumulated by setLoading(current, Total) and reset by
     * showLoading.
     */
    private static float currentPercent;

    public static void show()
    {
        // The cast truncates, so an instartPercent of 37.8 starts the fill at '37%'.
        UI.execute( showJS.replace("XXX", (int)ContentManagerQS.instartPercent +"%") );
    }
    public static void hide()
    {
        UI.execute( "document.getElementById('body').removeChild(instartProgressbarDiv);" );
    }

    public static void set(float percent)
    {
        // Java formats the float with a decimal point, so 50 is sent as '50.0%'.
        UI.execute( "instartProgressbarSet('"+ percent +"%')" );
    }

    public static void showLoading()
    {
        if ( !Lepton.LOADING_PROGRESSBAR ) return;
        currentPercent = 0;
        UI.execute( showLoadingJS );
    }
    public static void hideLoading()
    {
        if ( !Lepton.LOADING_PROGRESSBAR ) return;
        // The flag comes first: before the delayed build the bar is no child yet, and removeChild throws
        Log.d( TAG, "loadingProgressHidden = true; loadingProgressbarDiv.style.visibility = 'hidden'; document.getElementById('body').removeChild(loadingProgressbarDiv);" );
        UI.execute( "loadingProgressHidden = true; loadingProgressbarDiv.style.visibility = 'hidden'; document.getElementById('body').removeChild(loadingProgressbarDiv);" );
    }

    public static void setLoading(float percent)
    {
        if ( !Lepton.LOADING_PROGRESSBAR ) return;
        String cmd = "loadingProgressbarSet('"+ percent +"%')";
        Log.d( TAG, cmd );
        UI.execute( cmd );
        // Reaching 100 or more hides and detaches the loading bar.
        if ( percent >= 100 ) hideLoading();
    }

    public static void setLoading(float current, float Total)
    {
        if ( !Lepton.LOADING_PROGRESSBAR ) return;
        // Splits what remains up to 100 evenly across the items still left, counting current from
        // 1. With Total 4: current 1 adds 100/4 = 25, current 2 adds 75/3 = 25, current 3 adds
        // 50/2 = 25, and current 4 adds 25/1 = 25, reaching 100, which hides the bar. If a step is
        // skipped, the bar still ends at 100 when current reaches Total.
        float increment = (100- currentPercent) / (Total - (current - 1));
        currentPercent += increment;
        String cmd = "loadingProgressbarSet('"+ currentPercent +"%')";
        Log.d( TAG, cmd );
        UI.execute( cmd );
        if ( currentPercent >= 100 ) hideLoading();
    }
}
