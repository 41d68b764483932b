/*
 * Reads a model description and holds the registries that the loaded model fills. load resets the
 * static Lepton state and builders, then reads model.xml, from the cache in viewer or instart
 * mode. It feeds the bytes through SAX into a fresh LeptonModel acting as the handler.
 * startElement sends each element, by tag name, to a static builder of another class, and
 * endElement closes the elements that nest. After parsing, the first object becomes the scene
 * root, then vertex buffers are allocated, meshes decoded and the shader program chosen. The only
 * parse state kept here is inAt, which routes assign elements to the enclosing at step instead of
 * the script.
 */
package com.brivorio.android.lepton;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The loaded 3D model: its registries, and the loader. The model description (model.xml in the
 * model folder) is parsed with SAX; each element hands its attributes to the class it creates:
 * model (root: COLLADA, mm, init), light, material, object, mesh, transform/translate/rotate/scale,
 * view, sequence, waypoint, script, at, before, pre, assign.
 */
public class LeptonModel extends DefaultHandler
{
    private static String TAG = "Lepton";
    public static final String MODEL_FILE = "model.xml";

    /**
     * One light element of the description; ambient lights also add their intensity to
     * Lepton.ambientLightIntensity while parsing.
     */
    public static class LeptonLight
    {
        public boolean ambient;
        public float x, y, z;
        public float intensity;
    }

    public Hashtable<String, LeptonObject> objects = new Hashtable<String, LeptonObject>();
    /**
     * Objects in document order; load takes the first element as the scene root, so the first
     * object element in model.xml must be the root.
     */
    public Vector<LeptonObject> objectsVector = new Vector<LeptonObject>();
    public Vector<LeptonMaterial> materials = new Vector<LeptonMaterial>();
    public Hashtable<String, LeptonMaterial> materialsByName = new Hashtable<String, LeptonMaterial>();
    public Hashtable<String, LeptonTexture> textures = new Hashtable<String, LeptonTexture>();
    public Hashtable<String, LightMap> lightMaps = new Hashtable<String, LightMap>();
    public Hashtable<String, LeptonMaterial> swaps = new Hashtable<String, LeptonMaterial>();
    public Hashtable<String, LeptonScript> scripts = new Hashtable<String, LeptonScript>();
    public Hashtable<String, LeptonView> views = new Hashtable<String, LeptonView>();
    public Hashtable<String, LeptonSequence> sequences = new Hashtable<String, LeptonSequence>();
    public Hashtable<String, LeptonObject> mirrors = null;
    public ArrayList<LeptonObject> mirrorsArray = null;
    public boolean hasMirrors;
    public Vector<LeptonLight> lights = new Vector<LeptonLight>();
    public Vector<EHL> ehlVector = null;
    public boolean COLLADA;
    public int hasDUDV;
    public int hasFilterMaterials;
    /**
     * Stays 1 unless the model element carries an mm attribute.
     */
    public float mm = 1;
    public boolean is2D = true;
    public int componentsLoaded;
    public int componentsToLoad;
    public int objectCount;
    public boolean currentScriptTimeDefined;
    public float sphericalNormalsScale;

    private boolean inAt;           // an assign belongs to the script step around it

    public static String getStringValue(Attributes a, String name, String def)
    {
        // Each getter returns def only when the attribute is absent; a present attribute is parsed
        // as it stands.
        String v = a.getValue(name);
        return v == null ? def : v;
    }

    public static float getFloatValue(Attributes a, String name, float def)
    {
        String v = a.getValue(name);
        // A present but non-numeric value throws NumberFormatException, which aborts the whole
        // parse and so the load.
        return v == null ? def : Float.parseFloat(v);
    }

    public static int getIntValue(Attributes a, String name, int def)
    {
        String v = a.getValue(name);
        return v == null ? def : Integer.parseInt(v);
    }

    public static boolean getBooleanValue(Attributes a, String name, boolean def)
    {
        String v = a.getValue(name);
        // Only the exact, case-sensitive text "true" gives true; "TRUE" or "1" read as false.
        return v == null ? def : v.equals("true");
    }

    /**
     * Loads the model of folder (relative to the content root) into Lepton.MODEL and Lepton.SCENE.
     * Must run on the GL thread: outside viewer and instart mode the textures are uploaded while
     * the description is parsed, and the geometry is uploaded right after.
     */
    public static void load(String folder) throws Exception
    {
        Log.d(TAG, "Load 3D model " + folder);
        boolean fromCache = Lepton.LEPTON_VIEWER || Lepton.INSTART_MODE;
        Lepton.BASE_DIR = folder;
        // The Lepton fields are static and still hold the previous model's values, so each one the
        // parse adds to is zeroed first; for example, ambientLightIntensity is summed by light
        // elements.
        Lepton.COMMON_VERTEX_BUFFER_INDEX = 0;
        Lepton.ambientLightIntensity = 0;
        Lepton.INIT_SCRIPT_NAME = null;
        Lepton.SCENE = null;
        Lepton.MODEL = new LeptonModel();
        LeptonObject.init();
        LeptonMaterial.init();
        LeptonScript.resetScripts();

        byte[] description = ContentManagerQS.loadFileBytes(folder + "/" + MODEL_FILE, fromCache);
        // Lepton.MODEL is already a new empty model and SCENE is null here, so a missing file
        // leaves nothing of the old model drawable.
        if (description == null)
            throw new FileNotFoundException(folder + "/" + MODEL_FILE);
        if (fromCache)
        {
            InstartProgressbar.showLoading();
            Lepton.MODEL.componentsToLoad++;   // the geometry, counted by MeshDecoder
        }
        // The new model is passed as the SAX handler, so its startElement and endElement fill
        // Lepton.MODEL as the bytes are read.
        SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(description), Lepton.MODEL);
        LeptonObject.freeStack();
        // Vector.firstElement throws NoSuchElementException when the description has no object
        // element, failing the load.
        Lepton.SCENE = Lepton.MODEL.objectsVector.firstElement();   // the first object is the root
        Lepton.SCENE.createChildrenArrays();

        LeptonObject.allocateVBO();
        MeshDecoder.decodeAllMeshes();
        // In cache mode, LeptonMaterial.joinThreads runs before fake-alpha detection and the
        // shader choice.
        if (fromCache)
            LeptonMaterial.joinThreads();
        if (Lepton.DETECT_FAKE_ALPHA)
            FakeAlpha.detectFakeAlpha();
        Shaders.loadProperProgram();
        VideoTexture.playPostponedVideoTextures();
        Log.d(TAG, "3D model " + folder + " loaded: " + Lepton.MODEL.objectsVector.size() + " objects, "
                + Lepton.MODEL.materials.size() + " materials, " + LeptonObject.sceneTriangleCount() + " triangles");
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attrs)
    {
        if (qName.equals("model"))
        {
            // Without an init attribute, INIT_SCRIPT_NAME stays null and no init script is played
            // after the load.
            COLLADA = getBooleanValue(attrs, "COLLADA", false);
            mm = getFloatValue(attrs, "mm", 1);
            Lepton.INIT_SCRIPT_NAME = getStringValue(attrs, "init", null);
        }
        else if (qName.equals("light"))
        {
            LeptonLight light = new LeptonLight();
            light.ambient = getBooleanValue(attrs, "ambient", false);
            light.x = getFloatValue(attrs, "x", 0);
            light.y = getFloatValue(attrs, "y", 0);
            light.z = getFloatValue(attrs, "z", 0);
            light.intensity = getFloatValue(attrs, "intensity", 1);
            lights.add(light);
            // Ambient intensities add up; two ambient lights of 0.3 and 0.5 give 0.8.
            if (light.ambient)
                Lepton.ambientLightIntensity += light.intensity;
        }
        else if (qName.equals("material"))
            LeptonMaterial.startMaterial(attrs);
        else if (qName.equals("object"))
            LeptonObject.startObject(attrs);
        else if (qName.equals("mesh"))
            LeptonObject.startMesh(attrs);
        else if (qName.equals("transform") || qName.equals("translate") || qName.equals("rotate") || qName.equals("scale"))
            LeptonObject.addTransform(qName, attrs);
        else if (qName.equals("view"))
        {
            LeptonView view = new LeptonView(attrs);
            // Views are keyed by viewID, so a later view with the same id replaces the earlier
            // one.
            views.put(view.viewID, view);
        }
        else if (qName.equals("sequence"))
            LeptonSequence.addSequence(attrs);
        else if (qName.equals("waypoint"))
            LeptonSequence.addWaypoint(attrs);
        else if (qName.equals("script"))
            LeptonScript.addScript(attrs);
        else if (qName.equals("at"))
        {
            LeptonScript.addAt(attrs);
            inAt = true;
        }
        else if (qName.equals("before"))
            LeptonScript.addBefore(attrs);
        else if (qName.equals("pre"))
            LeptonScript.addPre(attrs);
        else if (qName.equals("assign"))
        {
            // An assign that comes between an at's start and end tags belongs to that step;
            // otherwise it goes to the current script.
            if (inAt)
                LeptonAt.addAssign(attrs);
            else
                LeptonScript.addAssign(attrs);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName)
    {
        // Only object, material, sequence, at and script need closing; other end tags are ignored.
        if (qName.equals("object"))
            LeptonObject.endObject();
        else if (qName.equals("material"))
            LeptonMaterial.endMaterial();
        else if (qName.equals("sequence"))
            LeptonSequence.endSequence();
        else if (qName.equals("at"))
            inAt = false;
        else if (qName.equals("script"))
            LeptonScript.endScript();
    }
}
