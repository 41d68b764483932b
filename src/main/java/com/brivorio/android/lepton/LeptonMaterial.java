/*
 * Holds the surface properties of one 3D model material and applies them to OpenGL ES 2.0 state
 * before each draw. Materials are built from parsed XML attributes, from a box-text request, or by
 * name. They register themselves in Lepton.MODEL's materials list and name map, while nested
 * material elements become swap alternatives tracked through swapLevel and currMat. Textures are
 * shared through MODEL.textures and may load on background threads that joinThreads later waits on
 * and decodes. setMaterialProperties pushes color, lighting, filter, culling and blend settings as
 * uniforms and GL state, caching the current blend and cull state in static fields shared by all
 * materials, and static command handlers edit, clone or swap materials by name at run time.
 */
package com.brivorio.android.lepton;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.util.Log;

import java.util.Enumeration;
import java.util.Hashtable;

import org.xml.sax.Attributes;

/**
 * Runnable so that a material can serve as the body of the thread that loads its texture; run()
 * works on this material's texture field.
 */
public class LeptonMaterial implements Runnable{

    private static String TAG="Lepton";
    /**
     * Counts registered materials; constructors take the next index from it before it is
     * incremented, and replaceMaterial looks materials up in MODEL.materials by that index.
     */
    public static int materialsCount=0;
    
    /**
     * When true, setMaterialProperties treats every material as unlit, even those whose light flag
     * is set.
     */
    public static boolean SCENE_UNLIT=false;

    public static enum Composite {EQ, PLUS, AT, AMP, GREEN}
    /**
     * Blend mode last applied to GL by enableCompositing; setMaterialProperties only changes
     * blending when a material's mode differs, so this must match the real GL state.
     */
    public  static Composite currentCompositeMode=Composite.EQ;
    /**
     * Mirrors whether GL_CULL_FACE is enabled so enableCullFace can skip redundant GL calls; it
     * stays correct only while culling is changed through that method.
     */
    public  static boolean isCullFaceEnabled;
    /**
     * Nesting depth of material elements during parsing: 0 outside any, 1 inside a top-level
     * material, higher inside its swap alternatives.
     */
    public static int swapLevel=0;
    /**
     * Top-level material being parsed; nested materials attach to it as swaps.
     */
    public static LeptonMaterial currMat;

    /**
     * Program index recorded when a green-screen material with a video texture is set, and reset
     * to -1 when the green-screen path falls back to the pass's program.
     */
    public static int greenscreenShader=-1;
    /**
     * GL_BLEND state captured by PLUS and AT compositing; EQ reads it to decide whether to leave
     * blending enabled.
     */
    public static int []prevBlendMode=new int[1];
    
    /**
     * Scale from box dimensions to texture pixels, used when computing the box text texture
     * window.
     */
    public static float TEXT_BOX_FONT_SCALE=0.1f;


    // Attributes
    public String matID;
    public int index;
    public float r;
    public float g;
    public float b;
    public float alpha;
    public float ambient;
    public float diffuse;
    public float specular;
    public float glossiness;

    public float chrome;

    public String imageName;    // filename for texture
    public String color;         // material color in Hex RGB format "0xffffff"
    public boolean light;
    public boolean backface;
    public Composite composite=Composite.EQ;
    /**
     * Passed to setTexture as the repeat flags for each texture axis.
     */
    public boolean wrapU, wrapV;
    public String swap;
    /**
     * Alternatives defined by nested material elements, keyed by their id; allocated when the
     * first nested one is parsed.
     */
    public Hashtable<String, LeptonMaterial> swaps;
    /**
     * Material that setMaterialProperties delegates to; set by setSwap.
     */
    private LeptonMaterial swapmat;
    /**
     * Cache for hasAlpha while a swap is active, so the swap's answer is computed once.
     */
    private boolean swapMatAlphaIsSet=false;
    private boolean swapMatAlpha=false;
    public  LeptonTexture texture;
    public  LightMap lightMap;
    public  FilterMaterial filterMaterial;

    public boolean hasDynamicTexture;
    public boolean hasSwaps;
    private LightMap emptyLightMap;

    public ShaderPostProc shader;

    public float chromaKeyU,chromaKeyV;
    public float similarity, smoothness, spill;

    // CreateObject Box texture
    private int boxWidth, boxDepth;
    /**
     * Texture coordinate window of the box text, filled by createBoxTexture.
     */
    public float boxmatU0, boxmatU1, boxmatV0, boxmatV1;       // TEXT tools geometry

    /**
     * Creates an unlit, double-sided box material named BoxMat_ plus its index and registers it;
     * r, g, b color the background and r2, g2, b2 the text, used only when text is non-empty and
     * not the string "null".
     */
    public LeptonMaterial(int w, int h, float r, float g, float b, float r2, float g2, float b2, String text, String fontName, int fontSize){
        int id = materialsCount;
        matID="BoxMat_"+id;
        this.index=id;
        this.r=r; this.g=g; this.b=b;
        alpha=1.0f;
        light=false;
        ambient=1.0f;
        backface=true;
        imageName=null;
        boxWidth=w;
        boxDepth=h;

        Lepton.MODEL.materials.add(this);
        Lepton.MODEL.materialsByName.put(matID, this);
        materialsCount++;
        setGreenScreenAttrs();

        if (!text.equals("") && !text.equals("null")) {
            createBoxTexture(r, g, b, r2, g2, b2, text, fontName, fontSize);
        }
    }

    /**
     * Creates a white, unlit material by id; the video background material is neither registered
     * nor counted, so it keeps index 0 and no green-screen defaults.
     */
    public LeptonMaterial(String id){
        this.matID = id;
        if (!id.equals(ImageBG.VIDEO_BG_MAT)) {
            Lepton.MODEL.materials.add(this);
            Lepton.MODEL.materialsByName.put(matID, this);
            this.index = materialsCount;
            materialsCount++;
        }
        this.r=1.0f; this.g=1.0f; this.b=1.0f;
        alpha=1.0f;
        light=false;
        ambient=1.0f;
        backface=true;
        imageName=null;
        if (!id.equals(ImageBG.VIDEO_BG_MAT))
            setGreenScreenAttrs();
    }

    // VR image material
    public LeptonMaterial (String id, LeptonVRImage vrImg){
        // Registered by name only, so it is absent from MODEL.materials and has index 0; with
        // imageName null, createTexture gives it an empty, uncached texture.
        this.matID = id;
        Lepton.MODEL.materialsByName.put(matID, this);
        this.index=0;
        this.r=0.0f; this.g=1.0f; this.b=0.0f;
        alpha=1.0f;
        light=false;
        ambient=1.0f;
        backface=true;
        imageName=null;
        setGreenScreenAttrs();

        this.createTexture();
    }
    
    // #Material
    public LeptonMaterial(Attributes attrs){
        super();
        
        // Builds a material from a parsed element without adding it to MODEL; startMaterial adds
        // top-level ones and increments materialsCount after this index is read.
        index = materialsCount;
        matID = LeptonModel.getStringValue(attrs, "id",null);
        // Color defaults to white; setColorRGB turns the hex string into r, g, b.
        color = LeptonModel.getStringValue(attrs, "color", "ffffff");
        
        setColorRGB();
        
        imageName = LeptonModel.getStringValue(attrs, "image", null); 
        if (imageName!=null){
            // The literal "null" counts as no image.
            if (imageName.equals("null")) imageName=null;
        }
        backface = LeptonModel.getBooleanValue(attrs,"backface", true);

        String litAOptions = LeptonModel.getStringValue(attrs,"light", "none");
        // Only the value phong turns lighting on; anything else, including none, leaves it off.
        light = litAOptions.equals("phong") ? true : false;
        alpha = LeptonModel.getFloatValue(attrs,"alpha", 1.0f);
        alpha = Math.max(0.0f, alpha);
        ambient = LeptonModel.getFloatValue(attrs,"ambient",1.0f);
        ambient = Math.max(0.0f, ambient);
        // Ambient ends in 0..1 when lit, while unlit materials always get full ambient: lit 1.7
        // becomes 1.0, and unlit 0.3 also becomes 1.0.
        if (!light)
            ambient=1.0f;
        else if (ambient>1.0f)
            ambient=1.0f;
        diffuse = LeptonModel.getFloatValue(attrs,"diffuse",1.0f);
        diffuse = Math.max(0.0f, diffuse);
        specular = LeptonModel.getFloatValue(attrs,"specular",1.0f);
        specular = Math.max(0.0f, specular);
        glossiness = LeptonModel.getFloatValue(attrs,"glossiness",1.0f);
        glossiness = Math.max(0.0f, glossiness);
        chrome = LeptonModel.getFloatValue(attrs,"chrome",1.0f);
        chrome = Math.max(0.0f, chrome);

        wrapU = LeptonModel.getBooleanValue(attrs,"wrapU", true);
        wrapV = LeptonModel.getBooleanValue(attrs,"wrapV", true);
        swap = LeptonModel.getStringValue(attrs,"swap", null);

        String s  = LeptonModel.getStringValue(attrs, "composite", "=");

        // "=" and "+" must match exactly, while @, & and % only need to lead the string; an
        // unknown value logs an error and leaves the EQ default.
        if (s.equals("=")) composite=Composite.EQ;
        else if (s.equals("+")) composite=Composite.PLUS;
        else if (s.startsWith("@")) composite=Composite.AT;
        else if (s.startsWith("&")) composite=Composite.AMP;
        else if (s.startsWith("%")) composite=Composite.GREEN;
        else UI.printError("Invalid 'composite' parameter "+s+" of material "+matID);

        if (imageName!=null){
            createTexture();
        }

        lightMap=null;
        // Lit materials share a light map keyed by their rounded properties; unlit ones get a
        // private empty map only when the shader has no isLit switch.
        if (light){
            lightMap = createLightMap();
        } else {
            if (!Lepton.USE_ISLIT_UNIFORM)
                lightMap = createEmptyMap();
        }

        hasDynamicTexture = false;

        setGreenScreenAttrs();
    }

    /**
     * Resets the counters before a new model is parsed, so indexes restart at 0.
     */
    public static void init(){
        materialsCount = 0;
        swapLevel=0;
    }

    private void setGreenScreenAttrs(){
        // Default chroma key and tolerances, which setMaterialGreenScreen can override.
        chromaKeyU=0.2016f;
        chromaKeyV=0.0775f;
        similarity=0.3f; smoothness=0.2f; spill=0.5f;
    }


    // TEXTURE tools image texture replacement
    public static void showImageTexture(String [] args){
        // args[1] is the material id and args[2] the new image file; the call is dropped while VR
        // image calls are ignored or no model is loaded.
        if (LeptonVRImage.IGNORE_CALLS)
            return;
        if (Lepton.MODEL==null){
            Log.e(TAG,"showImageTexture() called while 3D model is undefined. Ignored.e");
            return;
        }
        String matID = args[1];
        String textureFile = args[2];
        LeptonMaterial mat = Lepton.MODEL.materialsByName.get(matID);
        if (mat==null){
            Log.e(TAG,"Invalid material "+matID+" in showImageTexture");
            return;
        }

        mat.replaceTextureImage(textureFile);
    }

    private void replaceTextureImage(String s){
        // The same name means the texture is already in place, so nothing is reloaded.
        if (s.equals(imageName))
            return;
        imageName=s;
        createTexture();
    }



    /**
     * Returns the smallest power of two that is at least length, but never less than 2 since i
     * starts at 1: 100 gives 128, 128 gives 128, 1 gives 2.
     */
    public static int powerOfTwo(int length) {
        int i=1;
        while ((1<<i)<length){
            i++;
        }
        return  1<<i;    
    }

    // TEXT-TOOL-IMAGE
    private void createBoxTexture(float r, float g, float b, float r2, float g2, float b2,
                                  String text, String fontName, int fontSize){
        // Renders text over a solid background into a power-of-two bitmap, then derives the window
        // of that bitmap the box shows.
        Typeface font= Typeface.create(fontName, Typeface.NORMAL);
        Log.e(TAG,"Font created "+fontName+" "+font);

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTypeface(font);
        textPaint.setTextSize(fontSize);
        textPaint.setARGB(0xff,(int)(r2*255.0f),(int)(g2*255.0f),(int)(b2*255.0f));
        textPaint.measureText(text);

        Rect textBounds= new Rect();
        textPaint.getTextBounds(text, 0, text.length(), textBounds);

        Log.e(TAG,"text width = "+textBounds.width()+" height="+textBounds.height());
        int padding = 5;
        // Five pixels of padding on each side: text bounds of 90x20 give a size of 100x30 and a
        // 128x32 bitmap.
        int sizeWidth=textBounds.width()+2*padding;
        int sizeHeight=textBounds.height()+2*padding;
        Log.e(TAG,"sizeWidth="+sizeWidth+" sizeHeight="+sizeHeight);
        int actualWidthInPoints= powerOfTwo(sizeWidth);
        int actualHeightInPoints= powerOfTwo(sizeHeight);

        Log.e(TAG,"actualWidthInPoints="+actualWidthInPoints+" actualHeightInPoints="+actualHeightInPoints);

        // Create an empty, mutable bitmap
        Bitmap bitmap = Bitmap.createBitmap(actualWidthInPoints, actualHeightInPoints, Bitmap.Config.ARGB_8888);
        // get a canvas to paint over the bitmap
        Canvas canvas = new Canvas(bitmap);
        // The background takes the first color; r, g, b then go to white, so the material's
        // uniform color is plain white and the colors come from the bitmap alone.
        canvas.drawARGB(0xff,(int)(r*255.0f),(int)(g*255.0f),(int)(b*255.0f));
        this.r=1.0f; this.g=1.0f; this.b=1.0f;


        // draw the text centered
        canvas.drawText(text, 0, text.length(),(actualWidthInPoints-textBounds.width())/2,actualHeightInPoints-(actualHeightInPoints-textBounds.height())/2,textPaint);

        texture= new LeptonTexture(bitmap);
        imageName = "Box Text Texture";      // Must not be "null"
        float actualSizeWidth = boxWidth*TEXT_BOX_FONT_SCALE, actualSizeHeight = boxDepth*TEXT_BOX_FONT_SCALE;
        Log.e(TAG,"scaledWidth="+actualSizeWidth+" scaledheight="+actualSizeHeight);
        // With boxWidth 400 the scaled width is 40 texels; in a 128-wide bitmap holding a 100-wide
        // label, U0 = (1-40/128)/2 + 14/128 = 0.453125 and U1 = 0.546875, a window centered on the
        // bitmap.
        boxmatU0= (1.0f-(actualSizeWidth/actualWidthInPoints))/2.0f + ((actualWidthInPoints-sizeWidth)/2.0f)/actualWidthInPoints;
        boxmatU1=1.0f-boxmatU0;
        boxmatV0= (1.0f-(actualSizeHeight/actualHeightInPoints))/2.0f + ((actualHeightInPoints-sizeHeight)/2.0f)/actualHeightInPoints;
        boxmatV1=1.0f-boxmatV0;
        setGreenScreenAttrs();
    }



    /**
     * At depth 0 the parsed material becomes currMat and is registered and counted; deeper, it
     * becomes a swap of currMat, stored in currMat.swaps and MODEL.swaps but not in the materials
     * list or count. Each call must be matched by endMaterial.
     */
    public static void startMaterial(Attributes attrs){
        if (swapLevel == 0){
            LeptonMaterial.currMat = new LeptonMaterial(attrs);
            LeptonMaterial.currMat.hasSwaps=false;

            Lepton.MODEL.materials.add(LeptonMaterial.currMat);
            Lepton.MODEL.materialsByName.put(LeptonMaterial.currMat.matID, LeptonMaterial.currMat);
            materialsCount++;
        } else {
            LeptonMaterial.currMat.hasSwaps=true;
            LeptonMaterial pMat = new LeptonMaterial(attrs); // parsed material
            if (LeptonMaterial.currMat.swaps==null){
                LeptonMaterial.currMat.swaps= new Hashtable<String, LeptonMaterial>();
            }
            LeptonMaterial.currMat.swaps.put(pMat.matID, pMat);

            Lepton.MODEL.swaps.put(pMat.matID, pMat);

            Log.d(TAG,"swaps added "+pMat.matID);
        }

        swapLevel++;
    }

    public static void endMaterial(){
        // Leaving a top-level material resolves its swap attribute; its nested alternatives were
        // already parsed and stored in MODEL.swaps by then.
        swapLevel--;
        if (swapLevel==0){
            if (LeptonMaterial.currMat.swap!=null) {
                LeptonMaterial.currMat.setSwap(LeptonMaterial.currMat.swap);
            }
        }
    }


    private void setColorRGB(){
        // Accepts 0x, # or bare hex: 0xff8000 becomes ff8000, giving r = 1.0, g = 128/255 ≈ 0.502
        // and b = 0.
        if (color.substring(0,2).equals("0x")){
            color = color.substring(2);     // Discard 0x part of color's hex value
        }
        if (color.substring(0,1).equals("#")){
            color = color.substring(1);
        }

        int c = Integer.parseInt(color,16);

        r = ((c>>16)&0xff) / 255.0f;
        g = ((c>>8)&0xff) / 255.0f;
        b = ((c>>0)&0xff) / 255.0f;
    }



    public void createTexture() {
        // Textures are shared per image name through MODEL.textures, so only the first material
        // using an image creates and loads it, and later ones reuse that object.
        if (imageName==null) {
            // Not cached, so each material without an image gets its own empty texture.
            texture=new LeptonTexture(imageName);       // Empty texture
            return;
        }
        
        texture = Lepton.MODEL.textures.get(imageName);
        if (texture==null) {
            texture = new LeptonTexture(imageName);
            Lepton.MODEL.textures.put(imageName,texture);

            // In viewer or Instart mode the load runs on a thread with this material as its
            // Runnable, and decoding waits for joinThreads; otherwise, unless loading is on
            // demand, load and decode happen at once.
            if (Lepton.LEPTON_VIEWER || Lepton.INSTART_MODE) {
                Lepton.MODEL.componentsToLoad++;
                texture.loadingThread = new Thread(this);
                texture.loadingThread.start();
            }
            else if (!LeptonTexture.ON_DEMAND_TEXTURE_LOADING){
                texture.load();
                texture.decode();
            }
        }
    }

    
    public void run(){

        // Thread body started by createTexture: it loads this material's texture and, in viewer or
        // Instart mode, updates the shared progress counters under a lock on MODEL. A failure is
        // logged and ends the thread.
        try {
            Log.w(TAG,"texture loading thread started for "+texture.imageName);

            texture.load();

            if (Lepton.LEPTON_VIEWER || Lepton.INSTART_MODE) {
                // For now, VIEWER does not decode textures
                synchronized (Lepton.MODEL) {
                    Lepton.MODEL.componentsLoaded++;
                    InstartProgressbar.setLoading(Lepton.MODEL.componentsLoaded,Lepton.MODEL.componentsToLoad);
                }
            }
         
        } catch(Exception e){
            Log.w(TAG, "texture loading thread exception");
            e.printStackTrace(System.err);
        }

        Log.w(TAG,"texture loading thread ended for "+texture.imageName);
    }

    /**
     * Waits for each texture that got a loading thread, at most 20000 ms apiece, then decodes it
     * on the calling thread; an exception for one texture is printed and the loop moves on.
     */
    public static void joinThreads(){

        Enumeration<String> e1 = Lepton.MODEL.textures.keys();
        while (e1.hasMoreElements()) {
            String key = e1.nextElement();
            LeptonTexture tex = Lepton.MODEL.textures.get(key);
            if (tex.loadingThread!=null){
                try{
                    Log.e(TAG,"joinThreads waiting for "+tex.imageName);
                    tex.loadingThread.join(20000);
                    tex.decode(); 
                    Log.e(TAG,"joinThreads "+tex.imageName+" decoded");
                } catch(Exception ex){
                    ex.printStackTrace(System.err);
                }
            }
        }

        Log.e(TAG,"joinThreads ended");
    }
    

    
    /**
     * Light maps are shared by a key of properties in truncated hundredths: glossiness 0.5,
     * specular 1 and chrome 1 give "50 100 100", with ambient and diffuse prefixed when
     * DIFFUSE_IN_LIGHTMAP is set. Materials equal to two decimals share one map.
     */
    private LightMap createLightMap(){
        String key;
        key="";
        if (Lepton.DIFFUSE_IN_LIGHTMAP) {
            key+=(int)(ambient*100)+" ";
            key+=(int)(diffuse*100)+" ";
        }
        key+=(int)(glossiness*100)+" ";
        key+=(int)(specular*100)+" ";
        key+=""+(int)(chrome*100);
        LightMap lightMap = Lepton.MODEL.lightMaps.get(key);
        if (lightMap==null){
            lightMap = new LightMap(ambient, diffuse, glossiness, specular, chrome);
            Lepton.MODEL.lightMaps.put(key, lightMap);
        }
        return lightMap;
    }

    private LightMap createEmptyMap(){
        // Creates this material's empty map once and reuses it afterwards.
        if (emptyLightMap == null)
            emptyLightMap = new LightMap();
        return emptyLightMap;
    }

    public void setMaterialProperties(float globalAlpha, LeptonObject obj){
        // Overload for the ordinary pass, without the point-light shader.
        setMaterialProperties(globalAlpha, obj, false);
    }

    /**
     * Sets this material's uniforms and GL state for the next draw of obj; with bPointLightShader,
     * lighting, filter and blending are left alone and only color, texture and culling are set.
     */
    public void setMaterialProperties(float globalAlpha, LeptonObject obj, boolean bPointLightShader) {

        LeptonRenderer.checkGLError(matID+" setMatProp "+0);

        // Green screen applies only with a video texture: the green-screen program gets its matrix
        // and key uniforms and the method returns early; without video, the previous program is
        // restored and drawing falls through to the normal path.
        if (composite==Composite.GREEN) {
            int passProgram=Shaders.activeProgramIndex;
            Shaders.useProgram(Shaders.GREENSCREEN_SHADER);
            Uniforms.setUniformMatrix4x4(Uniforms.modelViewProjectionMatrix, obj.projectionModelViewMatrix);
            Uniforms.setUniform3f(Uniforms.chromaKey, chromaKeyU,chromaKeyV,0);
            Uniforms.setUniform1f(Uniforms.similarity, similarity);
            Uniforms.setUniform1f(Uniforms.smoothness, smoothness);
            Uniforms.setUniform1f(Uniforms.spill, spill);

            LeptonMaterial.greenscreenShader=Shaders.activeProgramIndex;

            if (texture!=null && texture.videoTexture!=null) {
                texture.videoTexture.setVideoTexture(true);
                // Points the green-screen video sampler at texture unit 5.
                Uniforms.setUniform1i(Uniforms.videoTexGS, 5);
                LeptonRenderer.checkGLError(matID + " setMatProp GS");
                enableCompositing(composite);

                return;
            } else {
                Uniforms.setUniform1i(Uniforms.videoTexGS, 0);
                LeptonRenderer.checkGLError(matID + " setMatProp GS");
                // Until its video plays, the material is drawn as any other, by the pass's program.
                Shaders.useProgram(passProgram);
                LeptonMaterial.greenscreenShader=-1;
            }
        }

        if (Lepton.POST_PROC_SHADERS && ShaderPostProc.postShaders!=null && !ShaderPostProc.RELOAD_MAIN && !LeptonRenderer.REFLECTION_PASS) {
            ShaderPostProc.setPostShaderUniform(shader,obj.shader);
        }

        // A resolved swap draws in place of this material, so none of this material's own values
        // below are used.
        if (swapmat != null){
            swapmat.setMaterialProperties(globalAlpha, obj);
            return;
        }
        // During reflection passes the isVideo, isTextured and lighting uniforms are not written.
        boolean bSetTextures = !LeptonRenderer.REFLECTION_PASS;

        if (texture!=null){
            if (texture.boxObjectBitmap!=null)
                texture.loadBoxObjectTexture();
        }

        // Premultiplied color
        float a = alpha*globalAlpha;
        // For example, alpha 0.5 with globalAlpha 0.8 gives a = 0.4, so white is sent as (0.4,
        // 0.4, 0.4, 0.4).
        Uniforms.setUniform4f(Uniforms.color, r*a, g*a, b*a, a);


        LeptonRenderer.checkGLError(matID + " setMatProp 4");

        if (texture!=null) {
            texture.setTexture(wrapU, wrapV, bPointLightShader);
            LeptonRenderer.checkGLError(matID + " setMatProp 5");

            if (!bPointLightShader) {
                // Video textures return right after compositing, skipping the lighting, filter and
                // culling steps.
                if (texture.videoTexture!=null) {
                    enableCompositing(composite);
                    return;
                }
                else if (bSetTextures)
                Uniforms.setUniform1i(Uniforms.isVideo, 0);
            }
        } else{

            if (bSetTextures)
                Uniforms.setUniform1i(Uniforms.isTextured, 0);
        }

        boolean islit = true;

        if (bSetTextures && !bPointLightShader) {
            if (light && !SCENE_UNLIT){
                if (Lepton.USE_ISLIT_UNIFORM)
                    Uniforms.setUniform1i(Uniforms.isLit, 1);
                // Ambient is scaled by the scene's ambient intensity, while diffuse is sent as is.
                Uniforms.setUniform1f(Uniforms.ambient, ambient*Lepton.ambientLightIntensity);
                Uniforms.setUniform1f(Uniforms.diffuse, diffuse);
            } else {
                islit=false;
                if (Lepton.USE_ISLIT_UNIFORM)
                    Uniforms.setUniform1i(Uniforms.isLit, 0);
                else
                    Uniforms.setUniform1f(Uniforms.ambient, 1);   // Material is not lit, so maximum radiance is emitted
            }
        }
        
        if (!bPointLightShader) {
            if (filterMaterial != null) {
                if (filterMaterial.colorCurveSet) {
                    filterMaterial.setFilterTexture();
                    Uniforms.setUniform1i(Uniforms.isFiltered, 1);
                } else {
                    Uniforms.setUniform1i(Uniforms.isFiltered, 0);
                }
            } else {
                Uniforms.setUniform1i(Uniforms.isFiltered, 0);
            }
        }

        {
            boolean cullFace;
            // AR mode never culls; elsewhere backface true keeps back faces and false culls them.
            if (Lepton.ARMode())
                cullFace = false;
            else
                cullFace = !backface;

            if (cullFace != isCullFaceEnabled)
                enableCullFace(cullFace);
        }

        if (bPointLightShader)
            return;

        // Blend state is only touched when the mode differs from the one last applied by any
        // material.
        if (composite!=currentCompositeMode) {
            enableCompositing(composite);
        }

        // With the isLit uniform, unlit materials need no light map at all.
        if (Lepton.USE_ISLIT_UNIFORM && !islit)
            return;

            if (lightMap != null) {
                // A lit material drawn while SCENE_UNLIT is set binds the empty map instead of its
                // own.
                if (islit)
                    lightMap.setLightMap();
                else {
                    if (emptyLightMap == null)
                        emptyLightMap = createEmptyMap();
                    emptyLightMap.setLightMap();

                }
            }

    }



    private void enableCompositing(Composite comp){
        // PLUS adds source to destination, and AT, AMP and GREEN blend by source alpha. EQ uses
        // premultiplied blending and turns GL_BLEND off unless PLUS or AT captured it as on. Only
        // PLUS and AT record the blend state before enabling it, and only PLUS, AT and EQ set
        // impliedAlpha.
        if (comp==Composite.PLUS) {
            GLES20.glGetIntegerv(GLES20.GL_BLEND, prevBlendMode, 0);
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
            Uniforms.setUniform1i(Uniforms.impliedAlpha, 0);
        } else if (comp==Composite.AT) {
            GLES20.glGetIntegerv(GLES20.GL_BLEND, prevBlendMode, 0);
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            // Send alpha channel in texels
            Uniforms.setUniform1i(Uniforms.impliedAlpha, 1);
        } else if (comp==Composite.AMP || comp==Composite.GREEN) {
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        } else if (comp==Composite.EQ) {
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            // glGetIntegerv on GL_BLEND yields GL_TRUE or GL_FALSE, as captured by an earlier PLUS
            // or AT switch.
            boolean prevEnabled=(prevBlendMode[0]==GLES20.GL_TRUE);
            if (!prevEnabled)
                GLES20.glDisable(GLES20.GL_BLEND);

            Uniforms.setUniform1i(Uniforms.impliedAlpha, 0);
        }

        currentCompositeMode=comp;
    }

    public static void enableCullFace(boolean on){
        // Uses the cached flag to skip GL calls when culling already matches.
        if (on==isCullFaceEnabled)
            return;
        if (on)
            GLES20.glEnable(GLES20.GL_CULL_FACE);
        else
            GLES20.glDisable(GLES20.GL_CULL_FACE);
        isCullFaceEnabled=on;
    }

    
    public void initSwap(){

        // Copies the named swap material's properties into this one, re-deriving r, g, b from its
        // color; texture, composite and green-screen settings are not copied, and a null swap
        // leaves everything as it is.
        if (swap==null) return;
        LeptonMaterial pMat = Lepton.MODEL.swaps.get(swap);

        color = pMat.color;
        setColorRGB();
        
        imageName = pMat.imageName;
        backface = pMat.backface;

        light = pMat.light;
        alpha = pMat.alpha;
        ambient = pMat.ambient;
        diffuse = pMat.diffuse;
        specular = pMat.specular;
        glossiness=pMat.glossiness;

        chrome = pMat.chrome;

        wrapU = pMat.wrapU;
        wrapV = pMat.wrapV;

        swap = pMat.swap;
        lightMap = pMat.lightMap;

        hasDynamicTexture=pMat.hasDynamicTexture;
    }

    public void setSwap(String swap){
        // An unknown name clears swapmat, so the material draws as itself, while the swap field
        // keeps its former value.
        swapmat = Lepton.MODEL.swaps.get(swap);
        if (swapmat != null ){
            this.swap = swap;
        }
    }


    public boolean hasAlpha(){
        // With an active swap, the answer comes from the alternative in swaps and is cached after
        // the first lookup. Otherwise a material needs blending when alpha is below 1, its texture
        // has alpha, or it composites with PLUS or AT.
        if (hasSwaps && swaps!=null && swap!=null){
            if (swapMatAlphaIsSet)
                return swapMatAlpha;
            LeptonMaterial mat= swaps.get(swap);
            if (mat!=null){
                swapMatAlpha=mat.hasAlpha();
                swapMatAlphaIsSet=true;
                return (swapMatAlpha);
            }
        }

        return ( alpha < 1.0 || (texture!=null && texture.hasAlpha) || composite==Composite.PLUS || composite==Composite.AT);

    }

    public static void setMaterialProp(String [] args){
        // args[1] names the material, and args[2] to args[8] carry color, alpha, ambient, diffuse,
        // lighting, backface and composite, each skipped when "undefined"; values go straight into
        // the fields read by setMaterialProperties, with no clamping and no light map or texture
        // rebuild.
        if (Lepton.MODEL==null){
            UI.printError("setMaterialProp: Model is not loaded");
            return;
        }

        LeptonMaterial mat = Lepton.MODEL.materialsByName.get(args[1]);
        if (mat==null){
            UI.printError("setMaterialProp: Material "+args[1]+" not found");
            return;
        }

        if (!args[2].equals("undefined")) {

            // "#ff8000" and "0xff8000" both read three byte pairs: r = 0xff/255 = 1.0, g =
            // 0x80/255 ≈ 0.502, b = 0. An invalid color stops the call before the remaining fields
            // are read.
            if (args[2].indexOf("#")==0){
                mat.color =args[2];
                mat.r=Integer.parseInt(args[2].substring(1,3),16)/255.0f;
                mat.g=Integer.parseInt(args[2].substring(3,5),16)/255.0f;
                mat.b=Integer.parseInt(args[2].substring(5,7),16)/255.0f;
            } else if (args[2].indexOf("0x")==0) {
                mat.color = args[2];
                mat.r=Integer.parseInt(args[2].substring(2,4),16)/255.0f;
                mat.g=Integer.parseInt(args[2].substring(4,6),16)/255.0f;
                mat.b=Integer.parseInt(args[2].substring(6,8),16)/255.0f;
            } else {
                UI.printError("Invalid color string: "+args[2]);
                return;
            }
        }
        if (!args[3].equals("undefined")) {
            mat.alpha=Float.parseFloat(args[3]);
        }
        if (!args[4].equals("undefined")) {
            mat.ambient=Float.parseFloat(args[4]);
        }
        if (!args[5].equals("undefined")) {
            mat.diffuse=Float.parseFloat(args[5]);
        }
        if (!args[6].equals("undefined")) {
            // An invalid value is reported yet still applied, turning lighting off.
            if (!args[6].equals("none") && !args[6].equals("phong")){
                UI.printError("setMaterialProp: Invalid 'lit' parameter. Must be 'none' or 'phong'");
            }
            mat.light = args[6].equals("phong") ? true : false;
        }
        if (!args[7].equals("undefined")) {
            mat.backface = args[7].equals("true") ? true : false;
        }
        if (!args[8].equals("undefined")) {
            String s  = args[8];
            Log.w(TAG,"setMaterialProp material="+mat.matID+" composite="+s);
            // Unlike the XML path, an unknown composite keeps the material's current mode.
            if (s.equals("=")) mat.composite=Composite.EQ;
            else if (s.equals("+")) mat.composite=Composite.PLUS;
            else if (s.startsWith("@")) mat.composite=Composite.AT;
            else if (s.startsWith("&")) mat.composite=Composite.AMP;
            else if (s.startsWith("%")) mat.composite=Composite.GREEN;
            else UI.printError("setMaterialProp: Invalid 'composite' parameter "+s);
        }

    }

    public static void setMaterialBackface(String [] args){
        if (Lepton.MODEL==null){
            UI.printError("setMaterialBackface: Model is not loaded");
            return;
        }

        LeptonMaterial mat = Lepton.MODEL.materialsByName.get(args[1]);
        if (mat==null){
            UI.printError("setMaterialBackface: Material "+args[1]+" not found");
            return;
        }

        // Only the exact string "true" keeps back faces; anything else lets the material be
        // culled.
        mat.backface=args[2].equals("true");
    }

    public static void setMaterialGreenScreen(String [] args){
        if (Lepton.MODEL==null){
            UI.printError("setMateriaGreenScreen: Model is not loaded");
            return;
        }

        LeptonMaterial mat = Lepton.MODEL.materialsByName.get(args[1]);
        if (mat==null){
            UI.printError("setMaterialGreenScreen: Material "+args[1]+" not found");
            return;
        }

        // Always switches the material to GREEN; args[2] to args[6] set similarity, smoothness,
        // spill and the two chroma key values, each skipped when "undefined".
        mat.composite=Composite.GREEN;
        if (!args[2].equals("undefined")) mat.similarity = Float.parseFloat(args[2]);
        if (!args[3].equals("undefined")) mat.smoothness = Float.parseFloat(args[3]);
        if (!args[4].equals("undefined")) mat.spill = Float.parseFloat(args[4]);
        if (!args[5].equals("undefined")) mat.chromaKeyU = Float.parseFloat(args[5]);
        if (!args[6].equals("undefined")) mat.chromaKeyV = Float.parseFloat(args[6]);
    }


    /**
     * #cloneMaterial
     *
     * Creates a new material NewMaterial intended to be used in a call to replaceMaterial. The material created must have the same properties as the source MaterialName except the color.
     * Parameters:
     * 	MaterialName:		string		name of the source material
     * 	NewMaterialName:	string		name of the new material to be created
     * 	Color:				hex string	color in any supported format
     */
    public static void cloneMaterial(String[] params){

        String sourceMaterialName = params[1];
        String newMaterialName = params[2];
        String color = params[3];

        LeptonMaterial materialSource = Lepton.MODEL.materialsByName.get(sourceMaterialName);
        if (materialSource == null){
            UI.printError("cloneMaterial: Material "+sourceMaterialName+" not found");
            return;
        }

        // The String constructor registers the clone under the next index with white color, and
        // every property but color is then copied from the source.
        LeptonMaterial materialNew = new LeptonMaterial (newMaterialName);

        materialNew.color = color;

        // setColorRGB parses the color, so 0x, # or bare hex all work.
        materialNew.setColorRGB();

        materialNew.hasSwaps = materialSource.hasSwaps;
        materialNew.imageName = materialSource.imageName;
        materialNew.backface = materialSource.backface;
        materialNew.light = materialSource.light;
        materialNew.alpha = materialSource.alpha;
        materialNew.ambient = materialSource.ambient;
        materialNew.diffuse = materialSource.diffuse;
        materialNew.specular = materialSource.specular;
        materialNew.glossiness = materialSource.glossiness;
        materialNew.chrome = materialSource.chrome;
        materialNew.composite = materialSource.composite;
        materialNew.wrapU = materialSource.wrapU;
        materialNew.wrapV = materialSource.wrapV;
        materialNew.swap = materialSource.swap;
        // References are copied, so the texture, light map, swaps map and filter are shared with
        // the source, not duplicated.
        materialNew.swaps = materialSource.swaps;
        materialNew.swapmat = materialSource.swapmat;
        materialNew.swapMatAlphaIsSet = materialSource.swapMatAlphaIsSet;
        materialNew.swapMatAlpha = materialSource.swapMatAlpha;
        materialNew.texture = materialSource.texture;
        materialNew.lightMap = materialSource.lightMap;
        materialNew.filterMaterial = materialSource.filterMaterial;
        materialNew.hasDynamicTexture = materialSource.hasDynamicTexture;
        materialNew.emptyLightMap = materialSource.emptyLightMap;
        materialNew.boxWidth = materialSource.boxWidth;
        materialNew.boxDepth = materialSource.boxDepth;
        materialNew.boxmatU0 = materialSource.boxmatU0;
        materialNew.boxmatU1 = materialSource.boxmatU1;
        materialNew.boxmatV0 = materialSource.boxmatV0;
        materialNew.boxmatV1 = materialSource.boxmatV1;
        materialNew.shader = materialSource.shader;
        materialNew.chromaKeyU = materialSource.chromaKeyU;
        materialNew.chromaKeyV = materialSource.chromaKeyV;
        materialNew.similarity = materialSource.similarity;
        materialNew.smoothness = materialSource.smoothness;
        materialNew.spill = materialSource.spill;

        Log.w(TAG,"Material "+newMaterialName+" cloned with color "+materialNew.color+" "+materialNew.r+" "+materialNew.g+" "+materialNew.b);
    }

    /**
     * #replaceMaterial
     *
     * Replaces all instances of material material_name1 in obj_name by material_name2.
     * If there are several instances of material_name1, they are all replaced.
     * Parameters:
     * 	ObjectName: string, MaterialName1: string, MaterialName2: string
     */
    public static void replaceMaterial(String[] params){

        String objectName = params[1];
        String mat1 = params[2];
        String mat2 = params[3];

        LeptonMaterial material1 = Lepton.MODEL.materialsByName.get(mat1);
        if (material1 == null){
            UI.printError("replaceMaterial: Material "+mat1+" not found");
            return;
        }

        LeptonMaterial material2 = Lepton.MODEL.materialsByName.get(mat2);
        if (material2 == null){
            UI.printError("replaceMaterial: Material "+mat2+" not found");
            return;
        }

        LeptonObject object = Lepton.MODEL.objects.get(objectName);
        if (object == null){
            UI.printError("replaceMaterial: Object "+objectName+" not found");
            return;
        }

        int mat_index;
        LeptonMaterial mN;
        boolean b_changed = false;
        // object.mat holds indexes into MODEL.materials; every slot whose material id equals mat1
        // is redirected to material2's index, and an error is printed when none matched.
        for(int i=0; i<object.matLen; i++){
            mat_index = object.mat[i];
            mN = Lepton.MODEL.materials.get(mat_index);
            if (mat1.equals(mN.matID)){
                object.mat[i] = material2.index;
                b_changed = true;
            }
        }

        if (!b_changed)
            UI.printError("replaceMaterial: Invalid material ID "+mat1);


        Log.w(TAG,"Material "+mat1+" replaced with "+mat2+" in object "+objectName);

    }
}
