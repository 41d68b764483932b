package com.brivorio.android.lepton;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import org.xml.sax.Attributes;

public class LeptonModel
{
    public static class LeptonLight
    {
        public boolean ambient;
        public float x, y, z;
        public float intensity;
    }

    public Hashtable<String, LeptonObject> objects = new Hashtable<String, LeptonObject>();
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
    public float mm = 1;
    public boolean is2D = true;
    public int componentsLoaded;
    public int componentsToLoad;
    public int objectCount;
    public boolean currentScriptTimeDefined;
    public float sphericalNormalsScale;

    public static String getStringValue(Attributes a, String name, String def)
    {
        String v = a.getValue(name);
        return v == null ? def : v;
    }

    public static float getFloatValue(Attributes a, String name, float def)
    {
        String v = a.getValue(name);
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
        return v == null ? def : v.equals("true");
    }
}
