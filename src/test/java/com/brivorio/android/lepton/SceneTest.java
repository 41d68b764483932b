/*
 * Tests the scene graph built through the same start, transform and end calls the model loader
 * makes, each test on a small model of its own. Engine state lives in static fields, so setUp
 * rebuilds the model, registries, camera and modelview before each test, and buildScene hangs one
 * object, car, under a root scene that becomes Lepton.SCENE. Scripts are driven by step, while
 * COLLADA animations are driven by setting LeptonRenderer.FRAME_START_TIME before
 * calculateAllTransforms. Results are read from object fields and from column-major matrices,
 * whose indices 12 to 14 hold the translation.
 */
package com.brivorio.android.lepton;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.opengl.Matrix;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.helpers.AttributesImpl;

// The scene is built through the calls the model loader makes; the model is the small one of each test.
@RunWith(RobolectricTestRunner.class)
public class SceneTest
{
    /**
     * Builds SAX attributes from alternating names and values, with an empty namespace, the same
     * local and qualified name and type CDATA; an odd number of arguments throws on the missing
     * last value.
     */
    private static AttributesImpl attrs(String... nameValue)
    {
        AttributesImpl a = new AttributesImpl();
        for (int i = 0; i < nameValue.length; i += 2)
            a.addAttribute("", nameValue[i], nameValue[i], "CDATA", nameValue[i + 1]);
        return a;
    }

    private LeptonObject object;

    /**
     * Every registry and global reset here is static, so without this one test's objects, scripts,
     * camera or triangle count would carry into the next.
     */
    @Before
    public void setUp()
    {
        Lepton.MODEL = new LeptonModel();
        LeptonObject.init();
        LeptonMaterial.init();
        LeptonScript.resetScripts();
        LeptonView.CAMERA = new LeptonView();
        Matrix.setIdentityM(Lepton.MODELVIEW_MATRIX, 0);
        Lepton.TRI_COUNT = 0;
    }

    // scene > object, with the model's COLLADA transforms of the object
    private void buildScene(String... transforms)
    {
        // The calls nest as the loader's elements do: the second startObject makes car a child of
        // scene, and each endObject closes the innermost open object.
        LeptonObject.startObject(attrs("id", "scene"));
        object = LeptonObject.startObject(attrs("id", "car"));
        // Transforms come in triples of kind, sid and value; a rotate carries its value as angle
        // and any other kind as xyz, so rotate, rotationY, 0 1 0 30 becomes a rotate with angle 0
        // 1 0 30.
        for (int i = 0; i < transforms.length; i += 3)
            LeptonObject.addTransform(transforms[i], attrs("sid", transforms[i + 1], transforms[i].equals("rotate") ? "angle" : "xyz", transforms[i + 2]));
        LeptonObject.endObject();
        LeptonObject.endObject();
        LeptonObject.freeStack();
        Lepton.SCENE = Lepton.MODEL.objects.get("scene");
        // The children arrays are made once all parenting is done; the reparenting test reads
        // Lepton.SCENE.children directly.
        Lepton.SCENE.createChildrenArrays();
    }

    /**
     * Sets the current time seconds past LAST_TIME and runs the scripts once; the tests count on
     * the step that starts a script placing it at t = 0 and each later step adding seconds.
     */
    private static void step(double seconds)
    {
        Lepton.CURRENT_TIME = Lepton.LAST_TIME + seconds;
        LeptonScript.performScript();
    }

    @Test
    public void scriptWithWaypointsMovesTheObjectAndTheCameraAlongItsSequence()
    {
        buildScene();
        LeptonSequence.addSequence(attrs("id", "drive away", "target", "car"));
        LeptonSequence.addWaypoint(attrs("id", "parked", "wp", "0", "mask", "5", "x", "0", "z", "0", "theta", "0"));
        LeptonSequence.addWaypoint(attrs("id", "gone", "wp", "1", "mask", "5", "x", "10", "z", "4", "theta", "90"));
        LeptonSequence.endSequence();
        for (LeptonView v : new LeptonView[] {new LeptonView(attrs("id", "front", "dist", "10")),
                new LeptonView(attrs("id", "side", "x", "10", "z", "4", "theta", "90", "phi", "20", "dist", "6"))})
            Lepton.MODEL.views.put(v.viewID, v);
        LeptonScript.addScript(attrs("id", "drive"));
        LeptonScript.addAt(attrs("t", "0", "next", "1", "sequence", "drive away", "wp", "0", "view", "front"));
        LeptonScript.addAt(attrs("t", "2", "sequence", "drive away", "wp", "1", "view", "side"));
        LeptonScript.endScript();

        assertTrue(LeptonScript.playScript("drive", false, false));
        for (int i = 0; i < 5; i++)
            step(0.25);   // the first step starts the script at t = 0, so this reaches t = 1
        // At t = 1, half of the 2 seconds, each value is the midpoint: x 0 to 10 gives 5, the
        // camera's dist 10 to 6 gives 8 and its theta 0 to 90 gives 45, while the object's z and
        // theta come out negated, 4 giving -2 and 90 giving -45.
        assertEquals(5, object.x, 1e-4);
        assertEquals(-2, object.z, 1e-4);
        assertEquals(-45, object.theta, 1e-4);
        assertEquals(5, LeptonView.CAMERA.x, 1e-4);
        assertEquals(45, LeptonView.CAMERA.theta, 1e-4);
        assertEquals(8, LeptonView.CAMERA.dist, 1e-4);

        // At most five more steps, stopping when the script ends; the end values are checked with
        // no tolerance, so the last step lands exactly on waypoint 1 and view side.
        for (int i = 0; i < 5 && LeptonScript.isRunning(); i++)
            step(0.25);
        assertFalse(LeptonScript.isRunning());
        assertEquals(10, object.x, 0);
        assertEquals(-4, object.z, 0);
        assertEquals(-4, LeptonView.CAMERA.z, 0);
        assertEquals(20, LeptonView.CAMERA.phi, 0);
        // With the modelview at identity, the world translation equals the object's final x and z.
        Lepton.SCENE.calculateAllTransforms(false, false);
        assertEquals(10, object.worldTransform[12], 1e-4);
        assertEquals(-4, object.worldTransform[14], 1e-4);
    }

    @Test
    public void colladaTranslateAndRotateCommandsEndAtTheirTargets()
    {
        Lepton.MODEL.COLLADA = true;
        buildScene("translate", "location", "2 0 0", "rotate", "rotationY", "0 1 0 30");
        double start = Lepton.getTime();
        // Raises x by 8 over 2 seconds with ease-in, from 2 to 10; the rotate call takes theta
        // from 30 to 90 and psi from 0 to 30 over 2 seconds.
        LeptonObject.incrColladaTranslate(new String[] {"incrColladaTranslate", "car", "8", "undefined", "undefined", "2", "ease-in", "undefined"});
        LeptonObject.incrColladaRotate(new String[] {"incrColladaRotate", "car", "60", "undefined", "30", "2", "undefined", "undefined"});

        // The animations read the frame start time, so 1 second after start is half their
        // duration.
        LeptonRenderer.FRAME_START_TIME = start + 1;
        Lepton.SCENE.calculateAllTransforms(false, false);
        float x = object.transforms.get(0).vector[0];
        assertTrue("eased in: behind the linear 6 at half time, " + x, x > 2 && x < 5);
        float theta = object.transforms.get(2).vector[3];
        assertTrue("theta on its way from 30 to 90, " + theta, theta > 40 && theta < 80);
        assertTrue(object.dirty);

        // At 3 seconds both animations are past their end; dirty is expected clear only after a
        // second pass over the unchanged object.
        LeptonRenderer.FRAME_START_TIME = start + 3;
        Lepton.SCENE.calculateAllTransforms(false, false);
        Lepton.SCENE.calculateAllTransforms(false, false);
        assertFalse(object.dirty);
        // translate, then Z (psi), Y (theta) and X (phi): local = T(10,0,0) Rz(30) Ry(90)
        float[] m = object.localTransform;
        // Rz(30) Ry(90) column by column: Rz(30) applied to (0, 0, -1) gives m[0] 0 and m[2] -1,
        // and applied to (0, 1, 0) gives m[4] -sin 30 = -0.5 and m[5] cos 30.
        assertEquals(10, m[12], 1e-4);
        assertEquals(0, m[0], 1e-4);
        assertEquals(-1, m[2], 1e-4);
        assertEquals(-0.5, m[4], 1e-4);
        assertEquals(Math.sqrt(3) / 2, m[5], 1e-4);
    }

    @Test
    public void boxOutsideTheViewIsCulledAndOneInsideIsNot()
    {
        buildScene();
        // A 45 degree field of view from 10 units back reaches about 4.14 to each side at that
        // depth (10 tan 22.5 degrees).
        Matrix.perspectiveM(Lepton.PROJECTION_MATRIX, 0, 45, 1, 1, 100);
        Matrix.translateM(Lepton.MODELVIEW_MATRIX, 0, 0, 0, -10);
        LeptonObject.boxObject("inside", 2, 2, 1, 0, 0, 0, 0, 0, "", "sans-serif", 12);
        LeptonObject.boxObject("far", 2, 2, 0, 1, 0, 0, 0, 0, "", "sans-serif", 12);
        // the same two triangles 50 units to the right, as a mesh whose box grows from empty
        StringBuilder mesh = new StringBuilder("setObjectMesh far false 0 1 0");
        // Two triangles as x, z pairs spanning x 50 to 52 and z 0 to 2; each vertex is written as
        // x, 0, z and two zeros.
        float[] quad = {50, 0, 52, 0, 50, 2, 52, 0, 52, 2, 50, 2};
        for (int i = 0; i < quad.length; i += 2)
            mesh.append(" ").append(quad[i]).append(" 0 ").append(quad[i + 1]).append(" 0 0");
        LeptonObject.setObjectMesh(mesh.toString().split(" "));

        Lepton.SCENE.calculateAllTransforms(false, true);
        Lepton.SCENE.renderScene();
        // Only inside's two triangles are drawn; far's mesh starts at x 50, well past the 4.14
        // edge, so it is culled.
        assertEquals(2, Lepton.TRI_COUNT);

        // At -51 far's mesh spans x -1 to 1, in view; TRI_COUNT adds up across renders, so it is
        // zeroed before recounting.
        Lepton.MODEL.objects.get("far").setPosition(-51, 0, 0);
        Lepton.SCENE.calculateAllTransforms(false, true);
        Lepton.TRI_COUNT = 0;
        Lepton.SCENE.renderScene();
        assertEquals(4, Lepton.TRI_COUNT);
    }

    @Test
    public void scriptStartedByAnotherRunsAtItsOwnPace()
    {
        buildScene();
        LeptonSequence.addSequence(attrs("id", "slide", "target", "car"));
        LeptonSequence.addWaypoint(attrs("wp", "0", "mask", "1", "x", "0"));
        LeptonSequence.addWaypoint(attrs("wp", "1", "mask", "1", "x", "10"));
        LeptonSequence.endSequence();
        LeptonScript.addScriptFromUI("{\"id\": \"slide\", \"length\": 2, \"at\": [{\"t\": 0, \"sequence\": \"slide\", \"wp\": 0, \"next\": 1},"
                + " {\"t\": 2, \"sequence\": \"slide\", \"wp\": 1}]}");
        LeptonScript.addScriptFromUI("{\"id\": \"show\", \"at\": [{\"t\": 0, \"script\": \"slide\"}]}");

        assertTrue(LeptonScript.playScript("show", false, false));
        for (int i = 0; i < 5; i++)
            step(0.25);   // show starts slide in the first step, slide starts at t = 0 in the second
        // Show starts slide in step 1, slide begins at t = 0 in step 2, and steps 3 to 5 run it
        // 0.75 seconds at 5 units a second: 3.75.
        assertEquals(3.75, object.x, 1e-4);
    }

    @Test
    public void boxTakesALargerMeshWithTextureCoordinatesFromItsTiling()
    {
        buildScene();
        LeptonObject.allocateVBO();   // the model's buffer, as the model load makes it
        Matrix.perspectiveM(Lepton.PROJECTION_MATRIX, 0, 45, 1, 1, 100);
        Matrix.translateM(Lepton.MODELVIEW_MATRIX, 0, 0, 0, -10);
        LeptonObject.boxObjectTex("boxObjectTex tile tiles 2 2 #808080 0 0 1 1 true".split(" "));
        LeptonObject tile = Lepton.MODEL.objects.get("tile");
        Lepton.SCENE.calculateAllTransforms(false, true);
        Lepton.SCENE.renderScene();
        // The box's buffer index, compared once the larger mesh has replaced it.
        int boxBuffer = tile.vboIndex;
        // four triangles from x = 0 to 2, with the one normal of them all
        LeptonObject.setObjectMesh(("setObjectMesh tile true 0 1 0 0 0 0 1 0 0 0 0 1 1 0 0 1 0 1 0 0 1"
                + " 1 0 0 2 0 0 1 0 1 2 0 0 2 0 1 1 0 1").split(" "));
        assertEquals(0.5, tile.VERTEX_BUFFER[8 + 3], 0);   // u of x = 1 on a 2 wide tile of u 0 to 1

        Lepton.TRI_COUNT = 0;
        Lepton.SCENE.calculateAllTransforms(false, true);
        Lepton.SCENE.renderScene();
        assertEquals(4, Lepton.TRI_COUNT);
        assertNotEquals("the box's buffer holds two triangles", boxBuffer, tile.vboIndex);
        assertEquals(2, tile.bb[7][0], 0);
    }

    @Test
    public void mirrorTakesItsColourAndAlpha()
    {
        buildScene();
        // The colour #FF000080 gives red 0xFF, so colorR 1, and alpha 0x80, so 128/255.
        LeptonObject glass = LeptonObject.boxObjectMirror("boxObjectMirror glass null 2 1 #FF000080 0 undefined".split(" "));
        assertEquals(1, glass.colorR, 0);
        assertEquals(128 / 255f, glass.colorA, 0);
    }

    @Test
    public void copyOfAGroupKeepsItsScaleAndItsChildsMatrix()
    {
        Lepton.MODEL.COLLADA = true;
        LeptonObject.startObject(attrs("id", "scene"));
        LeptonObject.startObject(attrs("id", "group", "scaleX", "2", "scaleY", "2", "scaleZ", "2"));
        object = LeptonObject.startObject(attrs("id", "car"));
        LeptonObject.addTransform("transform", attrs("sid", "place", "matrix", "1 0 0 3 0 1 0 0 0 0 1 0 0 0 0 1"));
        for (int i = 0; i < 3; i++)
            LeptonObject.endObject();
        LeptonObject.freeStack();
        Lepton.SCENE = Lepton.MODEL.objects.get("scene");
        Lepton.SCENE.createChildrenArrays();

        LeptonObject.copyObject("group", "group copy");
        Lepton.SCENE.calculateAllTransforms(false, false);
        // World x is the group's scale times the child's translation of 3: 2 × 3 = 6; the clone
        // must match the original exactly.
        assertEquals(6, object.worldTransform[12], 0);
        assertArrayEquals(object.worldTransform, Lepton.MODEL.objects.get("car_Clone_0").worldTransform, 0);
    }

    @Test
    public void objectMovedToAnotherParentIsPlacedByItAndCanMoveBack()
    {
        buildScene();
        LeptonObject.boxObject("shelf", 2, 2, 1, 1, 1, 0, 0, 0, "", "sans-serif", 12);
        Lepton.MODEL.objects.get("shelf").setPosition(5, 0, 0);
        Lepton.SCENE.calculateAllTransforms(false, false);

        LeptonObject.moveObjectToParent(new String[] {"moveObjectToParent", "car", "shelf"});
        Lepton.SCENE.calculateAllTransforms(false, false);
        // Under shelf, car's model transform takes shelf's x of 5, since car sits at its parent's
        // origin.
        assertEquals(5, object.modelTransform[12], 0);
        LeptonObject.moveObjectToParent(new String[] {"moveObjectToParent", "car", "scene"});
        assertSame(Lepton.SCENE, object.parent);
        assertTrue(Arrays.asList(Lepton.SCENE.children).contains(object));
    }

    @Test
    public void pausedSplineOffsetStaysWhereItWasAndResumesToItsEnd()
    {
        buildScene();
        Spline3D.create3DSpline("create3DSpline trail floor.png 1 1 true 90 20 false 0 0 0 1 1 0 0 1 2 1 0 1 alphafunc undefined".split(" "));
        Spline3D spline = Lepton.MODEL.objects.get("trail").spline3D;
        Spline3D.set3DSplineUVOffset("set3DSplineUVOffset trail 0 300 100".split(" "));
        // The offset runs 0 to 300 over 100 time units, 3 per unit; moving the start back 50 puts
        // it half way, at 150, and the pause keeps that.
        spline.startAnimationTime -= 50;   // half way
        spline.renderSpline3D(true);
        Spline3D.set3DSplineUVOffset("set3DSplineUVOffset trail false".split(" "));
        assertEquals(150, spline.dv, 1);   // 3 a second from the frame to the pause

        Spline3D.set3DSplineUVOffset("set3DSplineUVOffset trail true".split(" "));
        // After resuming, 50 more units reach the end, so dv is exactly 300.
        spline.startAnimationTime -= 50;
        spline.renderSpline3D(true);
        assertEquals(300, spline.dv, 0);
    }

    @Test
    public void splineQueuedUntilAfterTheOpaqueObjectsLeavesTheirProgramSelected()
    {
        buildScene();
        Spline3D.create3DSpline("create3DSpline trail floor.png 1 1 true 90 20 false 0 0 0 1 1 0 0 1 2 1 0 1 alphafunc undefined".split(" "));
        Shaders.useProgram(Shaders.MAIN_SHADER);
        // With false the spline waits for the opaque objects, and the main program is expected
        // still active afterwards.
        Lepton.MODEL.objects.get("trail").spline3D.renderSpline3D(false);
        assertEquals(Shaders.MAIN_SHADER, Shaders.activeProgramIndex);
    }

    @Test
    public void vec4SetOnANewProgramOfItsSlotIsSentAgain()
    {
        // With activePrIndex at -1 both times, the two getUniformLocations calls differ only in
        // program id, 1001 then 1002; the new id drops texColor's held value so it is sent again.
        Uniforms texture = Uniforms.uniform[Shaders.TEXTURE_SHADER];
        Uniforms.activePrIndex = -1;
        texture.getUniformLocations(1001, Shaders.TEXTURE_SHADER);
        Uniforms.setUniform4f(Uniforms.texColor, 1, 1, 1, 1);
        // the context is lost, and the slot's program is linked again under a new id
        Uniforms.activePrIndex = -1;
        texture.getUniformLocations(1002, Shaders.TEXTURE_SHADER);
        assertNull(texture.uniformFloat4Value[Uniforms.texColor]);
    }
}
