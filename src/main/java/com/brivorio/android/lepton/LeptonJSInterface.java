/*
 * Takes command lines from the page, splits them on runs of spaces and runs each through one
 * switch that passes the operands to the matching handler. Commands in DIRECT run at once on the
 * calling thread. Every other command is wrapped in a Runnable and handed to
 * LeptonRenderer.queueGLWork, which runs them in queue order. Helpers reshape operands before a
 * handler sees them: pad fills absent ones, flatten spreads comma lists, rest keeps the text after
 * the command word, and splineArgs reorders create3DSpline. An exception from parsing or from a
 * handler is caught and reported through UI.printError, so it never reaches the page.
 */
package com.brivorio.android.lepton;

import android.util.Log;
import android.webkit.JavascriptInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;

//
// The page's bridge: UI.thisJSInterface. A command line is the command word and its operands,
// separated by spaces; an array operand is one operand with its items separated by commas, as
// JavaScript's String(array) writes it. A missing operand counts as "undefined".
//
public class LeptonJSInterface
{
    private static String TAG = "Lepton";

    // Commands that queue their own GL work or do not touch the scene: run on the calling thread
    private static final HashSet<String> DIRECT = new HashSet<String>(Arrays.asList(
            "applyShader", "revertShader", "setUniform", "downloadAPI", "liveCheck", "liveRestore", "liveDelete",
            "livePriority", "liveSegmentsPause", "liveSegmentsResume", "checkForIncrementalUpdate", "initiateUpdate",
            "load3DModel", "unload3DModel", "screenshot", "scanQR", "handleBackButtonInUI"));

    /**
     * Only methods with this annotation can be called from the page's JavaScript, so the page
     * always comes in through this one-argument form, and fromPage is true.
     */
    @JavascriptInterface
    public void exec(String command)
    {
        exec(command, true);
    }

    public void exec(String command, boolean fromPage)
    {
        // Trimming first makes args[0] the command word: "  setAlpha  door 0.5 " gives setAlpha,
        // door, 0.5. An empty command gives the single operand "", which is queued and then
        // reported as an unknown command. Only spaces split operands; tabs do not.
        final String line = command.trim();
        final String[] args = line.split(" +");
        Log.d(TAG, "exec " + line);
        if (DIRECT.contains(args[0]))
        {
            call(args, line);
        }
        else
        {
            // args and line are final so that the Runnable can capture them for the later run.
            LeptonRenderer.queueGLWork(new Runnable()
            {
                @Override
                public void run()
                {
                    call(args, line);
                }
            });
        }
    }

    private static void call(String[] args, String line)
    {
        // A required operand that is absent throws ArrayIndexOutOfBoundsException, and a
        // non-numeric one throws NumberFormatException; the catch below reports both with the
        // whole line.
        try
        {
            switch (args[0])
            {
            case "load3DModel":
                LeptonRenderer.load3DModel(args[1]);
                break;
            case "unload3DModel":
                LeptonRenderer.unload3DModel();
                break;
            // objects
            case "setPosition":
                LeptonObject.setPosition(args[1], f(args[2]), f(args[3]), f(args[4]));
                break;
            case "setOrientation":
                LeptonObject.setOrientation(args[1], f(args[2]), f(args[3]), f(args[4]));
                break;
            case "setAlpha":
                LeptonObject.setAlpha(args[1], f(args[2]));
                break;
            case "setScale":
                LeptonObject.setScale(args[1], f(args[2]), f(args[3]), f(args[4]));
                break;
            case "hotspot":
                addHotspot(args[1], args[2], f(args[3]), f(args[4]), f(args[5]));
                break;
            case "copyObject":
                LeptonObject.copyObject(args[1], args[2]);
                break;
            case "boxObject":
                // The twelve operands after the word are read in place. The int operands go
                // through parseInt, so "2.0" there fails and is reported.
                LeptonObject.boxObject(args[1], Integer.parseInt(args[2]), Integer.parseInt(args[3]), f(args[4]), f(args[5]),
                        f(args[6]), f(args[7]), f(args[8]), f(args[9]), args[10], args[11], Integer.parseInt(args[12]));
                break;
            case "boxObjectTex":
                LeptonObject.boxObjectTex(args);
                break;
            case "boxObjectMirror":
                LeptonMirror.boxObjectMirror(args);
                break;
            case "moveObjectToParent":
                LeptonObject.moveObjectToParent(args);
                break;
            case "setObjectMesh":
                // flatten keeps the command word as element 0: "setObjectMesh obj 1,2,3 x" becomes
                // setObjectMesh, obj, 1, 2, 3, x.
                LeptonObject.setObjectMesh(flatten(args));
                break;
            // materials
            case "setMaterialProp":
                // pad guarantees indices 0 to 8: "setMaterialProp m a" grows to 9 entries, the
                // last six "undefined". Longer lines pass through unchanged.
                LeptonMaterial.setMaterialProp(pad(args, 9));
                break;
            case "setMaterialBackface":
                LeptonMaterial.setMaterialBackface(args);
                break;
            case "setMaterialGreenScreen":
                LeptonMaterial.setMaterialGreenScreen(pad(args, 7));
                break;
            case "cloneMaterial":
                LeptonMaterial.cloneMaterial(args);
                break;
            case "replaceMaterial":
                LeptonMaterial.replaceMaterial(args);
                break;
            // COLLADA transforms
            case "setColladaTranslate":
                LeptonObject.setColladaTranslate(pad(args, 8));
                break;
            case "incrColladaTranslate":
                LeptonObject.incrColladaTranslate(pad(args, 8));
                break;
            case "setColladaScale":
                LeptonObject.setColladaScale(pad(args, 8));
                break;
            case "multColladaScale":
                LeptonObject.multColladaScale(pad(args, 8));
                break;
            case "setColladaRotate":
                LeptonObject.setColladaRotate(pad(args, 8));
                break;
            case "incrColladaRotate":
                LeptonObject.incrColladaRotate(pad(args, 8));
                break;
            case "getColladaTranslate":
                LeptonObject.getColladaTranslate(args[1], args[2]);
                break;
            case "getColladaRotate":
                LeptonObject.getColladaRotate(args[1], args[2]);
                break;
            case "getColladaScale":
                LeptonObject.getColladaScale(args[1], args[2]);
                break;
            case "resetColladaTransforms":
                LeptonObject.resetColladaTransforms(args[1]);
                break;
            case "pauseColladaAnimations":
                LeptonObject.pauseColladaAnimations(args[1]);
                break;
            case "resumeColladaAnimations":
                LeptonObject.resumeColladaAnimations(args[1]);
                break;
            case "setViewBox":
                ViewBox.setViewBox(pad(args, 6));
                break;
            // scripts
            case "addScriptFromUI":
                // rest passes the script text as a single string, so spaces inside it survive the
                // split.
                LeptonScript.addScriptFromUI(rest(line));
                break;
            case "playScript":
                // Only the exact text "true" counts as true; an absent operand ("undefined") or
                // any other text counts as false.
                LeptonScript.playScript(args[1], opt(args, 2).equals("true"), opt(args, 3).equals("true"));
                break;
            case "interruptScript":
                LeptonScript.interruptScript(opt(args, 1));
                break;
            case "pauseScript":
                LeptonScript.pauseScript(opt(args, 1).equals("true"));
                break;
            case "continueScript":
                LeptonScript.continueScript(opt(args, 1).equals("true"));
                break;
            case "jumpToTime":
                LeptonScript.jumpToTime(args[1], opt(args, 2), opt(args, 3), opt(args, 4), opt(args, 5));
                break;
            case "playInstantly":
                LeptonScript.playInstantly(args[1]);
                break;
            // splines
            case "create3DSpline":
                Spline3D.create3DSpline(splineArgs(args));
                break;
            case "add3DSpline":
                Spline3D.add3DSpline(flatten(args));
                break;
            case "add3DSplineBunch":
                Spline3D.add3DSplineBunch(flatten(args));
                break;
            case "set3DSplineUVOffset":
                Spline3D.set3DSplineUVOffset(args);
                break;
            case "set3DSplineDepth":
                Spline3D.set3DSplineDepth(args[1], opt(args, 2), opt(args, 3));
                break;
            // lights and effects
            case "setPointLights":
                PointLights.setPointLights(args[1], args[2], opt(args, 3));
                break;
            case "addPointLight":
                PointLights.addPointLight(args[1], args[2], args[3], args[4]);
                break;
            case "setPointLitObjects":
                PointLights.setPointLitObjects(args[1], opt(args, 2));
                break;
            case "applyShader":
            case "revertShader":
                ShaderPostProc.addCommand(args);
                break;
            case "setUniform":
                // The handler gets the command word plus everything after it as one operand, so a
                // value containing spaces reaches it intact.
                ShaderPostProc.addCommand(new String[] {args[0], rest(line)});
                break;
            case "createDigger":
                Digger.createDigger(args[1], args[2], args[3], args[4]);
                break;
            case "setDigger":
                Digger.setDigger(args[1], opt(args, 2));
                break;
            case "pauseDigger":
                Digger.pauseDigger(args[1], opt(args, 2));
                break;
            case "resetDigger":
                Digger.resetDigger(args[1]);
                break;
            case "createVRImage":
                LeptonVRImage.createVRImage(pad(args, 19));
                break;
            case "deleteVRImage":
                LeptonVRImage.deleteVRImage(args);
                break;
            case "setVRImagePosition":
                LeptonVRImage.setVRImagePosition(pad(args, 7));
                break;
            case "createVRImageCM":
                Cubemap.createVRImageCM(pad(args, 6));
                break;
            // video
            case "playVideoTexture":
                VideoTexture.playVideoTexture(args[1], args[2], opt(args, 3).equals("true"), false);
                break;
            case "pauseVideoTexture":
                VideoTexture.pauseVideoTexture(args[1], opt(args, 2));
                break;
            case "setVideoVolume":
                VideoTexture.setVideoVolume(args[1], args[2]);
                break;
            // content
            case "downloadAPI":
                ContentManagerQS.downloadAPI(pad(args, 4));
                break;
            case "liveCheck":
                ContentManagerQS.thisContentManager.liveCheck();
                break;
            case "liveRestore":
                LiveSegments.liveRestore(args[1]);
                break;
            case "liveDelete":
                LiveSegments.liveDelete(args[1]);
                break;
            case "livePriority":
                ContentManagerQS.thisContentManager.livePriority(args[1]);
                break;
            case "liveSegmentsPause":
                ContentManagerQS.liveSegmentsPause();
                break;
            case "liveSegmentsResume":
                ContentManagerQS.liveSegmentsResume();
                break;
            case "checkForIncrementalUpdate":
                ContentManagerQS.thisContentManager.checkForIncrementalUpdate();
                break;
            case "initiateUpdate":
                ContentManagerQS.initiateUpdate();
                break;
            // devices
            case "screenshot":
                // "screenshot" with no operand reads "0"; "screenshot 2" parses 2. A literal
                // "undefined" also gives 0, because opt returns it unchanged.
                LeptonRenderer.screenshot(Integer.parseInt(opt(args, 1).equals("undefined") ? "0" : args[1]));
                break;
            case "scanQR":
                QRCode.scan();
                break;
            // page
            case "handleBackButtonInUI":
                // Any operand other than "true" clears the flag; with no operand, args[1] throws
                // and the command is reported as invalid.
                Lepton.handleBackButtonInUI = args[1].equals("true");
                break;
            default:
                // Unknown words are reported rather than ignored, on whichever thread ran them.
                UI.printError("Unknown command: " + line);
            }
        }
        catch (Exception e)
        {
            UI.printError("Invalid command " + line + ": " + e);
        }
    }

    // The page's hotspot id on the object at x y z of the object: tracked on the screen every frame
    // (trackedHotspots event) and looked for by the hotspot pass (visibleHotspots event)
    private static void addHotspot(String id, String objID, float x, float y, float z)
    {
        // The object must exist when the command runs; otherwise nothing is recorded. Queued
        // commands therefore see objects made by earlier queued commands.
        LeptonObject obj = Lepton.MODEL.objects.get(objID);
        if (obj == null)
        {
            UI.printError("Invalid objectID " + objID + " of hotspot " + id);
            return;
        }
        LeptonHotspot hotspot = new LeptonHotspot();
        hotspot.hotspotID = id;
        hotspot.objectID = objID;
        hotspot.x = x;
        hotspot.y = y;
        hotspot.z = z;
        // The hotspot goes into both the global list and the object's own list. Nothing checks for
        // duplicates, so the same id given twice makes two entries.
        Lepton.hotspots.add(hotspot);
        // The object's list is made on its first hotspot.
        if (obj.trackedHotspots == null)
        {
            obj.trackedHotspots = new Vector<LeptonHotspot>();
        }
        obj.trackedHotspots.add(hotspot);
    }

    private static float f(String s)
    {
        // Float.parseFloat accepts forms such as "1e3" and "NaN" but throws on "undefined", which
        // call reports.
        return Float.parseFloat(s);
    }

    // The operand at i, "undefined" when the page left it out
    private static String opt(String[] args, int i)
    {
        return i < args.length ? args[i] : "undefined";
    }

    private static String[] pad(String[] args, int length)
    {
        // Arrays.copyOf extends with nulls, which the loop replaces, so every added slot holds
        // "undefined" and never null.
        String[] padded = Arrays.copyOf(args, Math.max(length, args.length));
        for (int i = args.length; i < padded.length; i++)
        {
            padded[i] = "undefined";
        }
        return padded;
    }

    // The line after its command word
    private static String rest(String line)
    {
        int space = line.indexOf(' ');
        // The line is already trimmed, so "addScriptFromUI  a b" gives "a b"; a line with no space
        // gives "".
        return space == -1 ? "" : line.substring(space + 1).trim();
    }

    // Array operands spread into single operands
    private static String[] flatten(String[] args)
    {
        ArrayList<String> list = new ArrayList<String>();
        for (String a : args)
        {
            // Splitting drops trailing empty items but keeps inner ones: "a,,b" gives a, "", b;
            // "a," gives a. An operand without commas stays as it is.
            list.addAll(Arrays.asList(a.split(",")));
        }
        return list.toArray(new String[0]);
    }

    // The page's create3DSpline(name, image, gap, widthU, repeatV, phi, coords, nSplinePoints, alpha, dual)
    // in the order the handler reads: ..., phi, nSplinePoints, dual, coords..., "alphafunc", alpha...
    private static String[] splineArgs(String[] args)
    {
        // Example: "create3DSpline s img 1 2 3 45 0,0,1,1 2 1,0.5" becomes create3DSpline s img 1
        // 2 3 45, then 2, then "undefined" for the absent dual, then 0 0 1 1, "alphafunc", 1 0.5.
        // A line with fewer than nine operands throws here and is reported. An absent alpha leaves
        // a single "undefined" after "alphafunc".
        ArrayList<String> list = new ArrayList<String>(Arrays.asList(args).subList(0, 7));
        list.add(args[8]);
        list.add(opt(args, 10));
        list.addAll(Arrays.asList(args[7].split(",")));
        list.add("alphafunc");
        list.addAll(Arrays.asList(opt(args, 9).split(",")));
        return list.toArray(new String[0]);
    }
}
