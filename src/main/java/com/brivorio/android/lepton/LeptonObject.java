/*
 * Builds and drives a tree of renderable scene nodes for an OpenGL ES 2.0 renderer. Nodes come
 * from parsed XML attributes through startObject, startMesh, addTransform and endObject, which
 * share a static stack of open elements. Script commands can also clone nodes or build flat box,
 * mirror and custom meshes. Each frame calculateAllTransforms walks the tree to rebuild local,
 * model and world matrices and effective alpha where something changed; renderScene then walks it
 * again to draw opaque material runs from vertex buffer objects and to queue translucent runs as
 * batches with LeptonRenderer, and renderBatch draws one such batch. Script-side setters write
 * fields under the Lepton.SCENE lock because rendering reads them, and COLLADA models keep an
 * editable, animatable transform list per object that is applied on top of the position, rotation
 * and scale fields.
 */
package com.brivorio.android.lepton;

import android.opengl.GLES20;
import android.util.Log;

import com.google.ar.core.Anchor;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import org.xml.sax.Attributes;

/**
 * Nodes form one tree under Lepton.SCENE. The traversals read the children array, which structural
 * edits rebuild from the editable childrenVector list and which createChildrenArrays builds once
 * after parsing.
 */
public class LeptonObject {

    /**
     * Result of the screen projection helpers: x and y are framebuffer pixels with y growing
     * downward, and z is the projected depth, which trackHotspot treats as behind the camera at 1
     * or more.
     */
    class ScreenCoords {
        public int  x;
        public int  y;
        public float z;
    }

    /**
     * Key in Lepton.MODEL.objects; cloning or rebuilding with an existing ID replaces the earlier
     * entry under the same parent.
     */
    public String                 objID;
    public String                 desc;
    /**
     * Taken from the incremented Lepton.MODEL.objectCount when the object is built, and packed
     * into the hotspot key color by setObjectColor.
     */
    public int                      objIndex;
    /**
     * Position in the parent's space. The XML constructor and the instance setPosition store z
     * negated; the static setPosition negates it only when Lepton.CONSISTENT_Z is set.
     */
    public float                    x;
    public float                    y;
    public float                    z;
    /**
     * Angles follow the same convention: theta is stored negated and applied about Y, phi about X,
     * psi about Z, in that order.
     */
    public float                    theta;
    public float                    phi;
    public float                    psi;
    /**
     * Pivot point: rotation and scaling are applied about it, so the pivot itself does not move
     * when the angles or the scale change.
     */
    public float                    pivX, pivY, pivZ;
    /**
     * The default of 1 keeps hasScaling false in calculateTransforms, so no scale matrix is
     * applied.
     */
    public float                    scaleX        = 1.0f;
    public float                    scaleY        = 1.0f;
    public float                    scaleZ        = 1.0f;
    /**
     * The XML default of -1 means the object inherits its parent's effective alpha instead of
     * having its own.
     */
    public float                    alpha;
    /**
     * Greater than 0 while a COLLADA rotation animation runs; 0 means none is running, and
     * pauseColladaAnimations sets it to 0 as well.
     */
    private double                  startColladaAnimationTime;
    /**
     * Target angles of the running rotation animation, reached when the eased progress gets to 1.
     */
    private float                   endTheta, endPhi, endPsi;
    /**
     * Angles at the moment the rotation animation started, read from the transform list by
     * getColladaAngles.
     */
    private float                   startTheta, startPhi, startPsi;
    /**
     * Current rotation angles found in the COLLADA list; getColladaAngles fills them, inserting
     * zero rotations for missing axes.
     */
    private float                   colladaTheta, colladaPhi, colladaPsi;
    /**
     * Length of the rotation animation, in the same time unit as Lepton.getTime.
     */
    private float                   colladaAnimationDuration;
    /**
     * Whether the running rotation adds to the start angles instead of replacing them.
     */
    private boolean                 incr;
    /**
     * Maps linear progress to eased progress; when null, animateColladaAngles uses the linear
     * value unchanged.
     */
    private Bezier                  easing;
    /**
     * Script function called with objID when a rotation animation ends with nothing queued; the
     * string "undefined" means no call.
     */
    private String                  callback;
    /**
     * Time already elapsed in the rotation animation when it was paused; resume subtracts it from
     * the current time.
     */
    private double                  pausedTime;
    /**
     * When set, the world transform becomes a pure translation to the transformed position,
     * dropping all parent and local rotation and scale.
     */
    public boolean                  billboardMode; /* billboarding is ON */
    public float                    du;
    public float                    dv;
    /**
     * Triangle count of the mesh; a vertex range covers faces * 3 vertices of 8 floats each.
     */
    public int                      faces;
    public int                      vertices;
    /**
     * Number of material runs; runs lie back to back in the vertex range.
     */
    public int                      matLen;
    /**
     * Triangles in each run, indexed like mat.
     */
    public int[]                    matCount;
    /**
     * Index into Lepton.MODEL.materials for each run.
     */
    public int[]                    mat;
    /**
     * Local transform must be rebuilt. calculateTransforms clears it after the rebuild unless a
     * COLLADA animation is still running.
     */
    public boolean                  dirty         = true;
    /**
     * Set whenever the local transform is rebuilt; getMinMaxY recomputes per-material reflection
     * visibility only while it is set.
     */
    public boolean                  dirtyVisibility = true;
    /**
     * Editable child list; children is the array copy the traversals use.
     */
    public Vector<LeptonObject>     childrenVector;
    public LeptonObject[]           children;
    /**
     * Whether this node has geometry to draw; groups have none.
     */
    public boolean                  hasMesh;
    /**
     * VERTEX_BUFFER holds geometry that render has not yet uploaded to a GL buffer.
     */
    private boolean                 boxMeshNotLoaded;
    /**
     * render compares each new upload against this size to decide whether the buffer can be
     * overwritten in place.
     */
    private int                     vboBytes;     /* size of the buffer this object allocated for its own mesh, 0 if none */
    /**
     * CPU copy of the vertices, 8 floats each. Clones share this array unless they are made from
     * an unloaded box mesh; it is set to null after spherical normals are applied when no material
     * of the object has alpha.
     */
    public float[]                  VERTEX_BUFFER;
    /**
     * Eight corner points of the object-space bounds, or null; Z-range, floor and mirror tests
     * skip or short-circuit objects without it.
     */
    public float[][]                bb            = null;
    /**
     * One bounding box per material run, used for per-run culling and for reflection visibility.
     */
    public BoundingBox[]            ombbox;
    /**
     * Value of the mesh element's bin attribute.
     */
    public String                   bin;
    /**
     * Product of local transforms from the scene down, without the camera; sent as the model
     * matrix when self shadows are on.
     */
    public float[]                  modelTransform;
    /**
     * Includes the camera, since the traversal starts from Lepton.MODELVIEW_MATRIX, so Z values
     * taken from it are eye-space depths.
     */
    public float[]                  worldTransform;
    /**
     * Projection times world (or reflected world) transform, refreshed by render before use and
     * reused by hotspot tracking.
     */
    public float[]                  projectionModelViewMatrix;
    /**
     * World transform under the floor-flip matrix, filled by calculateReflectionTransforms.
     */
    public float[]                  reflectionWorldTransform;
    /**
     * Scratch result of the bounds walks (parent product times local, from identity); also sent as
     * the model-view matrix in the reflection pass.
     */
    public float[]                  reflectionObjectTransform;
    /**
     * Rotation-only matrix for point lighting; created on first need and rebuilt with the local
     * transform.
     */
    public float[]                  normalTransform;
    /**
     * This object's own transform relative to its parent.
     */
    public float[]                  localTransform;
    /**
     * Alpha actually used for drawing after inheritance; 0 or less hides the object in render.
     */
    public float                    effectiveAlpha;
    /**
     * First vertex of this object's range inside the buffer selected by vboIndex.
     */
    public int                      vertexIndex;
    /**
     * Slot in vboID; 0 on a copied box mesh forces render to allocate a buffer of its own.
     */
    public int                      vboIndex;
    /**
     * Per run, -1 means no alpha triangles were found; a non-negative value counts the run's
     * leading triangles that are alpha.
     */
    public int[]                    alphaCount;
    public LeptonObject             parent;
    public Vector<LeptonObject>     ehlObject     = null;   /* List of mesh objects related to the EHL */
    public boolean                  ehlReady      = false;  /* this EHL object is ready to be rendered */
    public boolean                  isDuplicate   = false;
    public int                      index;
    public float[]                  minXYZ;
    public float[]                  maxXYZ;
    public float[]                  minUV;
    public float[]                  maxUV;
    public float                    floorY;
    public GlobeLattice             globeLattice;
    public boolean                  noFakeAlphas  = false;
    public EHL                      ehl;                    /* EHL of this object */
    /**
     * Hotspots whose screen position is reported while this object is drawn in the main pass.
     */
    public Vector<LeptonHotspot>    trackedHotspots = null;
    /**
     * Rotation commands queued while a rotation animation runs, started one by one as each
     * finishes.
     */
    private ArrayList<ColladaTransform.Postponed> postponedAnimations = new ArrayList<ColladaTransform.Postponed>();
    /**
     * Object drawn through its ehl instead of its own vertex range, and left out of the Z and
     * floor bounds.
     */
    public boolean                  isEHL;
    public boolean                  ehlIsRecalculated;
    public ShaderPostProc           shader;
    public Spline3D                 spline3D;
    public boolean                  isDiggerPlane = false;
    public boolean                  isPointLit   = false; /* The object is lit by the point lights */
    /**
     * render hands its uploaded box buffer to every object in this list.
     */
    private Vector<LeptonObject>    clones       = null; /* clones made from this object */

    /* Box parameters */
    private int                     width;
    /**
     * Last depth passed to setBoxAttrs; together with width it decides whether the box mesh is
     * rebuilt.
     */
    private int                     depth;
    /**
     * Write cursor into VERTEX_BUFFER while box vertices are added; each vertex advances it by 8.
     */
    private int                     trindex;
    /**
     * Texture units per world unit along X and Z, set by setBoxTexAttrs and used by setObjectMesh
     * to derive UVs.
     */
    private float                   tileScaleU, tileScaleV;
    /**
     * Material of a script-built box or textured box, created or looked up on the first call only.
     */
    private LeptonMaterial          boxMaterial;
    public boolean                  isFloor;
    public  float                   frameWidth;
    public  float                   frameColorR;
    public  float                   frameColorG;
    public  float                   frameColorB;
    public  float                   boxTexWidth;
    public  float                   boxTexDepth;
    /**
     * An accepted call stores its array here, so a later call with the same compared arguments
     * returns without rebuilding.
     */
    private String[]                origArgs      = null;   /* Last arguments of boxObjectTex or boxObjectMirror */
    public boolean                  isMirror;
    public boolean                  mirrorStencilRendered;  /* stencil was already set for the mirror */
    public float                    colorR;  /* mirror colorR, colorG, colorB, colorA */
    public float                    colorG;
    public float                    colorB;
    public float                    colorA;
    /**
     * Bit i stands for the mirror with stencilValue i + 1; behindSet marks bits already computed,
     * behind marks the ones found behind.
     */
    public int                      behind;   /* bitmask of the mirrors, behind which this object is located */
    public int                      behindSet;
    /**
     * Stencil reference written by the mirror quad; a mirror on a wall shares the wall's value.
     */
    public int                      stencilValue;
    public LeptonObject             mirrorOnWall;  /* object representing the wall on which the mirror is placed, or null if the mirror is on the plane */
    public boolean                  onWall;
    /**
     * Normalized-device bounds of the mirrors passed to updateMirrorScreenBB, reset by
     * initMirrorScreenBB.
     */
    public float                    mirrorScreenBB_X0;
    public float                    mirrorScreenBB_X1;
    public float                    mirrorScreenBB_Y0;
    public float                    mirrorScreenBB_Y1;
    public float                    mirrorScreenBB_Z0;
    public float                    mirrorScreenBB_Z1;
    /**
     * True after a rebuild with zero position, no rotation or scaling and no COLLADA list, letting
     * the world transform be a plain copy of the parent's.
     */
    private boolean                 hasIdentityTransform = false;
    public int                      occluding     = 0;
    /**
     * Scratch for one transformed vertex in sphericalNormals.
     */
    private float[]                 xyz           = new float[3];
    /**
     * Static scratch shared by calculateAllTransforms and getMinMaxXYZ, so those must not run at
     * the same time.
     */
    static float[]                  TEMP_MATRIX   = new float[16];

    /* COLLADA params */
    public ArrayList<ColladaTransform> transforms;
    /**
     * Deep snapshot of the list taken before the first script edit; resetColladaTransforms
     * restores from it.
     */
    public ArrayList<ColladaTransform> origTransforms;
    /**
     * Per-run flags computed in getMinMaxY; null until then, and render calls the bounds walk
     * while it is null.
     */
    private boolean[]               materialVisibleInReflection;
    private boolean                 visibleInReflection;
    /**
     * Set only when ARCore anchors are used; with LeptonARCore.MULTIOBJECT its world transform
     * comes from Lepton.arcore.
     */
    public Anchor                   anchor;               /* ARCore anchor */
    public float[]                  ARMinMax;
    /**
     * Per-object scratch matrix for COLLADA matrix products, recalcWorldTransform and the mirror
     * frame.
     */
    public float[]                  tempMatrix;
    /**
     * Shared static scratch; renderMirrorFrame allocates it when still null, and
     * recalcWorldTransform writes into it.
     */
    public static float[]           tempMatrix1;
    /**
     * Set when pauseColladaAnimations stopped a running rotation, so resume knows to restart it.
     */
    private boolean                 colladaAnimationPaused;

    /**
     * Guards the one-time change of the normals, since a second pass would shift them again.
     */
    private boolean                 sphericalNormalsApplied = false;  /* spherical normals have already been applied to the VERTEX_BUFFER */

    /**
     * Depth of the parse stack; slot 0 stays null, so top-level parsed objects get a null parent.
     */
    private static int              objectLevel;
    /**
     * Open object elements during parsing, 64 deep, so elements can nest at most 63 levels.
     */
    private static LeptonObject[]   objectStack;
    /**
     * Last reported hotspot pixel, shared by all hotspots, so a repeat at the same pixel is not
     * reported again.
     */
    private static int              lastHotspotX, lastHotspotY;
    /**
     * Reused output of the camera's minimum-angle interpolation during rotation animations.
     */
    private static LeptonView.EulerAngles out     = new LeptonView.EulerAngles();
    /**
     * Scratch for one transformed corner in getMinMaxXYZ.
     */
    static float[]                  minMaxXYZ     = new float[4];
    /**
     * Sum of faces over all meshes announced by startMesh since init.
     */
    private static int              totalTriangleCount;
    /**
     * Triangles whose vertex space has already been reserved; allocateVBO() reserves only the
     * difference.
     */
    public static int               allocatedTriangleCount;
    /**
     * Last slot handed out by allocateVBO; -1 after init, so the first allocation takes slot 0.
     */
    public static int               currentVBOIndex;
    public static String            RENDER_ONLY   = null; /* render given object ID only */
    private static float[]          mirrorVec0    = new float[3];
    private static float[]          mirrorVec1    = new float[3];
    private static float[]          mirrorVec2    = new float[3];
    private static float[]          mirrorVec3    = new float[3];
    private static float[]          screenCoord   = new float[3];
    public static final int         MAX_BUFFER_SIZE = 256 * 1024 * 1024;   /* the upper limit for a VBO buffer */
    /**
     * When true, objects faded below alpha 1 go to the alpha batches instead of the fading
     * batches.
     */
    public static boolean           RENDER_FADED_AS_ALPHA = true;
    /**
     * GL buffer names by slot; -1 marks a free slot. The array doubles when the slots run out.
     */
    public static int[]             vboID         = new int[] {-1,-1,-1,-1,-1,-1,-1,-1};
    private static String           TAG          = "Lepton";


    /* Creates a clone of the given object (with cloned children) under the given parent */
    public LeptonObject(LeptonObject obj, LeptonObject parent, String newObjID) {
        // The object is registered before its children are cloned, so the ID probing below already
        // sees this ID as taken.
        objID = newObjID;
        Lepton.MODEL.objects.put(objID, this);
        Lepton.MODEL.objectsVector.add(this);
        desc = obj.desc;
        objIndex = ++Lepton.MODEL.objectCount;
        x = obj.x;
        y = obj.y;
        z = obj.z;
        theta = obj.theta;
        phi = obj.phi;
        psi = obj.psi;
        pivX = obj.pivX;
        pivY = obj.pivY;
        pivZ = obj.pivZ;
        scaleX = obj.scaleX;
        scaleY = obj.scaleY;
        scaleZ = obj.scaleZ;
        alpha = obj.alpha;
        billboardMode = obj.billboardMode;
        du = 0;
        dv = 0;
        faces = obj.faces;
        vertices = obj.vertices;
        matLen = obj.matLen;
        // matCount, alphaCount, bounding data, the vertex buffer and the VBO range are shared with
        // the source. Only mat is copied; an object without a mesh has none.
        matCount = obj.matCount;
        if (obj.mat != null) {
            mat = new int[obj.mat.length];
            System.arraycopy(obj.mat, 0, mat, 0, mat.length);
        }
        childrenVector = null;
        hasMesh = obj.hasMesh;
        bin = obj.bin;
        // Fresh matrices keep the clone's transforms independent of the source.
        worldTransform = new float[16];
        projectionModelViewMatrix = new float[16];
        reflectionWorldTransform = new float[16];
        reflectionObjectTransform = new float[16];
        localTransform = new float[16];
        tempMatrix = new float[16];
        // Alpha starts as the copied value until the next transform pass applies inheritance.
        effectiveAlpha = alpha;
        dirty = true;
        alphaCount = obj.alphaCount;
        this.parent = parent;
        index = obj.index;
        isPointLit = obj.isPointLit;
        vertexIndex = obj.vertexIndex;
        vboIndex = obj.vboIndex;
        minXYZ = obj.minXYZ;
        maxXYZ = obj.maxXYZ;
        minUV = obj.minUV;
        maxUV = obj.maxUV;
        isEHL = false;
        ehlIsRecalculated = false;
        // Bounds are shared by reference, so a later rebuild of the source's box replaces its own
        // arrays without touching the clone.
        bb = obj.bb;
        ombbox = obj.ombbox;
        VERTEX_BUFFER = obj.VERTEX_BUFFER;
        if (obj.boxMeshNotLoaded) {  /* the clone gets its own copy of the box mesh */
            // With vboIndex 0, render allocates a new buffer for this copy instead of overwriting
            // the source's.
            vboIndex = 0;
            VERTEX_BUFFER = new float[obj.VERTEX_BUFFER.length];
            System.arraycopy(obj.VERTEX_BUFFER, 0, VERTEX_BUFFER, 0, obj.VERTEX_BUFFER.length);
            boxMeshNotLoaded = true;
        }
        // Without a parent the clone is registered but not placed in the tree, so no traversal
        // reaches it.
        if (parent != null) {
            /* replace an older object with the same ID */
            for (int i = 0; i < parent.childrenVector.size(); i++) {
                // An existing child with the same ID leaves the tree, so repeating a copy replaces
                // instead of duplicating.
                if (parent.childrenVector.elementAt(i).objID.equals(newObjID)) {
                    parent.childrenVector.removeElementAt(i);
                    break;
                }
            }
            // The stale entry also leaves the source's clone list, because this clone is added to
            // it again at the end.
            if (obj.clones != null) {
                for (int i = 0; i < obj.clones.size(); i++) {
                    if (obj.clones.elementAt(i).objID.equals(newObjID)) {
                        obj.clones.removeElementAt(i);
                        break;
                    }
                }
            }
            // The array the traversals read is rebuilt from the vector after each change.
            parent.childrenVector.add(this);
            int n = parent.childrenVector.size();
            parent.children = new LeptonObject[n];
            for (int i = 0; i < n; i++)
                parent.children[i] = parent.childrenVector.elementAt(i);
        }
        // Each source child is cloned recursively under this clone; the nested call appends to
        // childrenVector through the parent branch above.
        if (obj.childrenVector != null) {
            childrenVector = new Vector<LeptonObject>();
            for (int i = 0; i < obj.childrenVector.size(); i++) {
                LeptonObject child = obj.childrenVector.elementAt(i);
                String cloneID = "";
                // Takes the first free suffix from 0 to 999; for example, with lamp_Clone_0
                // already in the map, the child lamp gets lamp_Clone_1.
                for (int j = 0; j < 1000; j++) {
                    cloneID = child.objID + "_Clone_" + j;
                    if (Lepton.MODEL.objects.get(cloneID) == null)
                        break;
                }
                new LeptonObject(child, this, cloneID);
            }
            children = new LeptonObject[childrenVector.size()];
            childrenVector.toArray(children);
        }
        // A deep copy, so script edits and animations on the clone leave the source's transform
        // list alone.
        if (Lepton.MODEL.COLLADA)
            transforms = obj.cloneColladaTransforms();
        else
            transforms = null;
        // The source remembers its clones so a later box upload can give them its buffer.
        if (obj.clones == null)
            obj.clones = new Vector<LeptonObject>();
        obj.clones.add(this);
    }


    /* Creates an empty object under the given parent (the scene if parentID is null) */
    public LeptonObject(String newObjID, String parentID) {
        objID = newObjID;
        Log.d(TAG, "object " + objID + " child of " + (parent == null ? "Scene" : parent.objID));
        Lepton.MODEL.objects.put(objID, this);
        Lepton.MODEL.objectsVector.add(this);
        // A null parentID attaches the object to the scene root.
        if (parentID == null)
            parent = Lepton.SCENE;
        else if ((parent = Lepton.MODEL.objects.get(parentID)) == null) {
            // The object is already in the ID maps when an unknown parentID stops construction
            // here.
            UI.printError("Invalid parentID parameter of createEHL");
            return;
        }
        // The parent's list is created on demand and its array is rebuilt so the new child is
        // drawn.
        if (parent.childrenVector == null)
            parent.childrenVector = new Vector<LeptonObject>();
        parent.childrenVector.add(this);
        parent.children = new LeptonObject[parent.childrenVector.size()];
        parent.childrenVector.toArray(parent.children);
        desc = null;
        objIndex = ++Lepton.MODEL.objectCount;
        // Alpha 1 rather than the XML default of -1, so the object does not inherit the parent's
        // alpha.
        alpha = 1.0f;
        billboardMode = false;
        Log.d(TAG, "object " + objIndex + " " + objID + " x=" + x + " y=" + y + " z=" + z + " alpha=" + alpha + " billboardMode=" + billboardMode);
        faces = 0;
        vertices = 0;
        matLen = 0;
        matCount = null;
        mat = null;
        childrenVector = null;
        hasMesh = false;
        bin = null;
        worldTransform = new float[16];
        projectionModelViewMatrix = new float[16];
        reflectionWorldTransform = new float[16];
        reflectionObjectTransform = new float[16];
        localTransform = new float[16];
        effectiveAlpha = alpha;
        dirty = true;
        alphaCount = null;
        index = 0;
        vertexIndex = 0;
        minXYZ = new float[3];
        maxXYZ = new float[3];
        minUV = new float[3];
        maxUV = new float[3];
        // transforms stays null, so calculateTransforms applies only position, rotation, scale and
        // pivot, even in a COLLADA model.
        isEHL = false;
        ehlIsRecalculated = false;
    }


    /**
     * Builds an object from one parsed element; startObject sets its parent and puts it on the
     * parse stack.
     */
    public LeptonObject(Attributes attrs) {
        objID = LeptonModel.getStringValue(attrs, "id", null);
        Lepton.MODEL.objects.put(objID, this);
        Lepton.MODEL.objectsVector.add(this);
        desc = LeptonModel.getStringValue(attrs, "desc", null);
        objIndex = ++Lepton.MODEL.objectCount;
        x = LeptonModel.getFloatValue(attrs, "x", 0.0F);
        y = LeptonModel.getFloatValue(attrs, "y", 0.0F);
        // Z, theta and pivZ are stored negated; the instance setters negate the same values, so
        // stored fields stay in one convention.
        z = -LeptonModel.getFloatValue(attrs, "z", 0.0F);
        theta = -LeptonModel.getFloatValue(attrs, "theta", 0.0F);
        phi = LeptonModel.getFloatValue(attrs, "phi", 0.0F);
        psi = LeptonModel.getFloatValue(attrs, "psi", 0.0F);
        pivX = LeptonModel.getFloatValue(attrs, "pivX", 0.0F);
        pivY = LeptonModel.getFloatValue(attrs, "pivY", 0.0F);
        pivZ = -LeptonModel.getFloatValue(attrs, "pivZ", 0.0F);
        scaleX = LeptonModel.getFloatValue(attrs, "scaleX", 1.0F);
        scaleY = LeptonModel.getFloatValue(attrs, "scaleY", 1.0F);
        scaleZ = LeptonModel.getFloatValue(attrs, "scaleZ", 1.0F);
        // A missing alpha attribute yields -1, which means the object inherits its parent's alpha.
        alpha = LeptonModel.getFloatValue(attrs, "alpha", -1.0F);
        billboardMode = LeptonModel.getBooleanValue(attrs, "billboard", false);

        du = 0;
        dv = 0;
        faces = 0;
        vertices = 0;
        matLen = 0;
        matCount = null;
        mat = null;
        childrenVector = null;
        hasMesh = false;
        bin = null;
        worldTransform = new float[16];
        projectionModelViewMatrix = new float[16];
        reflectionWorldTransform = new float[16];
        reflectionObjectTransform = new float[16];
        localTransform = new float[16];
        tempMatrix = new float[16];
        effectiveAlpha = alpha;
        dirty = true;
        alphaCount = null;
        this.parent = parent;
        index = 0;
        vertexIndex = 0;
        minXYZ = new float[3];
        maxXYZ = new float[3];
        minUV = new float[3];
        maxUV = new float[3];
        isEHL = false;
        ehlIsRecalculated = false;

        // A target attribute turns the object into an EHL that is drawn through its EHL and queued
        // in the model's EHL list.
        String target = LeptonModel.getStringValue(attrs, "target", null);
        if (target != null) {
            isEHL = true;
            alphaCount = null;
            ehl = new EHL(this, attrs);      /* create the EHL and the object */
            if (Lepton.MODEL.ehlVector == null)
                Lepton.MODEL.ehlVector = new Vector<EHL>();
            Lepton.MODEL.ehlVector.add(ehl);   /* add the EHL for rendering */
        }
        // An empty list that addTransform fills in document order while the element is open.
        if (Lepton.MODEL.COLLADA)
            transforms = new ArrayList<ColladaTransform>(4);
        else
            transforms = null;
    }


    /**
     * Must run before parsing a model: it clears the parse stack, the triangle counters and all
     * VBO slots.
     */
    public static void init() {
        objectLevel = 0;
        // Slot 0 stays null, which gives top-level parsed objects a null parent.
        objectStack = new LeptonObject[64];
        totalTriangleCount = 0;
        allocatedTriangleCount = 0;
        currentVBOIndex = -1;
        LeptonRenderer.currentVBO = -1;
        Arrays.fill(vboID, -1);
    }

    /**
     * Drops the parse stack after loading; startObject and startMesh cannot be used until init
     * runs again.
     */
    public static void freeStack() {
        objectStack = null;
    }


    /**
     * Pushes a new object whose parent is the element currently on top; only the parent's
     * childrenVector is updated, and children arrays come later from createChildrenArrays.
     */
    public static LeptonObject startObject(Attributes attrs) {
        LeptonObject obj = new LeptonObject(attrs);
        obj.parent = objectStack[objectLevel];
        objectStack[++objectLevel] = obj;
        if (obj.parent != null) {
            if (obj.parent.childrenVector == null)
                obj.parent.childrenVector = new Vector<LeptonObject>();
            obj.parent.childrenVector.add(obj);
        }
        return obj;
    }


    /**
     * Pops one level and must pair with each startObject, or later elements attach to the wrong
     * parent.
     */
    public static void endObject() {
        objectLevel--;
    }


    /**
     * Applies to the object on top of the stack and adds its faces to the total that allocateVBO()
     * reserves space for.
     */
    public static void startMesh(Attributes attrs) {
        LeptonObject obj = objectStack[objectLevel];
        obj.bin = LeptonModel.getStringValue(attrs, "bin", null);
        obj.faces = LeptonModel.getIntValue(attrs, "faces", 0);
        obj.vertices = LeptonModel.getIntValue(attrs, "vertices", 0);
        obj.hasMesh = true;
        totalTriangleCount += obj.faces;
    }


    /**
     * Appends one COLLADA transform to the object on top of the stack; unknown types are ignored.
     */
    public static void addTransform(String type, Attributes attrs) {
        LeptonObject obj = objectStack[objectLevel];
        ColladaTransform transform = new ColladaTransform(type);
        transform.sid = LeptonModel.getStringValue(attrs, "sid", null);
        // A matrix transform without a matrix attribute is not added.
        if (type.equals("transform")) {
            String s = LeptonModel.getStringValue(attrs, "matrix", null);
            if (s != null) {
                transform.loadMatrix(s);
                obj.transforms.add(transform);
            }
        }
        else if (type.equals("translate")) {
            String s = LeptonModel.getStringValue(attrs, "xyz", null);
            transform.loadVector(s);
            obj.transforms.add(transform);
        }
        else if (type.equals("rotate")) {
            String s = LeptonModel.getStringValue(attrs, "angle", null);
            transform.loadVector(s);
            obj.transforms.add(transform);
        }
        else if (type.equals("scale")) {
            String s = LeptonModel.getStringValue(attrs, "scale", null);
            transform.loadVector(s);
            obj.transforms.add(transform);
        }
    }


    /**
     * @return the totalTriangleCount
     */
    public static int sceneTriangleCount() {
        return totalTriangleCount;
    }


    /** allocates VBO for all materials */
    public static int allocateVBO() {
        // Each triangle needs 3 vertices of 8 floats of 4 bytes, that is 96 bytes; 1000 triangles
        // not yet reserved give 96000 bytes.
        int allocBytes = 4 * (3 * 8) * (totalTriangleCount - allocatedTriangleCount);/* allocate remaining space only */
        // Larger remainders are capped, so one call reserves at most 256 MiB and
        // allocatedTriangleCount is left for the caller to advance.
        if (allocBytes > MAX_BUFFER_SIZE)
            allocBytes = MAX_BUFFER_SIZE;  /* the limitation for a buffer size */
        int ind = allocateVBO(allocBytes);
        return ind;
    }


    /** allocates VBO for currentMaterial*/
    public static int allocateVBO(int sceneByteSize) {
        // Each call takes the next slot; a slot that already names a buffer is returned without
        // new storage, so it keeps its first size.
        currentVBOIndex++;
        // Example: the ninth call reaches slot 8 of 8, the array grows to 16, and the new slots
        // start as -1.
        if (currentVBOIndex >= vboID.length) {
            int len = vboID.length * 2;
            int[] newVboId = new int[len];
            System.arraycopy(vboID, 0, newVboId, 0, vboID.length);
            for (int j = vboID.length; j < len; j++)
                newVboId[j] = -1;
            vboID = newVboId;
        }
        if (vboID[currentVBOIndex] == -1) {
            // Writes the new GL name straight into vboID at this slot, then binds it.
            GLES20.glGenBuffers(1, vboID, currentVBOIndex);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboID[currentVBOIndex]);
            // Passing null reserves storage without data; uploads later fill it with
            // glBufferSubData.
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, sceneByteSize, null, GLES20.GL_STATIC_DRAW);
            Log.d(TAG, "******** VBO "+currentVBOIndex +" Allocated ******** size="+(sceneByteSize)+" bytes");
        }
        return currentVBOIndex;
    }


    /**
     * Deletes every named buffer and frees all slots; currentVBOIndex is reset only by init.
     */
    public static void releaseVBO() {
        for(int i=0;i<vboID.length;i++){
            if(vboID[i] != -1) {
                GLES20.glDeleteBuffers(1, vboID, i);
                vboID[i] = -1;
            }
        }
    }


    /* deep copy of the COLLADA transformations */
    private ArrayList<ColladaTransform> cloneColladaTransforms() {
        // Copies type and matrix or vector only; sid and animation state are not carried over, and
        // a null list gives null.
        ArrayList<ColladaTransform> list = new ArrayList<ColladaTransform>();
        if (transforms == null)
            return null;
        for (int i = 0; i < transforms.size(); i++) {
            ColladaTransform transform = transforms.get(i);
            if (transform.type.equals("transform")) {
                ColladaTransform copy = new ColladaTransform("transform");
                copy.matrix = new float[16];
                System.arraycopy(transform.matrix, 0, copy.matrix, 0, 16);
                list.add(copy);
            } else {
                ColladaTransform copy = new ColladaTransform(transform.type);
                copy.vector = new float[transform.vector.length];
                System.arraycopy(transform.vector, 0, copy.vector, 0, transform.vector.length);
                list.add(copy);
            }
        }
        return list;
    }


    /**
     * The lock matters because rendering reads position while building matrices; z is stored
     * negated.
     */
    public void setPosition(float x, float y, float z) {
        synchronized (Lepton.SCENE) {
            this.x = x;
            this.y = y;
            this.z = -z;
            dirty = true;
        }
    }

    /**
     * Theta is stored negated, as in the XML constructor.
     */
    public void setOrientation(float theta, float phi, float psi) {
        synchronized (Lepton.SCENE) {
            this.theta = -theta;
            this.phi = phi;
            this.psi = psi;
            dirty = true;
        }
        Log.w(TAG, "***** setOrientation " + objID + "  " + this.theta+" "+this.phi+" "+this.psi);
    }


    /**
     * Only this object changes; children follow only if their alpha is -1, or multiply by it in a
     * COLLADA model.
     */
    public void setAlpha(float alpha) {
        synchronized (Lepton.SCENE) {
            this.alpha = alpha;
            dirty = true;
        }
    }


    /* Changes the alpha of a branch, overriding alpha parameters of objects in the branch */
    public void setAlphaWithChildren(float alpha) {
        // effectiveAlpha is written at once so the change shows before the next transform pass;
        // each child is then overridden recursively.
        Log.w(TAG, "***** setAlphaWithChildren " + objID +" alpha="+alpha);
        synchronized (Lepton.SCENE) {
            this.effectiveAlpha = alpha;
            this.alpha = alpha;
            dirty = true;
        }
        if (children != null) {
            int n = children.length;
            for (int i = 0; i < n; i++)
                children[i].setAlphaWithChildren(alpha);
        }
    }


    /**
     * An index of -1 means the object is looked up by ID.
     */
    public static void setScale(String objID, float x, float y, float z) {
        setScale(objID, x, y, z, -1);
    }


    /**
     * Only an index above 0 selects from objectsVector by position, so position 0 cannot be chosen
     * this way.
     */
    public static void setScale(String objID, float x, float y, float z, int objectIndex) {
        if (Lepton.MODEL == null || Lepton.MODEL.objects == null)
            return;
        LeptonObject obj;
		if (objectIndex > 0)
			obj = Lepton.MODEL.objectsVector.get(objectIndex);
		else
			obj = Lepton.MODEL.objects.get(objID);
        if (obj == null) {
            Log.e(TAG, "Invalid object ID in setScale: " + objID);
            return;
        }
        synchronized (Lepton.SCENE) {
            obj.scaleX = x;
            obj.scaleY = y;
            obj.scaleZ = z;
            obj.dirty = true;
        }
    }


    /**
     * Keeps the values of scale entries in scaleX..scaleZ, with the last one winning, and drops
     * the rest of the list; for example, scale (2,2,2) plus a rotation leaves only scale 2 and the
     * object's own angles.
     */
    private void deleteColladaTransforms() {
        if  (transforms == null)
            return;
        for (int i=0;i<transforms.size();i++) {
            ColladaTransform transform = transforms.get(i);
            if (transform.type.equals("scale")) {
                scaleX = transform.vector[0];  /* copy COLLADA scaling to usual scaling */
                scaleY = transform.vector[1];
                scaleZ = transform.vector[2];
            }
        }
        transforms = null;
    }


    /**
     * Runs once per frame on the root: it resets the EHL dirty flag, walks the tree, optionally
     * computes the floor-flipped copy, and updates EHLs if any node marked them.
     */
    public void calculateAllTransforms(boolean defineMinMaxZ, boolean cameraChanged) {
        EHL.dirties = false;
        // The Z range is rebuilt only when both flags are set; transformBoundingBox widens it
        // during the walk.
        if (defineMinMaxZ && cameraChanged) {
            Lepton.GLOBAL_MIN_Z = Float.POSITIVE_INFINITY;
            Lepton.GLOBAL_MAX_Z = Float.NEGATIVE_INFINITY;
        }

        // In a mirror pass the camera matrix is premultiplied by the mirror reflection, so the
        // whole tree is computed mirrored.
        if (LeptonMirror.MIRROR_PASS)
        	MatrUtil.multiply(TEMP_MATRIX, Lepton.MODELVIEW_MATRIX, LeptonMirror.mirrorReflectionTransform);
        else
            System.arraycopy(Lepton.MODELVIEW_MATRIX, 0, TEMP_MATRIX, 0, 16);

        synchronized(Lepton.SCENE) {
            calculateTransforms(TEMP_MATRIX, 1.0f, dirty, defineMinMaxZ, cameraChanged); // the root inherits full alpha
        }
        // Flips about the plane y = FLOOR_MIN_Y by translating, scaling Y by -1 and translating
        // back; a point at FLOOR_MIN_Y + 2 maps to FLOOR_MIN_Y - 2.
        if ((Lepton.REFLECTION_ENABLED) && Lepton.REFLECTION_VISIBLE && !VR.ACTIVE) {
            MatrUtil.translateApply(TEMP_MATRIX, 0, Lepton.FLOOR_MIN_Y, 0);
            MatrUtil.scaleApply(TEMP_MATRIX, 1, -1, 1); /* flip by Y */
            MatrUtil.translateApply(TEMP_MATRIX, 0, -Lepton.FLOOR_MIN_Y, 0);
            synchronized(Lepton.SCENE) {
                // The reflection walk always starts at Lepton.SCENE, whichever object this was
                // called on.
                Lepton.SCENE.calculateReflectionTransforms(TEMP_MATRIX);
            }
        }
        // EHLs are updated once after the whole walk rather than once per changed object.
        if (EHL.dirties) {
            EHL.updateEHLs();
        }
    }


    /**
     * Rebuilds this subtree's matrices and alpha. A node is recomputed when it, the camera or any
     * ancestor changed; clean subtrees are still visited so their children can be checked.
     */
    public void calculateTransforms(float[] PARENT_WORLD_TRANSFORM, float parentAlpha, boolean parentDirty, boolean defineMinMaxZ, boolean cameraChanged) {
        // Point lighting forces one pass for objects that have no normal matrix yet.
        if (dirty || cameraChanged || parentDirty || (Lepton.POINT_LIGHTS_ENABLED && normalTransform == null)) {
            // Example with parent alpha 0.8: own alpha -1 gives 0.8; own 0.5 gives 0.4 in a
            // COLLADA model and 0.5 otherwise.
            if (alpha == -1.0f)
                effectiveAlpha = parentAlpha;
            else if (Lepton.MODEL.COLLADA)
                effectiveAlpha = alpha * parentAlpha;
            else
                effectiveAlpha = alpha;
            // Billboards keep only the parent-transformed position; their rotation, scale and
            // pivot are ignored, and modelTransform is not updated.
            if (billboardMode)  {    /* billboardMode overrides everything */
                float[] worldXYZ = new float[4];
                MatrUtil.multiplyByVec4(worldXYZ, PARENT_WORLD_TRANSFORM, new float[] { x, y, z, 1 });
                MatrUtil.loadTranslate(localTransform, worldXYZ[0], worldXYZ[1], worldXYZ[2]);
                System.arraycopy(localTransform, 0, worldTransform, 0, 16);
            } else {
                // The local matrix is rebuilt only for the node's own changes; a changed ancestor
                // reuses it and only recombines.
                if (dirty || (Lepton.POINT_LIGHTS_ENABLED && normalTransform == null)) {
                	hasIdentityTransform = true;
                	if (Lepton.POINT_LIGHTS_ENABLED) {
                		if (normalTransform == null)
                			normalTransform = new float[16];
                		MatrUtil.loadIdentity(normalTransform);
                	}

                    if (x != 0 || y != 0 || z != 0)
                        hasIdentityTransform = false;

                    // The local matrix becomes T(pos) T(piv) Ry Rx Rz S T(-piv); the vertex at the
                    // pivot maps to pos + piv whatever the angles and scale are.
                    MatrUtil.loadTranslate(localTransform, x, y, z);

                    boolean hasRotation = theta != 0 || phi != 0 || psi != 0;
                    boolean hasScaling = scaleX != 1.0F || scaleY != 1.0F || scaleZ != 1.0F;
                    if (hasRotation || hasScaling) {
                    	hasIdentityTransform = false;
                        boolean hasPivot = pivX != 0 || pivY != 0 || pivZ != 0;
                        if (hasPivot)
                            MatrUtil.translateApply(localTransform, pivX, pivY, pivZ);
                        /* pivot */
                        if (Lepton.POINT_LIGHTS_ENABLED) {
                        // The normal matrix gets the same rotations but no translation or scale.
                        if (theta != 0) MatrUtil.rotateYApply(normalTransform, theta);
                        if (phi != 0) MatrUtil.rotateXApply(normalTransform, phi);
                        if (psi != 0) MatrUtil.rotateZApply(normalTransform, psi);
                        }
                        if (theta != 0) MatrUtil.rotateYApply(localTransform, theta);
                        if (phi != 0) MatrUtil.rotateXApply(localTransform, phi);
                        if (psi != 0) MatrUtil.rotateZApply(localTransform, psi);
                        if (hasScaling)
                            MatrUtil.scaleApply(localTransform, scaleX, scaleY, scaleZ);
                        if (hasPivot)
                            MatrUtil.translateApply(localTransform, -pivX, -pivY, -pivZ);
                        /* pivot */
                    }

                    boolean animating = false;
                    // COLLADA transforms are applied in list order on top of the canonical ones.
                    // Any animation step that is still running sets animating.
                    if (Lepton.MODEL.COLLADA && transforms!=null) {
                    	hasIdentityTransform = false;
                        // The rotation animation writes its current angles into the rotate entries
                        // before the loop below reads them.
                        if (startColladaAnimationTime > 0)
                            animating |= animateColladaAngles();  /* sets dirty and animates the angles */
                    	ColladaTransform ct;
                    	for (int i=0;i<transforms.size();i++) {
                    		ct = transforms.get(i);
                    		switch (ct.enumType) {
                    		case TRANSFORM:
                                // tempMatrix is allocated by the clone and XML constructors; the
                                // empty-object constructor leaves transforms null, so this case is
                                // not reached for those objects.
                                MatrUtil.multiply(tempMatrix, localTransform, ct.matrix);
                                System.arraycopy(tempMatrix, 0, localTransform, 0, 16);
                                break;
                    		case TRANSLATE:
                                // An animated translation updates its vector before it is applied,
                                // so the matrix shows the current frame's value.
                                if (ct.startAnimationTime > 0)
                                    animating |= ct.animate(this); /* returns true if this Transformation is animating */
                                MatrUtil.translateApply(localTransform, ct.vector[0], ct.vector[1], ct.vector[2]);
                                break;
                    		case ROTATE:
                                // Rotate entries hold the axis in 0..2 and the angle in 3; a zero
                                // angle adds nothing and is skipped.
                                if (ct.vector[3] != 0.0f) {
                                    if (Lepton.POINT_LIGHTS_ENABLED)
                                        MatrUtil.rotateApply(normalTransform, ct.vector[3], ct.vector[0], ct.vector[1], ct.vector[2]);
                                    MatrUtil.rotateApply(localTransform, ct.vector[3], ct.vector[0], ct.vector[1], ct.vector[2]);
                    			}
                    			break;
                    		case SCALE:
                                if (ct.startAnimationTime > 0)
                                    animating |= ct.animate(this);  /* returns true if this Transformation is animating */
                    			MatrUtil.scaleApply(localTransform, ct.vector[0], ct .vector[1], ct.vector[2]);
                    			break;
                    		default:
                    			break;
                    		}
                    	}
                    }
                    // Any rebuilt object makes the renderer's minimum Y stale.
                    Lepton.dirtyMinY = true;
                    // While any animation runs the object stays dirty, so it is rebuilt again next
                    // frame.
                    dirty = animating;
                    dirtyVisibility = true;
                    
                    if (modelTransform == null)
                    	modelTransform = new float[16];
                    // Parents are processed before children, so the parent's model matrix is
                    // already current; the scene root uses its local matrix alone.
                    if (this == Lepton.SCENE)
                        System.arraycopy(localTransform, 0, modelTransform, 0, 16);
                    else if (parent != null && parent.modelTransform != null)
                        MatrUtil.multiply4x3(modelTransform, parent.modelTransform, localTransform);
                	else
                        System.arraycopy(localTransform, 0, modelTransform, 0, 16);

                    // Forces every descendant to recombine with the new matrix even if it is clean
                    // itself.
                    parentDirty = true;
                }
            }
            if (!billboardMode) {
                // With an identity local transform the parent's matrix is copied instead of
                // multiplied.
                if (hasIdentityTransform)
                    System.arraycopy(PARENT_WORLD_TRANSFORM, 0, worldTransform, 0, 16);
                else if (LeptonARCore.MULTIOBJECT && anchor != null) {
                    Lepton.arcore.getWorldTransform(this, PARENT_WORLD_TRANSFORM);
                }
                else
                    MatrUtil.multiply4x3(worldTransform, PARENT_WORLD_TRANSFORM, localTransform);
            }

            // A change here, or in any ancestor, marks this object's EHL and any EHLs that
            // reference it as needing an update.
            if (parentDirty) {
                if (isEHL) {
                    ehl.dirty = true;
                    EHL.dirties = true;
                }
                if (ehlObject != null) {
                    for (int i = 0; i < ehlObject.size(); i++) {
                        ehlObject.elementAt(i).ehl.dirty = true;
                        EHL.dirties = true;
                    }
                }
            }
            // Only visible, non-EHL meshes widen the Z range.
            if (defineMinMaxZ && cameraChanged)
                if (hasMesh && !isEHL && effectiveAlpha > 0.0) {
                    transformBoundingBox(worldTransform);
            }
        }
        // Children inherit this node's effective alpha and whether anything above them changed.
        if (children != null) {
            int n = children.length;
            for (int i = 0; i < n; i++) {
                if (children[i] != null)
                    children[i].calculateTransforms(worldTransform, effectiveAlpha, parentDirty, defineMinMaxZ, cameraChanged);
            }
        }
    }


    /* Recalculates the world transform from the local transforms of the parent chain. */
    public void recalcWorldTransform(float[] MATRIX) {
    	// Multiplies local transforms from the top of the chain down, without the camera; it
    	// writes each level's product into the parent's tempMatrix and the shared tempMatrix1,
    	// which must already be allocated.
    	if(parent==null)
    		System.arraycopy(localTransform, 0, MATRIX, 0, 16);
    	else {
    		parent.recalcWorldTransform(tempMatrix);
    		MatrUtil.multiply(tempMatrix1, tempMatrix, localTransform);
    		System.arraycopy(tempMatrix1, 0, MATRIX, 0, 16);
        }
    }


    /* recalculates the min and max Z from scratch */
    public void calculateMinMaxZ() {
        // Only alpha and the Z range are refreshed; the world matrices are used as they were last
        // computed.
        Lepton.GLOBAL_MIN_Z = Float.POSITIVE_INFINITY;
        Lepton.GLOBAL_MAX_Z = Float.NEGATIVE_INFINITY;
        calculateMinMaxZ(Lepton.MODELVIEW_MATRIX, alpha, dirty);
    }


    /* only calc min and max Z */
    public void calculateMinMaxZ(float[] PARENT_WORLD_TRANSFORM, float parentAlpha, boolean parentDirty) {
            // Uses the same alpha inheritance rule as calculateTransforms.
            if (alpha == -1.0f)
                effectiveAlpha = parentAlpha;
            else if (Lepton.MODEL.COLLADA)
                effectiveAlpha = alpha * parentAlpha;
            else
                effectiveAlpha = alpha;
        if (hasMesh && !isEHL && effectiveAlpha > 0.0)
            transformBoundingBox(worldTransform);

        if (children != null) {
            int n = children.length;
            for (int i = 0; i < n; i++) {
                if (children[i] != null)
                    children[i].calculateMinMaxZ(worldTransform, effectiveAlpha, parentDirty);
            }
        }
    }


    /* calculate world transform for objects in the reflection */
    /* this call is used as an alternative to calculateTransforms() when reflection is on. */
    private void calculateReflectionTransforms(float[] PARENT_WORLD_TRANSFORM) {
        // The reflection matrix is recomputed for every node on each call, without any dirty
        // checks.
        MatrUtil.multiply4x3(reflectionWorldTransform, PARENT_WORLD_TRANSFORM, localTransform);
        if (children != null) {
            int n = children.length;
            for (int i = 0; i < n; i++) {
                children[i].calculateReflectionTransforms(reflectionWorldTransform);
            }
        }
    }


    /**
     * Entry point of a draw pass on the root: it selects the shader, sets the root's matrices and
     * clears the bound-texture caches, then draws the tree.
     */
    public void renderScene() {
        if (!LeptonRenderer.RENDER_SHADOW)
            Shaders.useProgram(Shaders.MAIN_SHADER);
        if (LeptonRenderer.CHECK_GL_ERROR)
            LeptonRenderer.checkGLError("renderScene 0");
        // The root's world matrix becomes the current model-view matrix for this pass.
        System.arraycopy(worldTransform, 0, Lepton.MODELVIEW_MATRIX, 0, 16);
        if (LeptonRenderer.REFLECTION_PASS)
            MatrUtil.multiply(projectionModelViewMatrix, Lepton.PROJECTION_MATRIX, reflectionWorldTransform); /* 4x4 matrix */
        else {
            MatrUtil.multiply(projectionModelViewMatrix, Lepton.PROJECTION_MATRIX, worldTransform);
        }
        LeptonRenderer.setGlobalBufferObject(0, true); // not VBO

        // Setting -1 forces the first material of the pass to bind its textures again.
        LightMap.currentlyBoundLightMapTexID = -1;
        LeptonTexture.currentlyBoundTexture = -1;
        // The du and dv uniforms start at 0; objects set their own only while the greenscreen
        // shader is active.
        if (!LeptonRenderer.RENDER_DEPTH && !LeptonRenderer.RENDER_SHADOW) {
            Uniforms.setUniform1f(Uniforms.du, 0);
            Uniforms.setUniform1f(Uniforms.dv, 0);
        }
        render();
    }


    /**
     * Draws this object, then its children. An early return (hotspot or mirror pass during the
     * reflection pass, globe lattice, behind the current mirror) also skips the children. The
     * scene-wide bounds walk runs while this mesh's per-run reflection flags are still missing.
     */
    public void render() {
        /* hotspot detection and mirror passes do not render the reflection */
        if ((Lepton.DETECT_HOTSPOTS || LeptonMirror.MIRROR_PASS) && LeptonRenderer.REFLECTION_PASS)
            return;

        /* calculate the reflection visibility once */
        if (materialVisibleInReflection == null && hasMesh && !isEHL && effectiveAlpha > 0)
            getMinMaxY();

        // A box or runtime mesh is uploaded on its first render. With vboIndex 0, or when the mesh
        // does not fit a buffer of its own (a buffer shared with the model or with the source of a
        // copy is not its own), it gets its own buffer sized to the mesh, and its data starts at
        // vertex 0. A two-triangle box is 48 floats, which is 192 bytes.
        if (boxMeshNotLoaded) {
            int size = VERTEX_BUFFER.length * 4;
            // Example: a box rebuilt at the same size is 192 bytes again, which fits the 192-byte
            // buffer and overwrites it; growing to 384 bytes takes a new buffer.
            if (vboIndex == 0 || size > vboBytes) {
                // A new buffer always takes the next slot; the old slot is left allocated.
                vboIndex = allocateVBO(size);
                vboBytes = size;
            }
            // Uploaded meshes start at vertex 0 of their own buffer.
            vertexIndex = 0;
            LeptonRenderer.setGlobalBufferObject(vboIndex, true); // VBO
            GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 0, size, FloatBuffer.wrap(VERTEX_BUFFER));
            if(isMirror) {
            	for(int i=0;i<6;i++)
            		Log.w(TAG, VERTEX_BUFFER[i*8]+" "+VERTEX_BUFFER[i*8+1]+" "+VERTEX_BUFFER[i*8+2]+" "+VERTEX_BUFFER[i*8+3]+" "+VERTEX_BUFFER[i*8+4]+" "+VERTEX_BUFFER[i*8+5]+" "+VERTEX_BUFFER[i*8+6]+" "+VERTEX_BUFFER[i*8+7]);
            }
            // Cleared here so the next frame does not upload again.
            boxMeshNotLoaded = false;
            // Clones use the buffer just uploaded, including clones that had taken their own copy
            // of the unloaded mesh.
            if (clones != null)
                for (int i = 0; i < clones.size(); i++) {
                    LeptonObject clone = clones.elementAt(i);
                    clone.vboIndex = vboIndex;
                    clone.vertexIndex = vertexIndex;
                    clone.boxMeshNotLoaded = false;
                }
        }

        // Mirror quads are drawn by renderMirrorObject, so a mirror's children are not drawn from
        // here.
        if (isMirror)
            return;

        // In a mirror pass the wall holding the rendered mirror is not drawn.
        if (this == LeptonMirror.EXCLUDE_WALL && LeptonMirror.MIRROR_PASS)
            return;

        // Runs once per mesh with the camera distance at that moment; setting
        // sphericalNormalsScale to 0 turns it off.
        if (Lepton.SPHERICAL_NORMALS)  /* (re)calculate spherical normals */
            if (!sphericalNormalsApplied && hasMesh && !isEHL)  /* if not yet */
                if (Lepton.MODEL.sphericalNormalsScale > 0) {   /* cancelled with sphericalNormalsScale=0 */
                    float d = LeptonView.CAMERA.dist;
                    Log.e(TAG, "Calc sph normals for "+objID+" dist="+d);
                    // The center passed is (0, 0, -d) with d the current camera distance, and the
                    // count is every vertex of the mesh.
                    sphericalNormals(worldTransform, VERTEX_BUFFER, faces * 3, Lepton.MODEL.sphericalNormalsScale, 0, 0, -d);
                    // The changed vertices overwrite this object's range: the byte offset is
                    // vertexIndex * 32 and the length is faces * 96 bytes.
                    GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, vertexIndex * 8 * 4, faces * 3 * 8 * 4, FloatBuffer.wrap(VERTEX_BUFFER));
                    /* remove the vertex buffer to free memory */
                    /* it is still preserved for object mesh with alphas */
                    if (!hasAlphaTriangles())
                        VERTEX_BUFFER = null;
                    // Set even when the vertex buffer was dropped above, so the change is never
                    // repeated.
                    sphericalNormalsApplied = true;
                }

        boolean matrixSet = false;  /* projectionModelViewMatrix is already calculated for hotspot tracking */
        // Tracked hotspots are reported only in the main color pass, and the fresh matrix is
        // reused by the draw below.
        if (!LeptonRenderer.REFLECTION_PASS && !LeptonRenderer.RENDER_DEPTH && !LeptonRenderer.RENDER_SHADOW
                && trackedHotspots != null && trackedHotspots.size() > 0) {
            MatrUtil.multiply(projectionModelViewMatrix, Lepton.PROJECTION_MATRIX, worldTransform);
            for (int i = 0; i < trackedHotspots.size(); i++) {
            trackHotspot(trackedHotspots.elementAt(i));
        }
            matrixSet = true;
        }

        // The single legacy tracked hotspot also counts calls; trackHotspot acts on every third
        // one.
        if (!LeptonRenderer.REFLECTION_PASS && !LeptonRenderer.RENDER_DEPTH && !LeptonRenderer.RENDER_SHADOW
                && Lepton.TRACK_HOTSPOT != null && objID.equals(Lepton.TRACK_HOTSPOT.objectID)) {
        	MatrUtil.multiply(projectionModelViewMatrix, Lepton.PROJECTION_MATRIX, worldTransform);
        	trackHotspot(Lepton.TRACK_HOTSPOT);
        	LeptonRenderer.trackCount++;
        	matrixSet = true;
        }

        // A spline replaces the mesh drawing of this object in the main color pass.
        if (spline3D != null && effectiveAlpha > 0 && !LeptonRenderer.REFLECTION_PASS
                && !LeptonRenderer.RENDER_DEPTH && !LeptonRenderer.RENDER_SHADOW) {
        	MatrUtil.multiply(projectionModelViewMatrix, Lepton.PROJECTION_MATRIX, worldTransform);
        	spline3D.renderSpline3D(false);
        } else if ((hasMesh || isEHL) && effectiveAlpha > 0.0) {
        	// Objects found behind the mirror plane are dropped from the mirror pass together with
        	// their children.
        	if (LeptonMirror.MIRROR_PASS && behindTheMirror(LeptonMirror.RENDERED_MIRROR))
            	return;

            boolean pointLightsEnabled = false;
            // Point-lit objects switch to the point-light shader with blending off; others return
            // to the main shader.
            if (Lepton.POINT_LIGHTS_ENABLED && !LeptonRenderer.REFLECTION_PASS && !LeptonRenderer.RENDER_DEPTH && !LeptonRenderer.RENDER_SHADOW && !Lepton.RENDER_FOR_DIGGER) {
                if (isPointLit) {
                    pointLightsEnabled = true;
                    Shaders.useProgram(Shaders.POINT_LIGHT_SHADER);
                    PointLights.setNormalMatrix(this);
                    GLES20.glDisable(GLES20.GL_BLEND);
                } else
                    Shaders.useProgram(Shaders.MAIN_SHADER);
            }
            // The reflection pass draws with the floor-flipped world matrix.
            if (LeptonRenderer.REFLECTION_PASS) {
                MatrUtil.multiply(projectionModelViewMatrix, Lepton.PROJECTION_MATRIX, reflectionWorldTransform); /* 4x4 matrix */
            }
            else if (!matrixSet) {
                MatrUtil.multiply(projectionModelViewMatrix, Lepton.PROJECTION_MATRIX, worldTransform);
            }

            // A globe lattice draws instead of the mesh, and its return skips the children.
            if (globeLattice != null) {
                globeLattice.renderLattice();
                return;
            }

            // The greenscreen shader reads this object's du and dv uniforms.
            if (!isPointLit && !LeptonRenderer.RENDER_DEPTH && !LeptonRenderer.RENDER_SHADOW
                    && LeptonMaterial.greenscreenShader != -1) {
                Uniforms.setUniform1f(Uniforms.du, du);
                Uniforms.setUniform1f(Uniforms.dv, dv);
            }

            // In hotspot detection the object is drawn in a flat key color that encodes objIndex.
            if (Lepton.DETECT_HOTSPOTS)
                setObjectColor(objIndex);

            // A non-null RENDER_ONLY limits drawing to the object with that ID.
            if (RENDER_ONLY == null || objID.equals(RENDER_ONLY)) {
                // The per-material path runs unless this is a shadow-map pass with shadows on for
                // a fully opaque object, which takes the single draw in the else branch.
                if (!(Lepton.SHADOW_VISIBLE || Lepton.SELF_SHADOWS) || !LeptonRenderer.RENDER_SHADOW || effectiveAlpha != 1)
                {
                    /* Loop through the object materials */
                    int offset = 0;
                    // offset counts vertices: with matCount {4, 6}, run 0 covers vertices 0 to 11
                    // and run 1 starts at 12.
                    boolean objectUniformsSet = false;
                    for (int m = 0; m < matLen; m++) {
                        int faceOffset = offset;
                        int faceCount = matCount[m];
                        int matIndex = mat[m];
                        offset += faceCount*3;
                        LeptonMaterial material = Lepton.MODEL.materials.get(matIndex);
                        // Runs with alpha at or below 0.01 are neither drawn nor queued.
                        if (material.alpha <= 0.01f)
                            continue; /* do not render this material because it has zero alpha */
                        // Per-run culling against the projected bounds; every non-EHL mesh drawn
                        // with OM_CULL needs a box per run.
                        if (Lepton.OM_CULL && !Lepton.RENDER_FOR_DIGGER && !isEHL && ombbox[m].isCulled(projectionModelViewMatrix)) {
                        	continue;
                        }

                        boolean alphaMaterial = material.hasAlpha();
                        boolean fadingMaterial = effectiveAlpha < 1 ? true : false;
                        // Faded objects are treated like alpha materials when
                        // RENDER_FADED_AS_ALPHA is set, so they never reach the fading queue.
                        if (fadingMaterial && RENDER_FADED_AS_ALPHA) {
                            alphaMaterial = true;
                            fadingMaterial = false;
                        }
                        // During hotspot detection with ALLOW_HOTSPOTS_BEHIND_TRANSLUCENT,
                        // translucent runs are skipped entirely so hotspots behind them can be
                        // picked.
                        if (!Lepton.DETECT_HOTSPOTS || !LeptonRenderer.ALLOW_HOTSPOTS_BEHIND_TRANSLUCENT || !alphaMaterial && !fadingMaterial) {
                            // Hotspot detection draws every remaining run opaque in its key color.
                            boolean opaqueMaterial = Lepton.DETECT_HOTSPOTS ? true : !alphaMaterial && !fadingMaterial;
                            int opaqueStart = 0;  /* index of the first opaque triangle of the material */
                            // Translucent runs are queued with the renderer instead of drawn now;
                            // the reflection pass neither queues nor draws them.
                            if (!opaqueMaterial && !LeptonRenderer.REFLECTION_PASS) {
                                if (alphaMaterial) {  /* put alpha triangles passed from scene building (fake or materials) */
                                    if (Lepton.DETECT_FAKE_ALPHA) {
                                        // Only the leading alphaCount[m] triangles are treated as
                                        // alpha; for example, 10 triangles with alphaCount 3 queue
                                        // 9 vertices and draw the other 7 triangles from vertex
                                        // offset 9.
                                        if (alphaCount != null && alphaCount[m] != -1)  /* fake alpha found for this material */
                                        {
                                            if (alphaCount[m] > 0) { /* alpha triangles go first */
                                                LeptonRenderer.addAlphaBatch(this, material, vertexIndex + faceOffset, alphaCount[m] * 3, effectiveAlpha, isEHL, false, false);
                                            }
                                            if (faceCount - alphaCount[m] > 0) {
                                                opaqueStart = alphaCount[m];
                                                // Reached only when faded objects are not folded
                                                // into the alpha queue.
                                                if (fadingMaterial) { /* the rest of the triangles are fading */
                                                    int sizeOfRest = faceCount - opaqueStart;
                                                    if (sizeOfRest > 0) {
                                                        LeptonRenderer.addAlphaBatch(this, material, opaqueStart * 3 + (vertexIndex + faceOffset), sizeOfRest * 3, effectiveAlpha, isEHL, false, false);
                                                    }
                                                }
                                                else {
                                                    opaqueMaterial = true;  /* render the rest as opaque */
                                                }
                                            }
                                        } else {
                                            // Without a per-run count, or with -1, the whole run
                                            // is queued as alpha.
                                            LeptonRenderer.addAlphaBatch(this, material, vertexIndex + faceOffset, faceCount * 3, effectiveAlpha, isEHL, false, false);
                                        }
                                    } else {      /* regular alpha materials */
                                        // RENDER_OPAQUE_ONLY drops regular alpha runs entirely.
                                        if (!Lepton.RENDER_OPAQUE_ONLY) {
                                            LeptonRenderer.addAlphaBatch(this, material, vertexIndex + faceOffset, faceCount * 3, effectiveAlpha, isEHL, false, false);
                                        }
                                    }
                                } else if (fadingMaterial) {  /* put fading material */
                                    // Fading runs go to their own queue, drawn at the object's
                                    // effective alpha.
                                    LeptonRenderer.addFadingBatch(this, material, vertexIndex + faceOffset, faceCount * 3, effectiveAlpha, isEHL, false, false);
                                }
                            }
                            // Opaque runs are drawn now; material properties are skipped in the
                            // hotspot, depth and shadow passes.
                            if (opaqueMaterial) {  /* rendering opaque material */
                                /* apply material properties */
                                if (!Lepton.DETECT_HOTSPOTS && !LeptonRenderer.RENDER_DEPTH && !LeptonRenderer.RENDER_SHADOW)
                                    material.setMaterialProperties(effectiveAlpha, this, pointLightsEnabled);
                                // Matrix uniforms are set once per object before its first opaque
                                // run, and not at all while the greenscreen shader is active.
                                if (!objectUniformsSet && LeptonMaterial.greenscreenShader == -1) {
                                    Uniforms.setUniformMatrix4x4(Uniforms.modelViewProjectionMatrix, projectionModelViewMatrix);
                                    if (!LeptonRenderer.RENDER_SHADOW) { // no need in depth buffer generation
                                        // The reflection pass sends reflectionObjectTransform as
                                        // the model-view matrix.
                                        if (LeptonRenderer.REFLECTION_PASS)
                                            Uniforms.setUniformMatrix4x4(Uniforms.modelViewMatrix, reflectionObjectTransform);
                                        else
                                            Uniforms.setUniformMatrix4x4(Uniforms.modelViewMatrix, worldTransform);
                                    }
                                    // Self shadows need the camera-free model matrix, which only
                                    // the main shader receives here.
                                    if (Lepton.SELF_SHADOWS && Shaders.activeProgramIndex == Shaders.MAIN_SHADER) {
										Uniforms.setUniformMatrix4x4(Uniforms.modelMatrix, modelTransform);
                                    }
                                    objectUniformsSet = true;
                                }

                                /* Enable or disable back face culling */
                                if (Lepton.DETECT_HOTSPOTS)
                                    LeptonMaterial.enableCullFace(!material.backface);
                                // An EHL is drawn by its EHL object, and only once it is ready and
                                // EHL rendering is on.
                                if (isEHL) {
                                    if (ehlReady && (RENDER_ONLY == null || RENDER_ONLY.equals(objID)) && Lepton.RENDER_EHL)
                                        ehl.render();
                                }
                                else if (RENDER_ONLY == null || RENDER_ONLY.equals(objID)) {
                                    if (LeptonMaterial.greenscreenShader != -1)
                                        LeptonRenderer.checkGLError("Before Greenscreen rendering");
                                    // The draw starts after any alpha triangles at the front of
                                    // the run and covers the rest of it.
                                    if (!Lepton.RENDER_ALPHA_ONLY) {
                                        LeptonRenderer.setGlobalBufferObject(vboIndex, false); //VBO
                                        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, vertexIndex + faceOffset + opaqueStart * 3, (faceCount - opaqueStart) * 3);
                                    }
                                    // Triangle statistics are counted separately for the
                                    // reflection pass.
                                    if (LeptonRenderer.REFLECTION_PASS)
                                        Lepton.REFL_TRI_COUNT += faceCount - opaqueStart;
                                    else
                                        Lepton.TRI_COUNT += faceCount - opaqueStart;
                                    Lepton.BATCH_COUNT++;
                                    // The greenscreen shader serves one draw; afterwards the main
                                    // shader is restored and the flag cleared.
                                    if (LeptonMaterial.greenscreenShader != -1) {
                                        LeptonRenderer.checkGLError("After Greenscreen ");
                                        Shaders.useProgram(Shaders.MAIN_SHADER);
                                        LeptonMaterial.greenscreenShader = -1;
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    // The shadow map draws the whole mesh in one call with only the projection
                    // matrix uniform.
                    Uniforms.setUniformMatrix4x4(Uniforms.modelViewProjectionMatrix, projectionModelViewMatrix);
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLES, vertexIndex, faces * 3);
                    if (LeptonRenderer.CHECK_GL_ERROR)
                        LeptonRenderer.checkGLError("render shadow map tris ");
                }
            }
        }

        // Children are drawn after their parent and inherit nothing from this pass except what
        // calculateTransforms stored.
        if (children != null) {
            int n = children.length;
            for (int i = 0; i < n; i++) {
                children[i].render();
            }
        }
    }


    /**
     * renderBatch:
     * a) with loadMaterialAttrs == false the material attributes are already loaded by the renderer
     * b) with loadMaterialAttrs == true the material attributes of the batch are applied here
     */
    public void renderBatch(LeptonRenderer.AlphaBatch batch, boolean loadMaterialAttrs) {
        // Draws one queued batch with this object's matrices as render last set them, so it
        // belongs to the same pass. Hotspot detection uses the key color; otherwise the material
        // is applied unless the caller already did, in which case only face culling follows it.
        if (Lepton.DETECT_HOTSPOTS) {
            setObjectColor(objIndex);
        } else if (loadMaterialAttrs && (!Lepton.DETECT_HOTSPOTS) && (!LeptonRenderer.RENDER_DEPTH)) {
            batch.mat.setMaterialProperties(batch.effectiveAlpha, batch.object);
        } else {
            LeptonMaterial.enableCullFace(!batch.mat.backface);
        }
        // Per-object du and dv are sent only when the material attributes are loaded here.
        if (loadMaterialAttrs) {
        	Uniforms.setUniform1f(Uniforms.du, du);
        	Uniforms.setUniform1f(Uniforms.dv, dv);
        }
        Uniforms.setUniformMatrix4x4(Uniforms.modelViewProjectionMatrix, projectionModelViewMatrix);
        Uniforms.setUniformMatrix4x4(Uniforms.modelViewMatrix, worldTransform);

        // EHL batches are drawn by the batch object's EHL.
        if (batch.isEHL) {
            if (RENDER_ONLY == null || RENDER_ONLY == batch.object.objID)
                batch.object.ehl.render();
        }
        else if (RENDER_ONLY == null || RENDER_ONLY == batch.object.objID) {
            // batch.offset and batch.length count vertices, as queued by render, so the triangle
            // counter divides by 3.
            LeptonRenderer.setGlobalBufferObject(batch.object.vboIndex, false); //VBO
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, batch.offset, batch.length);
            Lepton.ALPHA_TRI_COUNT += batch.length / 3;
            Lepton.BATCH_COUNT++;
        }
    }


    // Only defines the min and max Z of the object
    private void transformBoundingBox(float[] MATRIX) {
        // Each of the eight corners is transformed by the given eye-space matrix and widens the
        // global Z range.
        if (bb == null) /* this object is duplicated from another one by copyObject() */
            return;
        float z;
        for (int i = 0; i < 8; i++) {
            z = MatrUtil.multiplyByVecZ(MATRIX, bb[i]);
            if (z < Lepton.GLOBAL_MIN_Z)
                Lepton.GLOBAL_MIN_Z = z;
            if (z > Lepton.GLOBAL_MAX_Z)
                Lepton.GLOBAL_MAX_Z = z;
        }
    }


    /* returns screen coordinates of the given point on the objects transformed by its world transform */
    public ScreenCoords screenCoords(float x, float y, float z) {
        // A hidden object's matrix is recomputed first because render did not refresh it.
        float[] out = new float[3];
        float[] xyz = new float[3];
        xyz[0] = x;
        xyz[1] = y;
        xyz[2] = z;
        if (effectiveAlpha == 0.0f) {  /* invisible object: its projection matrix was not updated while rendering */
            MatrUtil.multiply(projectionModelViewMatrix, Lepton.PROJECTION_MATRIX, worldTransform);
        }
        MatrUtil.multiplyProjectionByVec3(out, projectionModelViewMatrix, xyz);
        ScreenCoords pt = new ScreenCoords();
        // Maps normalized X to pixels: with a width of 1080, ndcX 0 gives 540.
        pt.x = Math.round((out[0] + 1.0f) / 2.0f * LeptonRenderer.framebufferWidth);
        int bottomY = LeptonRenderer.framebufferHeight - LeptonRenderer.TOOLBAR_HEIGHT; /* without toolbar */
        // Y counts from the top and scales by the height without the toolbar; with a height of
        // 2000, a toolbar of 100 and ndcY 0, the result is 2000 - 950 + 1 = 1051.
        pt.y = LeptonRenderer.framebufferHeight - Math.round((out[1] + 1.0f) / 2.0f * bottomY) + 1;
        pt.z = out[2];
        return pt;
    }


    /* variant for trackHotspot() */
    public ScreenCoords screenCoordsAsDrawn(float x, float y, float z) {
        // Uses the matrix render just set, without refreshing it, so it is only valid during the
        // draw pass.
        float[] out = new float[3];
        float[] xyz = new float[3];
        xyz[0] = x;
        xyz[1] = y;
        xyz[2] = z;
		MatrUtil.multiplyProjectionByVec3(out, projectionModelViewMatrix, xyz);
        ScreenCoords pt = new ScreenCoords();
        pt.x = Math.round((out[0] + 1.0f) / 2.0f * LeptonRenderer.framebufferWidth);
        int bottomY = LeptonRenderer.framebufferHeight - LeptonRenderer.TOOLBAR_HEIGHT; /* without toolbar */
        pt.y = LeptonRenderer.framebufferHeight - Math.round((out[1] + 1.0f) / 2.0f * bottomY) + 1;
        pt.z = out[2];
        return pt;
    }


    /**
     * Packs the low 9 bits of id into the top 3 bits of each channel: bits 0-2 go to blue, 3-5 to
     * green and 6-8 to red. For id 77 (binary 1 001 101) that gives b 160, g 32 and r 32 out of
     * 255, and ids above 511 repeat colors. With USE_FBO the color is black.
     */
    public static void setObjectColor(int id) {
        float r, g, b;
        if (LeptonHotspot.USE_FBO) {
            r = 0.0f; g = 0.0f; b = 0.0f;
        }
        else {
            b = ((id & 0x07) << 5) / 255.0f;
            g = (((id >> 3) & 0x07) << 5) / 255.0f;
            r = (((id >> 6) & 0x07) << 5) / 255.0f;
        }
        // Lighting, texturing and filtering are turned off so the key color reaches the buffer
        // unchanged.
        Uniforms.setUniform4f(Uniforms.color, r, g, b, 0);
        Uniforms.setUniform1i(Uniforms.isTextured, 0);
        Uniforms.setUniform1i(Uniforms.isLit, 0);
        Uniforms.setUniform1i(Uniforms.isFiltered, 0);
        GLES20.glDisable(GLES20.GL_BLEND); /* hotspot must be always opaque in their color key */
    }


    private void trackHotspot(LeptonHotspot hs) {
        // Acts only when LeptonRenderer.trackCount is a multiple of 3.
        if (LeptonRenderer.trackCount % 3 != 0)
            return;

        ScreenCoords coords = screenCoordsAsDrawn(hs.x, hs.y, hs.z);
        // Points outside the framebuffer are not reported.
        if (coords.x < 0 || coords.x > LeptonRenderer.framebufferWidth || coords.y < 0 || coords.y > LeptonRenderer.framebufferHeight)
            return;
        if (coords.z >= 1)  /* point is behind the camera */
            return;
        // Unchanged positions are skipped unless world Z is reported, because the Z can change
        // while the pixel does not.
        if (coords.x != lastHotspotX || coords.y != lastHotspotY || LeptonRenderer.TRACKED_HOTSPOT_Z) {
            // Pixels are divided by the scaled density when UI.USE_SCALED_DENSITY is set, so
            // scripts get density-independent units.
            float scaledDensity = UI.USE_SCALED_DENSITY ? Lepton.scaledDensity : 1.0f;
            // The legacy hotspot fires its own script event; the others append to a shared list as
            // id, x and y separated by spaces.
            if (hs == Lepton.TRACK_HOTSPOT) { /* old-style callback */
                UI.fireEvent("trackHotspot("+hs.hotspotID+"," + coords.x / scaledDensity + "," + coords.y / scaledDensity + ")");
                UI.postSceneChange();
            } else if (LeptonRenderer.trackedHotspotsList != null) {
                LeptonRenderer.trackedHotspotsList
                        .append(hs.hotspotID).append(" ")
                        .append(coords.x / scaledDensity).append(" ")
                        .append(coords.y / scaledDensity).append(" ");
                /* append the Z of the hotspot point in world space */
                if (LeptonRenderer.TRACKED_HOTSPOT_Z) {
                    // The extra value is the Z of the hotspot point under this object's world
                    // transform.
                    float hotspotPointWorldZ = MatrUtil.multiplyByXYZ_Z(worldTransform, hs.x, hs.y, hs.z);
                    LeptonRenderer.trackedHotspotsList.append(hotspotPointWorldZ).append(" ");
                }
            }
            // Stored statically, so one hotspot's position also suppresses another hotspot at the
            // same pixel.
            lastHotspotX = coords.x;
            lastHotspotY = coords.y;
        }
    }


    /** applies spherical normals to the vertex buffer */
    private void sphericalNormals(float[] WORLD, float[] vertexBuffer, int vertexCount, float scale, float xc, float yc, float zc) {
        // For each vertex it takes the offset d from the center, adds d * q to the normal with q =
        // scale * 2r / (r^2 + |d|^2), then rescales the normal by a factor from its squared
        // length. Example with scale 1, d = (0,0,1) and normal (0,1,0): r is about 0.618, q about
        // 0.894, the normal becomes (0,1,0.894), and the rescale brings it to about
        // (0,0.745,0.666), of length close to 1.
        float dx,dy,dz,r,r2,q;
        int index;
        // Each vertex is 8 floats: position at 0..2, UV at 3..4, normal at 5..7.
        for (int i = 0; i < vertexCount; i++) {
            index = i*8;
            // The vertex position is transformed by the world matrix into the xyz field.
            MatrUtil.multiplyByVec3(xyz, WORLD, vertexBuffer, index);
            dx = xyz[0]-xc;  /* vector to the camera */
            dy = xyz[1]-yc;
            dz = xyz[2]-zc;
            // r is a scaled sum of absolute offsets.
            r = (Math.abs(dx)+Math.abs(dy)+Math.abs(dz))*0.618034f;
            q = scale*(r+r)/(r*r+(dx*dx+dy*dy+dz*dz));   /* correction coefficient */
            index += 5;  /* normal address */
            vertexBuffer[index++] += dx*q;
            vertexBuffer[index++] += dy*q;
            vertexBuffer[index++] += dz*q;
            // r2 is the squared length of the shifted normal.
            r2 = vertexBuffer[index-3]*vertexBuffer[index-3] + vertexBuffer[index-2]*vertexBuffer[index-2] + vertexBuffer[index-1]*vertexBuffer[index-1];  /* distance for the square law */
            r = (1+scale)*0.75f;
            q = (r*r+r2)/(r+r);
            q = (q+q)/(q*q+r2);
            vertexBuffer[index - 3] *= q;
            vertexBuffer[index - 2] *= q;
            vertexBuffer[index - 1] *= q;
        }
    }


    /* Returns true if one of the material has alpha triangles */
    public boolean hasAlphaTriangles() {
        // Returns true at the first run whose material has alpha below 1, swaps, or an alpha
        // texture; with no runs it returns false.
        for (int i = 0; i < matLen; i++) {
            int matIndex = mat[i];
            LeptonMaterial m = Lepton.MODEL.materials.get(matIndex);
            if (m.alpha < 1.0f)
                return true;
            else if (m.hasSwaps)
                return true;
            else if (m.texture != null && m.texture.hasAlpha)
                return true;
        }
        return false;
    }


    /**
     * An index of -1 means the object is looked up by ID.
     */
    public static void setPosition(String objID, float x, float y, float z) {
        setPosition(objID, x, y, z, -1);
    }


    /**
     * Z is negated only with Lepton.CONSISTENT_Z, unlike the instance setPosition, which always
     * negates.
     */
    public static void setPosition(String objID, float x, float y, float z, int objectIndex) {
		LeptonObject obj;
		if (objectIndex > 0)
			obj = Lepton.MODEL.objectsVector.get(objectIndex);
		else
			obj = Lepton.MODEL.objects.get(objID);
        if (obj != null) {
            // Under the scene lock, as the render thread reads the fields and the transform list
            synchronized (Lepton.SCENE) {
                obj.x = x;
                obj.y = y;
                if (Lepton.CONSISTENT_Z)
                    obj.z = -z;
                else
                    obj.z = z;
                obj.dirty = true;
                // In a COLLADA model the transform list is dropped, so the new position is not
                // overridden by COLLADA translations; its scale is kept.
                if (Lepton.MODEL.COLLADA)
                    obj.deleteColladaTransforms();  /* switch to canonical transforms */
            }
        } else
            Log.e(TAG, "setPosition: invalid object ID: " + objID);
    }


    public static void setOrientation(String objID, float theta, float phi, float psi) {
        setOrientation(objID,theta,phi,psi,-1);
    }


    public static void setOrientation(String objID, float theta, float phi, float psi, int objectIndex) {
		LeptonObject obj;
		if (objectIndex > 0)
			obj = Lepton.MODEL.objectsVector.get(objectIndex);
		else
			obj = Lepton.MODEL.objects.get(objID);
        if (obj != null) {
            synchronized (Lepton.SCENE) {
                // Theta follows the same CONSISTENT_Z rule as position Z.
                if (Lepton.CONSISTENT_Z)
                    obj.theta = -theta;
                else
                    obj.theta = theta;
                obj.phi = phi;
                obj.psi = psi;
                obj.dirty = true;
                if (Lepton.MODEL.COLLADA)
                    obj.deleteColladaTransforms();  /* switch to canonical transforms */
            }
        } else
            Log.e(TAG, "setOrientation: invalid object ID: " + objID);
    }


    public static void setAlpha(String objID, float alpha) {
        setAlpha(objID,alpha,-1);
    }


    /**
     * An index above 0 selects from objectsVector by position; otherwise the ID is looked up.
     */
    public static void setAlpha(String objID, float alpha, int objIndex) {
		LeptonObject obj;
		if (objIndex > 0)
			obj = Lepton.MODEL.objectsVector.get(objIndex);
		else
			obj = Lepton.MODEL.objects.get(objID);
        if (obj != null)
            obj.setAlpha(alpha);
        else
            Log.e(TAG, "setAlpha: invalid object ID: " + objID);
    }


    /**
     * Clones the object and its subtree under the same parent; an existing clone with the new ID
     * is kept, except on a VR client, where it is rebuilt.
     */
    public static void copyObject(String objID, String newObjID) {
        LeptonObject obj = Lepton.MODEL.objects.get(objID);
        if (obj == null) {
            Log.e(TAG, "copyObject: invalid object ID: " + objID);
            return;
        }
        if (!Lepton.VR_CLIENT && obj.clones != null)
            for (int i=0; i < obj.clones.size(); i++) {
                if (obj.clones.elementAt(i).objID.equals(newObjID)) {
                    Log.w(TAG, "Re-use clone "+newObjID+" of object "+obj.objID);
                    return;  /* skip making an identical clone */
                }
            }
        // The clone constructor replaces a child of the same ID and registers the clone with the
        // source.
        new LeptonObject(obj, obj.parent, newObjID);
    }


    private void addBoxVertex(float x, float y, float tx, float ty) {
        // Box vertices lie in the XZ plane at y = 0 with the normal along +Y.
        VERTEX_BUFFER[trindex++] = x;  /* 3 floats XYZ */
        VERTEX_BUFFER[trindex++] = 0;
        VERTEX_BUFFER[trindex++] = y;
        VERTEX_BUFFER[trindex++] = tx;  /* 2 floats UV */
        VERTEX_BUFFER[trindex++] = ty;
        VERTEX_BUFFER[trindex++] = 0;  /* 3 floats surface normal */
        VERTEX_BUFFER[trindex++] = 1;
        VERTEX_BUFFER[trindex++] = 0;
    }

    private void addBoxVertexMirror(float x, float y, float tx, float ty) {
    	Log.e(TAG, "addBoxVertex "+x+" "+y+" 0.0    "+tx+" "+ty);
        // Mirror vertices lie in the XY plane at z = 0 with the normal along +Z.
        VERTEX_BUFFER[trindex++] = x;  /* 3 floats XYZ */
        VERTEX_BUFFER[trindex++] = y;
        VERTEX_BUFFER[trindex++] = 0;
        VERTEX_BUFFER[trindex++] = tx;  /* 2 floats UV */
        VERTEX_BUFFER[trindex++] = ty;
        VERTEX_BUFFER[trindex++] = 0;  /* 3 floats surface normal */
        VERTEX_BUFFER[trindex++] = 0;
        VERTEX_BUFFER[trindex++] = 1;
    }


    /** Creates or updates a box object. */
    public static void boxObject(String objID, int w, int d, float r, float g, float b, float textR, float textG, float textB, String text, String fontsrc, int fontSize) {
        // A new box is created under the scene root; an existing object of that ID is updated in
        // place.
        LeptonObject obj = Lepton.MODEL.objects.get(objID);
        if (obj != null)
            obj.setBoxAttrs(w, d, r, g, b, textR, textG, textB, text, fontsrc, fontSize);
        else {
            obj = new LeptonObject(objID,null);
            obj.setBoxAttrs(w, d, r, g, b, textR, textG, textB, text, fontsrc, fontSize);
            Log.w(TAG, " Box object created "+obj);
                }
            }


    /**
     * Creates the material on the first call and only recolors it later; the mesh is rebuilt only
     * when the size changes, and the first call with size 0 builds none.
     */
    public void setBoxAttrs(int w, int d, float r, float g, float b, float textR, float textG, float textB, String text, String fontsrc, int fontSize) {
        Log.d(TAG, "setBoxAttrs");
        if (boxMaterial == null)
            boxMaterial = new LeptonMaterial(w, d, r, g, b, textR, textG, textB, text, fontsrc, fontSize);
        else {
            boxMaterial.r = r;
            boxMaterial.g = g;
            boxMaterial.b = b;
        }
        if (w != width || d != depth) {
            faces = 2;
            vertices = 6;
            VERTEX_BUFFER = new float[8 * 3 * 2];
            width = w;
            depth = d;
            // For w = 4 and d = 2 the triangles are (-2,-1),(2,-1),(-2,1) and (2,-1),(2,1),(-2,1).
            float a = w / 2;
            float halfDepth = d / 2;
            trindex = 0;
            addBoxVertex(-a, -halfDepth, boxMaterial.boxmatU0, boxMaterial.boxmatV0);
            addBoxVertex(a, -halfDepth, boxMaterial.boxmatU1, boxMaterial.boxmatV0);
            addBoxVertex(-a, halfDepth, boxMaterial.boxmatU0, boxMaterial.boxmatV1);
            addBoxVertex(a, -halfDepth, boxMaterial.boxmatU1, boxMaterial.boxmatV0);
            addBoxVertex(a, halfDepth, boxMaterial.boxmatU1, boxMaterial.boxmatV1);
            addBoxVertex(-a, halfDepth, boxMaterial.boxmatU0, boxMaterial.boxmatV1);

            // The bounds are flat, with Y from 0 to 0.
            minXYZ = new float[] {-a, 0, -halfDepth};
            maxXYZ = new float[] {a, 0, halfDepth};
            // Corner order: index bit 2 selects max X, bit 1 max Y, and bit 0 min Z.
            bb = new float[8][];
            bb[0] = new float[] {minXYZ[0], minXYZ[1], maxXYZ[2]};
            bb[1] = new float[] {minXYZ[0], minXYZ[1], minXYZ[2]};
            bb[2] = new float[] {minXYZ[0], maxXYZ[1], maxXYZ[2]};
            bb[3] = new float[] {minXYZ[0], maxXYZ[1], minXYZ[2]};
            bb[4] = new float[] {maxXYZ[0], minXYZ[1], maxXYZ[2]};
            bb[5] = new float[] {maxXYZ[0], minXYZ[1], minXYZ[2]};
            bb[6] = new float[] {maxXYZ[0], maxXYZ[1], maxXYZ[2]};
            bb[7] = new float[] {maxXYZ[0], maxXYZ[1], minXYZ[2]};
            // Only X and Z are set on the run box; Y keeps the BoundingBox default.
            ombbox = new BoundingBox[1];
            ombbox[0] = new BoundingBox();
            ombbox[0].minX = -a;
            ombbox[0].maxX = a;
            ombbox[0].minZ = -halfDepth;
            ombbox[0].maxZ = halfDepth;

            // One run of two triangles with the box material.
            matLen = 1;
            matCount = new int[1];
            matCount[0] = 2;
            mat = new int[1];
            mat[0] = boxMaterial.index;
            hasMesh = true;

            // The upload waits for render, which runs on the GL thread.
            boxMeshNotLoaded = true;
        }
    }


    /** Creates box using the callback boxObjectTex():
     * boxObjectTex(98, "wall3d", w, d, "wall_02.png, u0, v0, u1, v1, floor));
     */
    public static void boxObjectTex(String[] args) {
        // Rebuilds or creates the textured box; clearing clones stops render from handing the new
        // buffer to earlier copies.
        String objID = args[1];
        LeptonObject obj = Lepton.MODEL.objects.get(objID);
        if (obj != null) {
            obj.setBoxTexAttrs(args);
            obj.clones = null;  /* the box is redefined. Clear clones */
        }
        else {
            obj = new LeptonObject(objID,null);
            obj.setBoxTexAttrs(args);
            Log.w(TAG, " Box object created "+obj);
        }
    }


    /**
     * Arguments: 1 objID, 2 material ID, 3 width, 4 depth, 5 texture name or #RRGGBB, 6-9 u0 v0 u1
     * v1 ("undefined" gives 0, 0, 1, 1), and 10 the floor flag.
     */
    public void setBoxTexAttrs(String[] args) {
        if (origArgs != null) {
            boolean equal = true;
            // Only arguments 1 to 9 are compared, so a change of the floor flag alone is ignored.
            for (int i=1;i<10;i++) {
                if (!args[i].equals(origArgs[i])) {
                    equal = false;
                    Log.w(TAG, args[i]+" .. "+ origArgs[i]);
                    break;
                }
            }
            if (equal) {
            Log.w(TAG, "The same parameters of boxObjectTex. Ignored");
                return;
            }
        }
            origArgs = args;
            Log.w(TAG, args[0]+" "+args[1]+" "+args[2]+" "+args[3]+" "+args[4]+" "+args[5]+" "+args[6]+" "+args[7]+" "+args[8]+" "+args[9]+" floor="+args[10]);
            
            String objID = args[1];
            String matID = args[2];
            float w = Float.parseFloat(args[3]);
            float d = Float.parseFloat(args[4]);
            String texture = args[5];
            float u0 = args[6].equals("undefined") ? 0.0f : Float.parseFloat(args[6]);
            float v0 = args[7].equals("undefined") ? 0.0f : Float.parseFloat(args[7]);
            float u1 = args[8].equals("undefined") ? 1.0f : Float.parseFloat(args[8]);
            float v1 = args[9].equals("undefined") ? 1.0f : Float.parseFloat(args[9]);
            isFloor = args[10].equals("true");
            
            // With u0 = 0, u1 = 2 and w = 4 the scale is 0.5 texture units per world unit.
            tileScaleU = (u1 - u0)/w;  /* texture tiling scale */
            tileScaleV = (v1 - v0)/d;
            
            // The material is resolved once by name, created if missing; later calls keep it.
            if (boxMaterial == null) {
            	LeptonMaterial mat = Lepton.MODEL.materialsByName.get(matID);
            	if(mat == null)
            		boxMaterial = mat = new LeptonMaterial(matID);
            	else
            		boxMaterial = mat;
            	// A color such as #ff8000 gives r = 1, g = 128/255 and b = 0, and no texture is
            	// loaded.
            	if (texture.indexOf("#") == 0) {
            		mat.r = Integer.parseInt(texture.substring(1, 3), 16) / 255.0f;
            		mat.g = Integer.parseInt(texture.substring(3, 5), 16) / 255.0f;
            		mat.b = Integer.parseInt(texture.substring(5, 7), 16) / 255.0f;
            		texture = null;
            	}
                boxMaterial.wrapU = true;
                boxMaterial.wrapV = true;
            }
            
            // The texture is reloaded only when its name differs from the loaded one.
            if (texture != null && (boxMaterial.imageName == null || !boxMaterial.imageName.equals(texture))) {
                boxMaterial.imageName = texture;
                boxMaterial.createTexture();
            }
            faces = 2;
            vertices = 6;
            
        // Every accepted call rebuilds the mesh, whatever the size.
        VERTEX_BUFFER = new float[8 * 3 * 2];
        boxTexWidth = w;
        boxTexDepth = d;
        float halfWidth = w / 2;
        float halfDepth = d / 2;
        trindex = 0;
        addBoxVertex(-halfWidth, -halfDepth, u0, v0);
        addBoxVertex(halfWidth, -halfDepth, u1, v0);
        addBoxVertex(-halfWidth, halfDepth, u0, v1);
        addBoxVertex(halfWidth, -halfDepth, u1, v0);
        addBoxVertex(halfWidth, halfDepth, u1, v1);
        addBoxVertex(-halfWidth, halfDepth, u0, v1);
            
            minXYZ = new float[] {-halfWidth, 0, -halfDepth};
            maxXYZ = new float[] {halfWidth, 0, halfDepth};
            bb = new float[8][];
            bb[0] = new float[] {minXYZ[0], minXYZ[1], maxXYZ[2]};
            bb[1] = new float[] {minXYZ[0], minXYZ[1], minXYZ[2]};
            bb[2] = new float[] {minXYZ[0], maxXYZ[1], maxXYZ[2]};
            bb[3] = new float[] {minXYZ[0], maxXYZ[1], minXYZ[2]};
            bb[4] = new float[] {maxXYZ[0], minXYZ[1], maxXYZ[2]};
            bb[5] = new float[] {maxXYZ[0], minXYZ[1], minXYZ[2]};
            bb[6] = new float[] {maxXYZ[0], maxXYZ[1], maxXYZ[2]};
            bb[7] = new float[] {maxXYZ[0], maxXYZ[1], minXYZ[2]};
            
            ombbox = new BoundingBox[1];
            ombbox[0] = new BoundingBox();
            ombbox[0].minX = -halfWidth;
            ombbox[0].maxX = halfWidth;
            ombbox[0].minZ = -halfDepth;
            ombbox[0].maxZ = halfDepth;
            matLen = 1;
            matCount = new int[1];
            matCount[0] = 2;
            mat = new int[1];
            mat[0] = boxMaterial.index;
            hasMesh = true;
            
            // The object is marked dirty so its transform and bounds are refreshed.
            boxMeshNotLoaded = true;
            dirty = true;
    }


    /** Creates box mirror using the callback boxObjectMirror():
     * args: command, objID, wallID, width, depth, mirror color, frame width, frame color
     */
    public static LeptonObject boxObjectMirror(String[] args) {
        // Rebuilds or creates the mirror quad and returns it; clones are cleared as for boxes.
        String objID = args[1];
        LeptonObject obj = Lepton.MODEL.objects.get(objID);
        if (obj != null) {
            obj.setBoxMirrorAttrs(args);
            obj.clones = null;  /* the mirror is redefined. Clear clones */
        }
        else {
            obj = new LeptonObject(objID,null);
            obj.setBoxMirrorAttrs(args);
            Log.w(TAG, " Box mirror object created "+obj);
        }
        return obj;
    }


    public void setBoxMirrorAttrs(String[] args) {
        // All arguments from 1 are compared, and an identical call is ignored.
        if (origArgs != null) {
            boolean equal = true;
            for (int i=1;i<args.length;i++) {
                if (!args[i].equals(origArgs[i])) {
                    equal = false;
                    Log.w(TAG, args[i]+" .. "+ origArgs[i]);
                    break;
                }
            }
            if (equal) {
            Log.w(TAG, "The same parameters of boxObjectMirror. Ignored");
                return;
            }
        }
        origArgs = args;
        Log.w(TAG, args[0]+" "+args[1]+" "+args[2]+" "+args[3]+" "+args[4]+" "+args[5]+" "+args[6]+" "+args[7]);

        String wallID = args[2];
            float w = Float.parseFloat(args[3]);
            float d = Float.parseFloat(args[4]);

        isMirror = true;
            // A wall ID of "null" or "undefined" means a free-standing mirror.
            if(!wallID.equals("null") && !wallID.equals("undefined")) {
                LeptonObject wall = Lepton.MODEL.objects.get(wallID);
            if(wall == null)
                UI.printError("Wall object "+wallID+" does not exist in boxObjectMirror");
            else {
                this.mirrorOnWall = wall;
                // A wall gets a stencil value the first time a mirror is placed on it, and all
                // mirrors on that wall share it.
                if (wall.stencilValue == 0)
                    wall.stencilValue = ++LeptonMirror.stencilValue;
                this.stencilValue = wall.stencilValue;
            }
        }
        // A free-standing mirror takes a new stencil value on each accepted call.
        if(mirrorOnWall == null)
            stencilValue = ++LeptonMirror.stencilValue;
        Log.d(TAG, "Mirror stencilValue="+stencilValue);

        String blend = args[5];
        if(blend.startsWith("#")) {
            // The value is read as RGBA: #00FF0080 gives R 0, G 1, B 0 and A 128/255.
            int colorValue = (int) Long.parseLong(blend.substring(1), 16);  /* 8 digits can exceed the int range */
            colorR = ((colorValue >> 24) & 0xFF) / 255.0f;
            colorG = ((colorValue >> 16) & 0xFF) / 255.0f;
            colorB = ((colorValue >> 8) & 0xFF) / 255.0f;
            colorA = ((colorValue >> 0) & 0xFF) / 255.0f;
        }
        else {
    	// Without a color the mirror gets a faint green tint.
    	colorR = 0.0f;
    	colorG = 0.4f;
    	colorB = 0.0f;
    	colorA = 0.05f;
        }

        // Argument 6 is the frame width and argument 7 its #RRGGBB color; a width of 0 or less
        // leaves the frame color unchanged.
        String width = args[6];
        if(!width.equals("undefined")) {
            frameWidth = Float.parseFloat(width);
        	Log.d(TAG, "frameWifth="+frameWidth);
            if(frameWidth > 0) {
                String color = args[7];
                if(color.startsWith("#")) {
                    int colorValue = Integer.parseInt(color.substring(1), 16);
                    frameColorR = ((colorValue >> 16) & 0xFF) / 255.0f;
                    frameColorG = ((colorValue >> 8) & 0xFF) / 255.0f;
                    frameColorB = ((colorValue >> 0) & 0xFF) / 255.0f;
                }
            }
        }
        else
            frameWidth = 0;

        faces = 2;
        vertices = 6;

        VERTEX_BUFFER = new float[8 * 3 * 2];
        boxTexWidth = w;
        boxTexDepth = d;
        float halfWidth = w / 2;
        float halfDepth = d / 2;
        trindex = 0;
        // Two triangles covering the rectangle with UVs from 0 to 1.
        addBoxVertexMirror(-halfWidth, -halfDepth, 0, 0);
        addBoxVertexMirror(-halfWidth, halfDepth, 0, 1);
        addBoxVertexMirror(halfWidth, -halfDepth, 1, 0);
        addBoxVertexMirror(halfWidth, -halfDepth, 1, 0);
        addBoxVertexMirror(-halfWidth, halfDepth, 0, 1);
        addBoxVertexMirror(halfWidth, halfDepth, 1, 1);

        // The bounds are flat, with Z from 0 to 0.
        minXYZ = new float[] {-halfWidth, -halfDepth, -0f};
        maxXYZ = new float[] {halfWidth, halfDepth, 0f};
        bb = new float[8][];
        bb[0] = new float[] {minXYZ[0], minXYZ[1], maxXYZ[2]};
        bb[1] = new float[] {minXYZ[0], minXYZ[1], minXYZ[2]};
        bb[2] = new float[] {minXYZ[0], maxXYZ[1], maxXYZ[2]};
        bb[3] = new float[] {minXYZ[0], maxXYZ[1], minXYZ[2]};
        bb[4] = new float[] {maxXYZ[0], minXYZ[1], maxXYZ[2]};
        bb[5] = new float[] {maxXYZ[0], minXYZ[1], minXYZ[2]};
        bb[6] = new float[] {maxXYZ[0], maxXYZ[1], maxXYZ[2]};
        bb[7] = new float[] {maxXYZ[0], maxXYZ[1], minXYZ[2]};
        // No run boxes are needed, because render returns for mirrors before per-run culling.
        ombbox = null;
        matLen = 1;
        matCount = new int[1];
        matCount[0] = 2;
        mat = new int[1];       /* No material for mirror */
        hasMesh = true;

        boxMeshNotLoaded = true;
    }


    /**
     * Sets the post-processing shader on this object and, unless objectOnly, on its whole subtree.
     */
    public void setShader(ShaderPostProc sh, boolean objectOnly) {
        shader = sh;
        if (children != null && !objectOnly) {
            int n = children.length;
            for (int i = 0; i < n; i++)
                children[i].setShader(sh, objectOnly);
        }
    }


    /* Finds the minimum X,Y,Z among visible object to calculate the floor size for reflection */
    public static void getMinMaxXYZ() {
        // Includes fading objects.
        getMinMaxXYZ(false);
    }


    /* see getMinMaxXYZ(float[] MATRIX, boolean flag) */
    public static void getMinMaxXYZ(boolean ignoreFading) {
        // Starts from infinities and an identity root, so the floor bounds are in scene space
        // without the camera.
        Lepton.FLOOR_MIN_X = Float.POSITIVE_INFINITY;
        Lepton.FLOOR_MAX_X = Float.NEGATIVE_INFINITY;
        Lepton.FLOOR_MIN_Y = Float.POSITIVE_INFINITY;
        Lepton.FLOOR_MAX_Y = Float.NEGATIVE_INFINITY;
        Lepton.FLOOR_MIN_Z = Float.POSITIVE_INFINITY;
        Lepton.FLOOR_MAX_Z = Float.NEGATIVE_INFINITY;
        MatrUtil.loadIdentity(TEMP_MATRIX);
        Lepton.SCENE.getMinMaxXYZ(TEMP_MATRIX, ignoreFading);
    }

    /**
     * Finds out min-max X,Y,Z of ALL objects. The updated min-max values are returned in Lepton global variables
     * if ignoreFading==true, the objects with alpha < 1 will be ignored
     */
    public void getMinMaxXYZ(float[] PARENT_WORLD_TRANSFORM, boolean ignoreFading) {
        // With FADE_ALL_ALPHA below 1 fading objects count after all, for this object and the
        // subtree below it.
        ignoreFading = LeptonRenderer.FADE_ALL_ALPHA < 1 ? false : ignoreFading;
        MatrUtil.multiply(reflectionObjectTransform, PARENT_WORLD_TRANSFORM, localTransform);
        // Only non-EHL meshes count, either when visible or, when ignoring fading, only at full
        // alpha.
        if (hasMesh && !isEHL && (ignoreFading ? effectiveAlpha == 1 : effectiveAlpha > 0.0))
            for (int i = 0; i < 8; i++) {
                MatrUtil.multiplyByVec(minMaxXYZ, reflectionObjectTransform, bb[i]);
                if (minMaxXYZ[0] < Lepton.FLOOR_MIN_X)
                    Lepton.FLOOR_MIN_X = minMaxXYZ[0];
                else if (minMaxXYZ[0] > Lepton.FLOOR_MAX_X)
                    Lepton.FLOOR_MAX_X = minMaxXYZ[0];

                if (minMaxXYZ[1] < Lepton.FLOOR_MIN_Y)
                    Lepton.FLOOR_MIN_Y = minMaxXYZ[1];
                else if (minMaxXYZ[1] > Lepton.FLOOR_MAX_Y)
                    Lepton.FLOOR_MAX_Y = minMaxXYZ[1];

                if (minMaxXYZ[2] < Lepton.FLOOR_MIN_Z)
                    Lepton.FLOOR_MIN_Z = minMaxXYZ[2];
                else if (minMaxXYZ[2] > Lepton.FLOOR_MAX_Z)
                    Lepton.FLOOR_MAX_Z = minMaxXYZ[2];
            }
        if (children != null) {
            int n = children.length;
            for (int i = 0; i < n; i++)
                children[i].getMinMaxXYZ(reflectionObjectTransform, ignoreFading);
        }
    }


    /* Finds the minimum Y among visible object used for global reflection */
    public static void getMinMaxY() {
        // Starts from infinities and an identity root, so the range is in scene space without the
        // camera.
        LeptonRenderer.GLOBAL_MIN_Y = Float.POSITIVE_INFINITY;
        LeptonRenderer.GLOBAL_MAX_Y = Float.NEGATIVE_INFINITY;
        MatrUtil.loadIdentity(LeptonRenderer.TEMP_MATRIX);
        Lepton.SCENE.getMinMaxY(LeptonRenderer.TEMP_MATRIX);
    }


    /* get Min Y and Max Y for a specific object */
    public void getMinMaxY(float[] PARENT_WORLD_TRANSFORM) {
        // Mirrors and their subtrees are left out of the Y range.
        if (isMirror)
            return;  /* do not include mirror walls in the reflection box */
        MatrUtil.multiply(reflectionObjectTransform, PARENT_WORLD_TRANSFORM, localTransform);
        if (hasMesh && !isEHL && effectiveAlpha > 0 && bb != null) {
            for (int i = 0; i < 8; i++) {
                float Y = MatrUtil.multiplyByVecY(reflectionObjectTransform, bb[i]);
                if (Y < LeptonRenderer.GLOBAL_MIN_Y)
                    LeptonRenderer.GLOBAL_MIN_Y = Y;
                else if (Y > LeptonRenderer.GLOBAL_MAX_Y)
                    LeptonRenderer.GLOBAL_MAX_Y = Y;
            }
            /* Calculate if object is visible from outside of the reflection area */
            if (dirtyVisibility) {   /* check visibility inside the reflection area */
                // Per-run flags are recomputed only after a transform rebuild, and each needs a
                // run box.
                dirtyVisibility = false;
                if (hasMesh && !isEHL) {
                    visibleInReflection = false;
                    materialVisibleInReflection = new boolean[matLen];
                    for (int i = 0; i < matLen; i++) {
                        materialVisibleInReflection[i] = false;
                        // Depends on Lepton.FLOOR_MIN_Y and FLOOR_MAX_Y, so getMinMaxXYZ must have
                        // run first.
                        if (isVisibleInReflection(reflectionObjectTransform, ombbox[i])) {
                            materialVisibleInReflection[i] = true;
                            visibleInReflection = true;
                        }
                    }
                }
            }
        }
        if (children != null) {
            int n = children.length;
            for (int i = 0; i < n; i++)
                children[i].getMinMaxY(reflectionObjectTransform);
        }
    }


    /* checks if this object is at least partly visible from outside of the reflection bounding box */
    public boolean isVisibleInReflection(float[] WORLD_MATRIX, BoundingBox bbox) {
        if (hasMesh && !isEHL) {
            float a;
            for (int i = 0; i < 8; i++) {
                a = MatrUtil.multiplyByVecY(WORLD_MATRIX, bbox.getCorner(i));
                // Each corner's Y is normalized over the floor range; with floor Y 0 to 10, a
                // corner at Y 2 gives 0.2.
                a = (a - Lepton.FLOOR_MIN_Y)/(Lepton.FLOOR_MAX_Y - Lepton.FLOOR_MIN_Y);
                // One corner below the threshold in REFLECTION_PAR[2] is enough; 0.2 passes a
                // threshold of 0.3.
                if ((a < LeptonRenderer.REFLECTION_PAR[2])) /* visible in reflection settings */
                    return true;
            }
        }
        return false;
    }


    public void createChildrenArrays() {
        // Builds arrays from the vectors filled while parsing; a node without a vector keeps any
        // array it already has.
        if (childrenVector != null && childrenVector.size() > 0) {
            children = new LeptonObject[childrenVector.size()];
            childrenVector.toArray(children);
        }
        if (children != null)
            for (int i = 0; i < children.length; i++) {
                children[i].createChildrenArrays();
            }
    }


    /**
     * Returns null for non-COLLADA models, logging an error, and otherwise the lookup result,
     * which is null for unknown IDs.
     */
    private static LeptonObject checkArgs(String funcName, String objID) {
        if (!Lepton.MODEL.COLLADA) {
            Log.e(TAG, funcName+" can't be applied to non-Collada model");
            return null;
        }
        LeptonObject obj = Lepton.MODEL.objects.get(objID);
        if (obj != null && obj == null) {
            Log.e(TAG, "Invalid objID in "+funcName+": " + objID);
            return null;
        }
        return obj;
    }


    /**
     * Builds a script call such as onPos(1.0,2.0,3.0); and runs it.
     */
    private static void callback3f(String func, float x, float y, float z) {
        String s = func+"("+x+","+y+","+z+");";
        UI.execute(s);
    }


    /**
     * The string is single-quoted, so onDone('box1'); is run.
     */
    private static void callback1s(String func, String s) {
        s = func+"('"+s+"');";
        UI.execute(s);
    }


    public static void getColladaTranslate(String objID, String callback) {
        LeptonObject obj = checkArgs("getColladaTranslate", objID);
        if (obj != null)
            obj.getColladaTranslate(callback);
    }

    /**
     * Reading also puts a zero translation at index 0 if none is there, which keeps the
     * translate-first layout the setters rely on.
     */
    private void getColladaTranslate(String callback) {
        ColladaTransform transform;
        
        if (transforms.size() == 0 || !transforms.get(0).type.equals("translate")) {
            transform = new ColladaTransform("translate");
            transform.vector = new float[4];
            transform.vector[0] = 0;
            transform.vector[1] = 0;
            transform.vector[2] = 0;
            transforms.add(0, transform);  /* add translation at the first position */
        }
        else
            transform = transforms.get(0);
        callback3f(callback, transform.vector[0], transform.vector[1], transform.vector[2]);
    }


    public static void getColladaRotate(String objID, String callback) {
        LeptonObject obj = checkArgs("getColladaRotate", objID);
        if (obj != null)
            obj.getColladaRotate(callback);
    }


    /**
     * Reports theta, phi and psi, inserting zero rotations for missing axes first.
     */
    private void getColladaRotate(String callback) {
        getColladaAngles();
        callback3f(callback, colladaTheta, colladaPhi, colladaPsi);
    }


    /**
     * -1000000 marks an axis not yet found. A rotate entry counts for an axis only when that axis
     * component is exactly 1, checked X first, and the first match per axis wins.
     */
    private void getColladaAngles() {
        colladaTheta = -1000000;
        colladaPhi = -1000000;
        colladaPsi = -1000000;

        for (int i=0;i<transforms.size();i++) {
            ColladaTransform transform = transforms.get(i);
            if (transform.type.equals("rotate")) {
                if (colladaPhi == -1000000 && transform.vector[0] == 1)
                    colladaPhi = transform.vector[3];
                else if (colladaTheta == -1000000 && transform.vector[1] == 1)
                    colladaTheta = transform.vector[3];
                else if (colladaPsi == -1000000 && transform.vector[2] == 1)
                    colladaPsi = transform.vector[3];
        }
        }
        // Missing axes are inserted after the translation: if all are missing, [translate] becomes
        // [translate, Z, Y, X].
        if (colladaPsi == -1000000) {
            ColladaTransform transform = new ColladaTransform("rotate");
            transform.vector = new float[4];
            transform.vector[0] = 0;
            transform.vector[1] = 0;
            transform.vector[2] = 1;
            transform.vector[3] = 0;
            transforms.add(1, transform);  /* add psi at the top of theta rotation */
            colladaPsi = 0;
        }
        if (colladaTheta == -1000000) {
            ColladaTransform transform = new ColladaTransform("rotate");
            transform.vector = new float[4];
            transform.vector[0] = 0;
            transform.vector[1] = 1;
            transform.vector[2] = 0;
            transform.vector[3] = 0;
            transforms.add(2, transform);
            colladaTheta = 0;
        }
        if (colladaPhi == -1000000) {
            ColladaTransform transform = new ColladaTransform("rotate");
            transform.vector = new float[4];
            transform.vector[0] = 1;
            transform.vector[1] = 0;
            transform.vector[2] = 0;
            transform.vector[3] = 0;
            transforms.add(3, transform);
            colladaPhi = 0;
        }
    }


    public static void getColladaScale(String objID, String callback) {
        LeptonObject obj = checkArgs("getColladaScale", objID);
        if (obj != null)
            obj.getColladaScale(callback);
    }


    /**
     * Uses the first scale entry, or appends an identity scale at the end so it applies last.
     */
    private void getColladaScale(String callback) {
        ColladaTransform transform = null;
        for (int i=0; i < transforms.size(); i++) {
            transform = transforms.get(i);
            if (transform.type.equals("scale"))
                break;
            else
                transform = null;
        }
        if (transform == null) { 
            transform = new ColladaTransform("scale");
            transform.vector = new float[4];
            transform.vector[0] = 1;
            transform.vector[1] = 1;
            transform.vector[2] = 1;
            transforms.add(transform);  /* add scale at the last position*/
        }
        callback3f(callback, transform.vector[0], transform.vector[1], transform.vector[2]);
    }


    /* copies original Collada transformations */
    private void copyTransforms() {
        // The snapshot is taken only once, so later edits never overwrite the original values.
        if (transforms == null || origTransforms != null){
            return;
        }
            
        ColladaTransform transform;
        origTransforms = new ArrayList<ColladaTransform>();
        for (int i=0; i < transforms.size(); i++) {
            transform = transforms.get(i);
            origTransforms.add(transform.clone());
        }
    }


    /* copies back original Collada transformations */
    private void copyTransformsBack() {
        // The list is restored from copies, so the snapshot stays intact for later resets.
        if (origTransforms == null)
            return;
        ColladaTransform transform;
        transforms = new ArrayList<ColladaTransform>();
        for (int i=0; i < origTransforms.size(); i++) {
            transform = origTransforms.get(i);
            transforms.add(transform.clone());
        }
    }


    /**
     * Arguments: 1 objID, 2-4 x y z, 5 duration, 6 easing name, and 7 callback name.
     */
    public static void setColladaTranslate(String[] args) {
        LeptonObject obj = checkArgs("setColladaTranslate", args[1]);
        if (obj != null)
            obj.setColladaTranslate(args, false);
    }


    public static void incrColladaTranslate(String[] args) {
        LeptonObject obj = checkArgs("setColladaTranslate", args[1]);
        if (obj != null)
            obj.setColladaTranslate(args, true);
    }


    /**
     * Immediate changes touch only axes that are not "undefined"; incr adds, so (1,0,0) with x = 2
     * becomes (3,0,0). A positive duration hands the change to the transform's animation.
     */
    private void setColladaTranslate(String[] args, boolean incr) {
        if (origTransforms == null)
            copyTransforms();
        
        ColladaTransform transform;
        float x, y, z, duration;
        
        // The translation lives at index 0, created here if missing.
        if (transforms.size() == 0 || ! transforms.get(0).type.equals("translate")) {
            transform = new ColladaTransform("translate");
            transform.vector = new float[4];
            transform.vector[0] = 0;
            transform.vector[1] = 0;
            transform.vector[2] = 0;
            transforms.add(0, transform);  /* add translation at the first position */
        }
        else
            transform = this.transforms.get(0);
                
        x = !args[2].equals("undefined") ? Float.parseFloat(args[2]) : 0.0f;
        y = !args[3].equals("undefined") ? Float.parseFloat(args[3]) : 0.0f;
        z = !args[4].equals("undefined") ? Float.parseFloat(args[4]) : 0.0f;
        duration = !args[5].equals("undefined") ? Float.parseFloat(args[5]) : 0.0f;
        
        if (duration > 0)
            transform.startAnimation(args, x, y, z, duration, args[6], args[7], incr);
        else {
            if (!args[2].equals("undefined")) {
                transform.vector[0] = incr ? (transform.vector[0] + x) : x;
            }
            if (!args[3].equals("undefined")) {
                transform.vector[1] = incr ? (transform.vector[1] + y) : y;
            }
            if (!args[4].equals("undefined")) {
                transform.vector[2] = incr ? (transform.vector[2] + z) : z;
    }
            // An immediate change stops any running translation and discards its queued commands.
            transform.startAnimationTime = 0;
            if (transform.postponedAnimations != null) {
                Log.w(TAG, "clear postponed");
                transform.postponedAnimations.clear();  /* apply the only command by clearing postponed */
            }
        }
        dirty = true;
    }


    public static void setColladaScale(String[] args) {
        LeptonObject obj = checkArgs("setColladaScale", args[1]);
        if (obj != null)
            obj.setColladaScale(args, false);
    }


    public static void multColladaScale(String[] args) {
        LeptonObject obj = checkArgs("setColladaScale", args[1]);
        if (obj != null)
            obj.setColladaScale(args, true);
    }


    /**
     * Like translation, but mult multiplies: scale (2,2,2) times x = 0.5 gives (1,2,2) when only x
     * is given.
     */
    private void setColladaScale(String[] args, boolean mult) {
        if (origTransforms == null)
            copyTransforms();
        
        ColladaTransform transform = null;
        for (int i=0; i < transforms.size(); i++) {
            transform = transforms.get(i);
            if (transform.type.equals("scale"))
                break;
                else
                    transform = null;
            }
        if (transform == null) { 
            transform = new ColladaTransform("scale");
            transform.vector = new float[4];
            transform.vector[0] = 1;
            transform.vector[1] = 1;
            transform.vector[2] = 1;
            transforms.add(transform);  /* add scale at the last position*/
        }
        
        float x, y, z, duration; 
        x = args[2].equals("undefined") ? 0.0f : Float.parseFloat(args[2]);
        y = args[3].equals("undefined") ? 0.0f : Float.parseFloat(args[3]);
        z = args[4].equals("undefined") ? 0.0f : Float.parseFloat(args[4]);
        duration = args[5].equals("undefined") ? 0.0f : Float.parseFloat(args[5]);
        
        if (duration > 0)
            transform.startAnimation(args, x, y, z, duration, args[6], args[7], mult);
        else {
            Log.d(TAG, "setColladaScale "+objID+" "+transform.vector[0]+" "+transform.vector[1]+" "+transform.vector[2]);
            if (!args[2].equals("undefined"))
                transform.vector[0] = mult ? (transform.vector[0] * x) : x;
            if (!args[3].equals("undefined"))
                transform.vector[1] = mult ? (transform.vector[1] * y) : y;
            if (!args[4].equals("undefined"))
                transform.vector[2] = mult ? (transform.vector[2] * z) : z;
            transform.startAnimationTime = 0;
            if (transform.postponedAnimations != null)
                transform.postponedAnimations.clear();  /* apply the only command by clearing postponed */
        }
        dirty = true;
    }


    public static void setColladaRotate(String[] args) {
        LeptonObject obj = checkArgs("setColladaRotate", args[1]);
        if (obj != null)
            obj.setColladaRotate(args, false);
    }


    public static void incrColladaRotate(String[] args) {
        LeptonObject obj = checkArgs("setColladaRotate", args[1]);
        if (obj != null)
            obj.setColladaRotate(args, true);
    }

    /* entry point for setColladaRotate and incrColladaRotate commands */
    private void setColladaRotate(String[] args, boolean incr) {
    	// Parses a rotate command; while a rotation animation runs, an animated command is queued,
    	// and anything else applies at once.
    	Log.w(TAG, "setColladaRotate this.startColladaAnimation="+startColladaAnimationTime);
    	easing = Bezier.bezierCurves.get(args[6]);
    	if(easing==null && !args[6].equals("undefined")) UI.printError("Invalid easing function name: "+args[6]);
    	callback = args[7];    /* callback name */

        // "undefined" angles parse as 0; the later checks of args keep those axes unchanged.
        float duration = !args[5].equals("undefined") ? Float.parseFloat(args[5]) : 0.0f;
        float theta =  !args[2].equals("undefined") ? Float.parseFloat(args[2]) : 0.0f;
        float phi =     !args[3].equals("undefined") ? Float.parseFloat(args[3]) : 0.0f;
        float psi =     !args[4].equals("undefined") ? Float.parseFloat(args[4]) : 0.0f;
        /* an animation is running: postpone the new one until the current finishes */
        if (startColladaAnimationTime > 0 && duration>0) {
        	// The queued command keeps its arguments and incr flag for animateColladaAngles to
        	// start later.
        	if(postponedAnimations==null) postponedAnimations = new ArrayList<ColladaTransform.Postponed>();
        	postponedAnimations.add(new ColladaTransform.Postponed(args, theta, phi, psi, duration, args[6], args[7], incr));
        	Log.w(TAG, "Animation postponed");
        }
        else
            setColladaRotate(args, theta, phi, psi, duration, incr);
    }

    /* applies or starts a rotation; args is null for animation steps, which set all angles */
    private void setColladaRotate(String[] args, float theta, float phi, float psi, float duration, boolean incr) {
        // With args null (animation steps) all three angles are written; a duration of -1 applies
        // at once.
        if (origTransforms == null)
            copyTransforms();
        
        // A translation is ensured at index 0 so getColladaAngles inserts rotations at 1 to 3
        // after it.
        if (transforms.size() == 0 || !transforms.get(0).type.equals("translate")) {
            ColladaTransform transform = new ColladaTransform("translate");
            transform.vector = new float[4];
            transform.vector[0] = 0;
            transform.vector[1] = 0;
            transform.vector[2] = 0;
            transforms.add(0, transform);  /* add translation at the first position */
        }
        
        getColladaAngles();
        
        if (duration > 0)
            startColladaRotateAnimation(args, theta, phi, psi, duration, incr);
        else {
            // Starts at 1 to skip the translation and assigns by axis: X gets phi, Y theta and Z
            // psi, adding when incr.
            for (int i=1; i<transforms.size(); i++) {
                ColladaTransform transform = transforms.get(i);
                if ((args == null || !args[3].equals("undefined")) && transform.vector[0] == 1)
                    transform.vector[3] = incr ? (transform.vector[3] + phi) : phi;
                else if ((args == null || !args[2].equals("undefined")) && transform.vector[1] == 1)
                    transform.vector[3] = incr ? (transform.vector[3] + theta) : theta;
                else if ((args == null || !args[4].equals("undefined")) && transform.vector[2] == 1)
                    transform.vector[3] = incr ? (transform.vector[3] + psi) : psi;
            }
            // An immediate command sets startColladaAnimationTime to 0 and makes sure the
            // postponed list exists.
            if (args != null && (args[5].equals("undefined") || duration == 0)) {  /* cancel any animation */
                startColladaAnimationTime = 0;
            	Log.w(TAG, "this.startColladaAnimation="+startColladaAnimationTime);
                if (postponedAnimations == null) {
                	Log.w(TAG, "potponed rotate cleared");
                	postponedAnimations = new ArrayList<ColladaTransform.Postponed>();
                }
            }
        }
        dirty = true;
    }
    

    /**
     * Example with incr: start theta 30 and theta 90 give an end of 120; an undefined angle keeps
     * its start value.
     */
    private void startColladaRotateAnimation(String[] args, float theta, float phi, float psi, float duration, boolean incr) {
        this.incr = incr;
        startTheta = colladaTheta;
        startPhi = colladaPhi;
        startPsi = colladaPsi;
        
        if (!args[2].equals("undefined"))
            endTheta = incr ? (theta + startTheta) : theta;
        else
            endTheta = startTheta;

        if (!args[3].equals("undefined"))
            endPhi = incr ? (phi + startPhi) : phi;
        else
            endPhi = startPhi;
        
        if (!args[4].equals("undefined"))
            endPsi = incr ? (psi + startPsi) : psi;
        else
            endPsi = startPsi;
        
        // Start time comes from Lepton.getTime, while steps use LeptonRenderer.FRAME_START_TIME,
        // so both must share one clock.
        startColladaAnimationTime = Lepton.getTime();
        colladaAnimationDuration = duration;
		Log.w(TAG, "start angles: "+startTheta+" "+startPhi+" "+startPsi);
		Log.w(TAG, "end   angles: "+endTheta+" "+endPhi+" "+endPsi);
		Log.w(TAG, "this.startColladaAnimationTime="+startColladaAnimationTime);

        dirty = true;
    }


    /**
     * Animates the rotate transformation.
     * It is called from calculateTransforms().
     * Returns true while the animation is active.
     */
    public boolean animateColladaAngles() {
        // Progress is elapsed time over duration, passed through the easing curve when present.
        float t = (float)((float)LeptonRenderer.FRAME_START_TIME - startColladaAnimationTime) / colladaAnimationDuration;
        float eval = easing != null ? easing.eval(t) : t;
        // At the end the final angles are written, the animation stops, and the next queued
        // rotation starts; the callback runs only when nothing is queued.
        if (eval >= 1) {  /* animation finished */
        	setColladaRotate(null, endTheta, endPhi, endPsi, -1 /* no duration to avoid restarting animation */, false);
            startColladaAnimationTime = 0;
        	ColladaTransform.Postponed post = postponedAnimations.isEmpty() ? null : postponedAnimations.remove(0);
        	if (post != null) {
        		Log.w(TAG, "postponed animation started post="+post);
        		// startColladaAnimationTime is already 0, so the queued command starts now rather
        		// than being queued again.
        		setColladaRotate(post.args, post.incr_or_mult);
        		return true;  /* continue animation */
        	}

        	if (!callback.equals("undefined")) {
        		callback1s(callback, objID);
        	}

        	return false;
        }
        float newTheta, newPhi, newPsi;
        /* make one-axis rotation */
        if (startTheta == endTheta && startPhi == endPhi) {    /* rotate in Psi dimension */
            // A rotation about one axis interpolates linearly: start psi 0, end 90 and eval 0.25
            // give 22.5.
            newTheta = startTheta;
            newPhi = startPhi;
            newPsi = startPsi*(1-eval) + endPsi*eval;
        }
        else if (startTheta == endTheta && startPsi == endPsi) { /* rotate in Phi dimension */
            newTheta = startTheta;
            newPhi = startPhi*(1-eval) + endPhi*eval;
            newPsi = startPsi;
        }
        else if (startPhi == endPhi && startPsi == endPsi) { /* rotate in Theta dimension */
            newTheta = startTheta*(1-eval) + endTheta*eval;
            newPhi = startPhi;
            newPsi = startPsi;
        }
        else {
        // Rotations about several axes go through the camera's minimum-angle interpolation, with
        // theta negated on the way in and out.
        LeptonView.CAMERA.interpolateByMinAngle(out, -startTheta, startPhi, startPsi, -endTheta, endPhi, endPsi, eval);
            newTheta = -out.th;
            newPhi = out.ph;
            newPsi = out.ps;
        }
        // Each step writes the interpolated angles into the list, so stopping keeps the current
        // pose.
        setColladaRotate(null, newTheta, newPhi, newPsi, -1 /* no duration to avoid restarting animation */, false);
        return true; /* the animation is still running */
    }


    /* COLLADA reset functions */


    public static void resetColladaTransforms(String objID) {
        // Animations are stopped first, so they cannot overwrite the restored values.
        LeptonObject obj = checkArgs("resetColladaTransforms", objID);
        if (obj != null) {
            stopColladaAnimations(objID);
            obj.copyTransformsBack();
            obj.dirty = true;
        }
    }


    public static void stopColladaAnimations(String objID) {
        LeptonObject obj = checkArgs("stopColladaAnimations", objID);
        if(obj != null) {
            // Stops in place; translate and scale entries drop their running and queued animations
            // too.
            obj.startColladaAnimationTime = 0;
            if(obj.postponedAnimations != null) obj.postponedAnimations.clear();
            for (int i=0; i<obj.transforms.size(); i++) {
                ColladaTransform transform = obj.transforms.get(i);
                if (transform.type.equals("translate") || transform.type.equals("scale")) {
                    transform.startAnimationTime = 0;
                    if(transform.postponedAnimations != null) transform.postponedAnimations.clear();
                }
            }
        }
    }


    public static void pauseColladaAnimations(String objID) {
        LeptonObject obj = checkArgs("pauseColladaAnimations", objID);
        if (obj != null) {
            // Stores elapsed time and zeroes the start, so no steps run until resume.
            double now = Lepton.getTime();
            if (obj.startColladaAnimationTime > 0) {
                obj.pausedTime = now - obj.startColladaAnimationTime;
                obj.startColladaAnimationTime = 0;
                obj.colladaAnimationPaused = true;
            }
            for (int i=0; i<obj.transforms.size(); i++) {
                ColladaTransform transform = obj.transforms.get(i);
                if (transform.type.equals("translate") || transform.type.equals("scale")) {
                    if (transform.startAnimationTime > 0) {
                        transform.pausedTime = now - transform.startAnimationTime;
                        transform.startAnimationTime = 0;
                        transform.colladaAnimationPaused = true;
                    }
                }
            }
        }
    }


    public static void resumeColladaAnimations(String objID) {
        LeptonObject obj = checkArgs("resumeColladaAnimations", objID);

        if (obj != null) {
            double now = Lepton.getTime();
            if (obj.colladaAnimationPaused) {
                // Start is shifted so progress continues: started at 10.0, paused at 12.5 and
                // resumed at 20.0 gives a new start of 17.5.
                obj.startColladaAnimationTime = now - obj.pausedTime;
                obj.colladaAnimationPaused = false;
            }
            for (int i=0; i<obj.transforms.size(); i++) {
                ColladaTransform transform = obj.transforms.get(i);
                if (transform.type.equals("translate") || transform.type.equals("scale")) {
                    if (transform.colladaAnimationPaused) {
                        transform.startAnimationTime = now - transform.pausedTime;
                        transform.colladaAnimationPaused = false;
                    }
                }
            }
            obj.dirty = true;
        }
    }


    /** renders the mirror quad, optionally writing its stencil value */
    public void renderMirrorObject(boolean stencil) {
    	// With stencil set, the quad writes its stencilValue; the stencil operation must already
    	// be set by the caller.
    	if(stencil)
    		GLES20.glStencilFunc(GLES20.GL_ALWAYS, stencilValue, 0xFF);
        MatrUtil.multiply(projectionModelViewMatrix, Lepton.PROJECTION_MATRIX, worldTransform);
        Uniforms.setUniformMatrix4x4(Uniforms.modelViewProjectionMatrix, projectionModelViewMatrix);
        LeptonRenderer.setGlobalBufferObject(this.vboIndex, true); // VBO
        // Draws the six vertices uploaded at the start of its own buffer.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
        if(stencil)
            mirrorStencilRendered = true;
    }


    /* renders a picture frame around the mirror */
    public void renderMirrorFrame() {
        // A mirror 2 wide with a 0.1 frame scales by 2.2 / 2 = 1.1, so the frame extends 0.1 past
        // each edge.
        float xs = (boxTexWidth + 2*frameWidth) / boxTexWidth; /* scale along X and Y */
        float ys = (boxTexDepth + 2*frameWidth) / boxTexDepth;
        GLES20.glEnable(GLES20.GL_STENCIL_TEST);
        GLES20.glStencilOp(GLES20.GL_KEEP, GLES20.GL_KEEP, GLES20.GL_KEEP);
        // Draws only where stencil is 0, so the area already stamped by the mirror stays
        // uncovered.
        GLES20.glStencilFunc(GLES20.GL_EQUAL, 0x0, 0xFF);
        GLES20.glStencilMask(0xFF);
        GLES20.glColorMask(true, true, true, true);
        GLES20.glDepthMask(true);
        GLES20.glDisable(GLES20.GL_BLEND);
        if (tempMatrix == null)
            tempMatrix = new float[16];
        if (tempMatrix1 == null)
            tempMatrix1 = new float[16];
        System.arraycopy(localTransform, 0, tempMatrix, 0, 16);
        MatrUtil.scaleApply(tempMatrix, xs, ys, 1);
        // Combines the parent's world matrix with the scaled local matrix, so the mirror needs a
        // parent.
        MatrUtil.multiply(tempMatrix1, parent.worldTransform, tempMatrix);
        MatrUtil.multiply(tempMatrix, Lepton.PROJECTION_MATRIX, tempMatrix1);
        Uniforms.setUniformMatrix4x4(Uniforms.modelViewProjectionMatrix, tempMatrix);
        Uniforms.setUniform4f(Uniforms.color, frameColorR, frameColorG, frameColorB, 1);
        LeptonRenderer.setGlobalBufferObject(this.vboIndex, false); // VBO
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
        GLES20.glDisable(GLES20.GL_STENCIL_TEST);
    }


    /* Check if the given object or its child is behind the mirror */
    /* the result is kept in behind bitfield, indexed by the mirror number selected by the stencil */
    public boolean behindTheMirror(LeptonObject mirror) {
        // Mirror stencil 1 maps to bit 0; both outcomes are cached through behindSet.
        int mirrorBit = 1 << (mirror.stencilValue - 1);

        /* already calculated for this mirror */
        if ((behindSet & mirrorBit) != 0)
            return (behind & mirrorBit) != 0;

        // Objects without corner points are never behind.
        if (bb == null)  /* group object */
            return false;  /* group can't be behind */

        behindSet |= mirrorBit;
        int count = 0;

        for (int i = 0; i < 8; i++) {
            // The mirror plane uses the Z axis column of the mirror's world matrix as its normal
            // and the matrix translation as a point on it.
            mirrorVec2[0] = mirror.worldTransform[8];
            mirrorVec2[1] = mirror.worldTransform[9];
            mirrorVec2[2] = mirror.worldTransform[10];
            mirrorVec1[0] = mirror.worldTransform[12];
            mirrorVec1[1] = mirror.worldTransform[13];
            mirrorVec1[2] = mirror.worldTransform[14];

            MatrUtil.multiplyByVec3(mirrorVec0, worldTransform, bb[i], 0);
            MatrUtil.vec3Subtract(mirrorVec3, mirrorVec0, mirrorVec1);
            // A negative dot product puts the corner on the back side of the plane.
            float s = MatrUtil.vec3DotProduct(mirrorVec3, mirrorVec2);

            if (s < 0)
                count++;
            // At least five of the eight corners must be behind.
            if (count > 4) {  /* object is behind */
                behind |= mirrorBit;
                Log.d(TAG, objID + " behind=" + behind);
                return true;
            }
        }
        return false; /* object is not behind the plane containing the mirror */
    }


    /**
     * Resets the bounds to empty before updateMirrorScreenBB unions mirrors into them.
     */
    public void initMirrorScreenBB() {
        mirrorScreenBB_X0 = Float.MAX_VALUE;
        mirrorScreenBB_X1 = -Float.MAX_VALUE;
        mirrorScreenBB_Y0 = Float.MAX_VALUE;
        mirrorScreenBB_Y1 = -Float.MAX_VALUE;
        mirrorScreenBB_Z0 = Float.MAX_VALUE;
        mirrorScreenBB_Z1 = -Float.MAX_VALUE;
    }


    // Extends the screen bounding box with the projected bounding box of the given mirror
    public void updateMirrorScreenBB(LeptonObject mirror) {
        // Works in normalized device coordinates, using the mirror's last projection matrix and
        // corner points.
        for (int i = 0; i < 8; i++) {
            MatrUtil.multiplyProjectionByVec3(screenCoord, mirror.projectionModelViewMatrix, mirror.bb[i]);
            if (screenCoord[0] < mirrorScreenBB_X0)
                mirrorScreenBB_X0 = screenCoord[0];
            if (screenCoord[0] > mirrorScreenBB_X1)
                mirrorScreenBB_X1 = screenCoord[0];

            if (screenCoord[1] < mirrorScreenBB_Y0)
                mirrorScreenBB_Y0 = screenCoord[1];
            if (screenCoord[1] > mirrorScreenBB_Y1)
                mirrorScreenBB_Y1 = screenCoord[1];

            if (screenCoord[2] < mirrorScreenBB_Z0)
                mirrorScreenBB_Z0 = screenCoord[2];
            if (screenCoord[2] > mirrorScreenBB_Z1)
                mirrorScreenBB_Z1 = screenCoord[2];
        }
    }


    /**
     * changing the parent of an existing object
     * parameters: objID, parentID
     */
    public static void moveObjectToParent(String[] args) {
        // Arguments: 1 objID and 2 new parentID; the object must be listed among its current
        // parent's children.
        if(Lepton.MODEL == null || Lepton.MODEL.objects == null)
            return;
        String objectID = args[1];
        String parentID = args[2];
		LeptonObject object = Lepton.MODEL.objects.get(objectID);
        if(object == null) {
            UI.printError("Invalid object ID in moveObjectToParent: " + objectID);
            return;
        }
        LeptonObject parent = Lepton.MODEL.objects.get(parentID);
        if(parent == null) {
            UI.printError("Invalid parent ID in moveObjectToParent: " + parentID);
            return;
        }
        LeptonObject oldParent = object.parent;
        if(!oldParent.childrenVector.contains(object)) {
            UI.printError("Object is not child of the parent in moveObjectToParent");
            return;
        }
        // Both parents' arrays are rebuilt so traversals see the move immediately.
        oldParent.childrenVector.remove(object);
        int n = oldParent.childrenVector.size();
        oldParent.children = new LeptonObject[n];
        for(int i=0;i<n;i++)
            oldParent.children[i] = oldParent.childrenVector.elementAt(i);

        if (parent.childrenVector == null)
            parent.childrenVector = new Vector<LeptonObject>();
        parent.childrenVector.add(object);
        n = parent.childrenVector.size();
        Log.w(TAG, "n="+n);
        parent.children = new LeptonObject[n];
        for (int i=0;i<n;i++) {
            parent.children[i] = parent.childrenVector.elementAt(i);
        }
        // Marked dirty so its model transform is rebuilt from the new parent.
        object.parent = parent;
        object.dirty = true;  /* its model transform is rebuilt from the new parent */
        Log.w(TAG, "Object " + objectID + " is moved to parent " + parentID);
    }


    /**
     * changing the mesh of an existing object
     * parameters: objID, texture flag, normal (or undefined), vertex data
     */
    public static void setObjectMesh(String[] args) {
        // Argument 2 "true" derives UVs; arguments 3-5 give one normal for all vertices, or
        // argument 3 is "undefined". Vertices follow as x y z, then s t unless derived, then nx ny
        // nz unless shared.
        String objID = args[1];
		LeptonObject obj = Lepton.MODEL.objects.get(objID);
        if(obj == null) {
            UI.printError("Invalid object ID in setObjectMesh: " + objID);
            return;
        }
        boolean withMaterial = args[2].equals("true");  // texture coordinates are derived from the tiling scale
        // Floats per vertex: 8 with everything, 6 with derived UVs, 5 with a shared normal, 3 with
        // both.
        int floatsInVertex = withMaterial ? 6 : 8;
        boolean skipNormal = !args[3].equals("undefined");  // one normal is given for all vertices
        int offset = 4;
        float nx = 0, ny = 0, nz = 0;  // xyz of the normal
        if(skipNormal) {
            floatsInVertex -= 3;
            nx = Float.parseFloat(args[3]);
            ny = Float.parseFloat(args[4]);
            nz = Float.parseFloat(args[5]);
            offset = 6;
        }
        BoundingBox bbox = new BoundingBox();
        // Example: a shared normal and derived UVs with 9 values after argument 5 give 3 vertices,
        // one triangle.
        int len = (args.length - offset)/floatsInVertex;
        // The data must hold whole vertices and whole triangles.
        if((args.length - offset) % floatsInVertex != 0 || len % 3 != 0) {
            UI.printError("Invalid vertex array length in setObjectMesh");
            return;
        }
        float vbuf[] = new float[len*8];
        int ind=0;
        int nargs=offset;
        for(int i=0;i<len;i++) {
        	float x = Float.parseFloat(args[nargs++]);
        	float y = Float.parseFloat(args[nargs++]);
        	// Z and the normal's Z are negated to match the stored convention.
        	float z = -Float.parseFloat(args[nargs++]);
        	bbox.put(x, y, z);
        	float s = 0,t = 0;
        	if(withMaterial) {
                // With z already negated, t equals the given z times tileScaleV: tile scale 0.5
                // and z 2 give t = 1.
                s = obj.tileScaleU * x;
                t = -z * obj.tileScaleV;
            }
        	else {  /* the texture coordinates are assigned explicitly */
            s = Float.parseFloat(args[nargs++]);
            t = Float.parseFloat(args[nargs++]);
            }
            if(!skipNormal) {
                nx = Float.parseFloat(args[nargs++]);
                ny = Float.parseFloat(args[nargs++]);
                nz = Float.parseFloat(args[nargs++]);
            }
            vbuf[ind++] = x;
            vbuf[ind++] = y;
            vbuf[ind++] = z;
            vbuf[ind++] = s;
            vbuf[ind++] = t;
            vbuf[ind++] = nx;
            vbuf[ind++] = ny;
            vbuf[ind++] = -nz;
        Log.d(TAG, vbuf[ind-8]+" "+vbuf[ind-7]+" "+vbuf[ind-6]+" "+vbuf[ind-5]+" "+vbuf[ind-4]+" "+vbuf[ind-3]+" "+vbuf[ind-2]+" "+vbuf[ind-1]);
    }
        obj.ombbox = new BoundingBox[1];
        obj.ombbox[0] = bbox;
        obj.vertices = len;
        obj.faces = len/3;
        // The whole mesh is drawn with the object's first material, within the bounds of its
        // vertices.
        obj.matLen = 1;
        obj.matCount = new int[] {obj.faces};
        // The corner points come from the bounding box of the given vertices.
        obj.bb = new float[8][];
        for (int i = 0; i < 8; i++)
            obj.bb[i] = bbox.getCorner(i);
        // Uploaded by the next render, into the current buffer if the new data fits there.
        obj.boxMeshNotLoaded = true;
        obj.VERTEX_BUFFER = vbuf;
    }


    /**
     * Logs the hierarchy with counts of visible and zero-alpha objects.
     */
    public static void printObjects(boolean visibleOnly, boolean logMaterials, boolean logTransforms) {
        Log.w(TAG, "***** Objects hierarchy ****");
        totalZeroAlpha = 0;
        totalObjects = 0;
        Lepton.SCENE.printObjects(0, visibleOnly, logMaterials, logTransforms);
        Log.w(TAG, "Total Objects: "+(totalObjects+totalZeroAlpha)+" Visible: "+totalObjects+" Invisible: "+totalZeroAlpha);
        Log.w(TAG, "****************************");
    }


    /**
     * Reset by the static printObjects before each walk.
     */
    static int totalObjects, totalZeroAlpha;

    /**
     * Counts this node, logs it indented by depth unless it is hidden and visibleOnly is set, then
     * recurses.
     */
    public void printObjects(int indent, boolean visibleOnly, boolean logMaterials, boolean logTransforms) {
        if(effectiveAlpha > 0)
            totalObjects++;
        if(effectiveAlpha == 0)
            totalZeroAlpha++;

        if(!visibleOnly || effectiveAlpha > 0) {
            String s = "";
            for(int i=0;i<indent;i++)
                s += "  ";
            s += indent+". Object "+objID+" "+faces+" tris alpha="+effectiveAlpha+" XYZ: " + x + " " + y + " " + z + " Ori: " + theta
                    + " " + phi + " " + psi + " Scale: " + scaleX + " " + scaleY + " " + scaleZ + " Pivot:" + pivX + " " + pivY + " " + pivZ;
            Log.w(TAG, s);
        }

        if (children != null) {
            int n = children.length;
            for (int i = 0; i < n; i++)
                children[i].printObjects(indent+1, visibleOnly, logMaterials, logTransforms);
        }
    }
}
