/*
 * Builds and draws textured ribbon meshes along 3D curves. Commands arrive as string arrays.
 * create3DSpline parses control points and settings, resamples them with CatmullRom and turns each
 * resulting segment into a two-triangle trapezoid; the trapezoid's width follows the per-point
 * width and its vertices go into meshArray. A static name registry lets later commands find a
 * spline to append shifted or randomized copies, animate its texture offset or change its depth
 * flags. renderSpline3D uploads meshArray to a VBO when dirty, advances the UV animation and
 * draws; splines not marked behindAlpha are queued and drawn later by renderPostponedSplines3D.
 */
package com.brivorio.android.lepton;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One instance per name in splines3D. The scratch vectors below carry state from one
 * createTrapezoid call to the next, so trapezoids must be built in order along the spline.
 */
public class Spline3D {

	float[] coords; // coords are stored here and later transformed into a CatmullRom spline
	/**
	 * init points this at the same array as coords; adjust and addMesh later assign new arrays to
	 * coords, so this one keeps the creation points that add3DSpline adds its shifts to.
	 */
	float[] origCoords; // original control points, shifted by add3DSpline
	float[] createdWithCoords; // control points the spline was created with
	String imageName;
	String name;
	float widthU;
	int v; // current offset in meshArray
	int vertCount; // number of vertices
	int triCount; // number of triangles
	LeptonTexture texture;
	boolean repeatV;
	boolean dual;
	boolean behindAlpha;
	float alpha;
	private int vbo[] = new int[1];
	ArrayList<Float> meshArray;
	float[] alphaArray;
	boolean dirty;
	boolean meshCreated;
	LeptonObject object;
	/**
	 * Current texture offsets sent to the shader as the du and dv uniforms; set3DSplineUVOffset
	 * and animate change them.
	 */
	float du;
	float dv;
	float startU;
	float startV;
	float endU;
	float endV;
	/**
	 * A startAnimationTime above 0 marks a running animation; after a pause, duration holds only
	 * the remaining time.
	 */
	double duration;
	double startAnimationTime;
	boolean paused;
	boolean deleted;
	float minX;
	float maxX;
	float minY;
	float maxY;
	float minZ;
	float maxZ;
	float speedU;
	float speedV;
	float initU;
	float initV;
	/**
	 * Step passed to CatmullRom: the control polyline's length divided by nSplinePoints - 1.
	 */
	float catmullRomStep;
	float avgWidth;
	int particleCount;
	int gap;
	int flip;
	float aspect; // texture height / width
	boolean depthTest;
	boolean depthMask;
	/**
	 * Scratch vectors for createTrapezoid and rotate: v0/v1 hold the trailing edge, v2/v3 the
	 * leading edge, and dir0/dir1 the previous and next segment directions.
	 */
	float[] v0, v1, v2, v3, temp0, temp1, temp2, temp3;
	float[] dir0, dir1, dir2, normal, prevNormal;
	float[] prev2, prev3;
	float[] prevXYZ;
	float phi;
	int nPoints;
	/**
	 * Per-point positions, widths and distances to the previous point, filled by addMesh; only the
	 * first nPoints entries count after zero-length segments are dropped.
	 */
	float[][] xyz;
	float[] width;
	float[] length;
	float K0; // particle spacing
	float totalLength;
	float currLength; // while a trapezoid is being built
	private static boolean RANDOMIZE_ALL = true;
	private static String TAG = "Lepton";
	/**
	 * Ten texture caches, one per power-of-two gap bucket, created on first use.
	 */
	private static 	Hashtable<String,LeptonTexture>[] spline3DTextures;
	/**
	 * Maps each spline name to the latest Spline3D created under it.
	 */
	private static 	Hashtable<String,Spline3D> splines3D;
	private static int PARTICLE_COUNT;
	boolean texParameterSet;
	int catmullRomPointCount;
	/**
	 * Splines deferred within a frame until renderPostponedSplines3D draws them.
	 */
	private static Vector<Spline3D> postponedSplines = new Vector<Spline3D>(256);


	/**
	 * Bounds start inverted (min at MAX_VALUE, max at -MAX_VALUE) so the first point sets both;
	 * aspect stays -1 until addMesh reads the texture size.
	 */
	Spline3D ()
	{
		startAnimationTime = 0;
		meshCreated = false;
		behindAlpha = false;
		du = 0;
		dv = 0;
		totalLength = 0;
		currLength = 0;
		minX = Float.MAX_VALUE;
		maxX = -Float.MAX_VALUE;
		minY = Float.MAX_VALUE;
		maxY = -Float.MAX_VALUE;
		minZ = Float.MAX_VALUE;
		maxZ = -Float.MAX_VALUE;
		initU = initV = 0;
		speedU = speedV = 1;
		meshArray = new ArrayList<Float>();
		particleCount = 0;
		aspect = -1;
	    gap = 1;

		depthTest = true;
		depthMask = true;
		v0 = new float[3];
		v1 = new float[3];
		v2 = new float[3];
		v3 = new float[3];
		prev2 = new float[3];
		prev3 = new float[3];
		prevXYZ = new float[3];
		temp0 = new float[3];
		temp1 = new float[3];
		temp2 = new float[3];
		temp3 = new float[3];
		dir0 = new float[3];
		dir1 = new float[3];
		dir2 = new float[3];
		normal = new float[3];
		prevNormal = new float[3];
		flip = 1;

	    gap = 1;
	    paused = false;
	    deleted = false;
	    vertCount = 0;
	    triCount = 0;
	    alpha = 1;

	}



	/**
	 * Distance between points j and j+1 in a flat x, y, z, width array; width is ignored. Example:
	 * (0,0,0,w) to (3,4,0,w) gives 5.
	 */
	private static float splineSegmentLength( float coords[], int j )
	{
		float x0 = coords[ j*4 ];
		float y0 = coords[ j*4 + 1 ];
		float z0 = coords[ j*4 + 2 ];
		float x1 = coords[ (j+1)*4 ];
		float y1 = coords[ (j+1)*4 + 1 ];
		float z1 = coords[ (j+1)*4 + 2 ];
		float x = x1 - x0;
		float y = y1 - y0;
		float z = z1 - z0;
		return (float)Math.sqrt( x*x + y*y + z*z );
		}

	/**
	 * Sums the straight segment lengths; fewer than two points give 0.
	 */
	private static float splineLength( float coords[] )
	{
		int nPoints = coords.length / 4;
		float sum = 0;
		for( int j=0; j<nPoints-1; j++ )
			sum += splineSegmentLength( coords, j );
		return sum;
		}

	private static float splineAverageWidth( float coords[] )
	{
		int length = coords.length;
		float sum = 0;
		for( int i=3; i<length; i += 4 )
			sum += coords[i];
		return sum / (length/4);
		}

	// Returns spline Texture object taking into account "extended" textures for filling the gap better
	private static LeptonTexture create3DSplineTexture( String imageName, int gap )
	{
		// Textures are cached per bucket j, the smallest exponent with 2^j >= gap: gap 1 gives
		// bucket 0, gap 4 bucket 2, gap 5 bucket 3. A hit returns the cached texture, whose
		// extension came from the gap of the call that created it, so gaps 5 to 8 share one
		// texture. A miss creates, registers, extends, loads and decodes a new one.
		int j;
		boolean isData = imageName.indexOf( "data" ) == 0;

	    if( spline3DTextures == null ) {  // create Hashtable<String,LeptonTexture> array
	    	spline3DTextures = new Hashtable[10];
	    	for( j=0; j<10; j++ )
	    		spline3DTextures[j] = new Hashtable<String,LeptonTexture>();
	    }

	    for( j=0; j<=10; j++ )
	    	if( (1<<j) >= gap )
	    		break;

	    // search for a cached texture
		String textureName = ! isData ? imageName : ""+ imageName.hashCode();  // I assume that base64 encoded texture always starts from "data", e.g.: "data:image/png;base64,iV..."
		LeptonTexture texture = spline3DTextures[j].get( textureName );
	    if( texture != null ) {
	    	Log.d( TAG, "Texture " + textureName + " FOUND gap=" + gap + " pot=" + j );
	    	return texture;
	    } else {
	    	Log.d( TAG, "Texture " + imageName + " NOT found gap=" + gap + " pot=" + j );
	    	texture =  new LeptonTexture( imageName );
    		spline3DTextures[j].put( textureName, texture );

    		////////////////////////////////////////////////////////////
    		texture.extendedForSpline3D = gap;  // extend texture in effect
    		////////////////////////////////////////////////////////////

    		texture.load();
    		texture.decode();
    		return texture;
	    }
	}

/**
 * Creates a 3D spline
 * @param args
 * 	name
 * 	imageName
 * 	gap - gap between particles in average spline widths, optional, if not specified equals to 1
 * 	widthU - texture U size, e.g.: 1, optional
 * 	repeatV - repeat texture along V, e.g.: true, optional
 * 	phi - initial rotation around spline axis, e.g.: 0, optional
 * 	nSplinePoints - number of spline points calculated for drawing based on specified control points 
 * 	sourceCoords - spline control points, e.g.: [0,0,0,1,100,100,0,1]
 * 	dual - doubles the spline with a copy rotated by 90 degrees around its axis
 */
	
public static void create3DSpline( String[] args )
{
	// From index 3 the arguments are positional: gap, widthU, repeatV, phi, nSplinePoints, dual,
	// each "undefined" for its default (1, 1, false, 0, 100, false). An optional "bA" pair
	// follows, then x, y, z, width quadruples up to "alphafunc", then "undefined" or t, alpha
	// pairs to the end. Any parse error, including running past the array without the marker, is
	// reported and nothing is created.
	String name= args[1];
	String imageName= args[2];
	int gap;
	float widthU;
	boolean repeatV;
	float phi;
	int nSplinePoints;
	float[] coords;
	float[] alphaArray;
	boolean dual;
	boolean behindAlpha;
	
	try {
		
		int i = 3;
	    gap = ( ! args[i].equals( "undefined" ) ) ? Integer.parseInt( args[i] ) : 1; i++;
	    widthU = ( ! args[i].equals( "undefined" ) ) ? Float.parseFloat( args[i] ) : 1; i++;
	    repeatV = ( ! args[i].equals( "undefined" ) ) ? args[i].equals( "true" ) : false;  i++;
	    phi = ( ! args[i].equals( "undefined" ) ) ? Float.parseFloat( args[i] ) : 0;  i++;
	    nSplinePoints = ( ! args[i].equals( "undefined" ) ) ? Integer.parseInt( args[i] ) : 100;  i++;
	    dual = ( ! args[i].equals( "undefined" ) ) ? args[i].equals( "true" ) : false;  i++;
	    
	    // interprets "bA" parameter, e.g.: bA true
	    if( args[i].equals( "bA" ) ) {
		    i++;
		    behindAlpha = args[i].equals( "true" );
		    i++;
	    } else
	    	behindAlpha = false;
	    
	    // read original coords
		ArrayList<Float> arr = new ArrayList<Float>();
		while( ! args[i].equals( "alphafunc" ) ) {
			float coord = Float.parseFloat( args[i] );
			arr.add( new Float( coord ) );
			i++;
			}
		// The values must form complete x, y, z, width points.
		if( arr.size() % 4 != 0 ) {
			UI.printError( "Invalid length of coordinates array in create3DSpline" );
			return;
			}
		coords = new float[arr.size()];
		for( int j=0; j<arr.size(); j++ )
			coords[j] = arr.get( j ).floatValue();

		// read alpha
	    i++; // skip the "alphafunc" marker
	    if( ! args[i].equals( "undefined" ) ) {
		    // Every remaining argument belongs to the alpha function, read as alternating t and
		    // alpha values by alphaValue.
		    alphaArray = new float[args.length-i];
			for( int j=0; j<alphaArray.length; j++ )
				alphaArray[j] = Float.parseFloat( args[i+j] );
	    } else
	    	alphaArray = null;
	    
		}
		catch( Exception ex) {  
			UI.printError( "Invalid parameters of create3DSpline" );
			return;
			};

	if( splines3D == null ) splines3D = new Hashtable<String,Spline3D>();
	// The new object replaces any earlier spline of this name; only its VBO id is carried over, so
	// renderSpline3D refills that buffer instead of generating another.
	Spline3D prevSplineObj = splines3D.get( name );
	Spline3D splineObj = new Spline3D();
	splines3D.put( name, splineObj );
	splineObj.init( name, imageName, gap, widthU, repeatV, phi, coords, dual, behindAlpha );
	if( prevSplineObj != null )  // if we are just re-creating the spline, then keep its VBO
		splineObj.vbo = prevSplineObj.vbo;
	// Example: a polyline 99 units long with nSplinePoints 100 gives a step of 1.
	splineObj.catmullRomStep = splineLength( coords ) / ( nSplinePoints - 1 );
	// The texture must be set before createMesh, because addMesh reads its height and width for
	// aspect.
	splineObj.texture = create3DSplineTexture( imageName, gap );
	
    // object must also be linked before createMesh, which writes its bounding box.
    LeptonObject obj = Lepton.MODEL.objects.get( name );
    if( obj == null ) {  // create a new LeptonObject if required
    	obj = new LeptonObject( name, null );
		Log.d( TAG, "New object " + name + " created" );
    	}
    obj.spline3D = splineObj;
    obj.hasMesh = true;
    splineObj.object = obj;

    // calculate 3d spline alpha
    if( alphaArray != null ) {
    	// Built before the mesh because createTrapezoid reads the table per vertex.
    	splineObj.set3DSplineAlpha( alphaArray );
    	}
    
	///  create 3d spline mesh
	splineObj.createMesh();
	}

private void init( String name, String imageName, int gap, float widthU, boolean repeatV, float phi, float[] coords, boolean dual, boolean behindAlpha )
{
	this.name = name;
    this.imageName = imageName;
    this.dual = dual;
    this.behindAlpha = behindAlpha;
	this.gap = gap;
	this.widthU = widthU;
	this.repeatV = repeatV;
	this.phi = phi;
	this.coords = coords;

	this.startAnimationTime = 0;
	this.paused = false;
	this.deleted = false;

	// save the original coordinates of spline creation
	this.origCoords = this.coords;
	this.createdWithCoords = this.coords;
	
	this.vertCount = 0;
	this.triCount = 0;
	}

private void set3DSplineAlpha( float[] alpha )
{
	// Samples the alpha function at t = 0, 0.01 … 1 into 101 entries, later indexed by a rounded
	// length fraction times 100.
	this.alphaArray = new float[101];
	for( int j=0; j<101; j++ ) {
		float t = j / 100f;
		this.alphaArray[j] = alphaValue( t, alpha );
		}
	}

/**
 * Piecewise-linear interpolation over (t, alpha) pairs taken in order. Example with [0,0, 0.2,1,
 * 0.7,1, 1,0]: t = 0.1 gives 0.5; t = 0.85 gives 1 + (0 - 1) * 0.15 / 0.3 = 0.5. A t inside no
 * pair range returns the last pair's alpha.
 */
private float alphaValue( float t, float[] alpha )
{
	float t1 = alpha[0];
	float alpha1 = alpha[1];
	for( int j=2, length = alpha.length; j<=length-2; j+= 2 ) {
		float t2 = alpha[j];
		float alpha2 = alpha[j+1];
		if( t >= t1 && t <= t2 )
			return alpha1 + ( alpha2 - alpha1 ) * ( t - t1 ) / ( t2 - t1 );
		t1 = t2;
		alpha1 = alpha2;
    	}
	return alpha1;
	}

// creates 3d Spline mesh
private void createMesh()
{
	// Rebuilds from scratch: counts, bounds, particle count and the vertex list are reset, so
	// copies appended by add3DSpline are dropped before addMesh adds one mesh.
	vertCount = 0;
	triCount = 0;
	minX = Float.MAX_VALUE;
	maxX = -Float.MAX_VALUE;
	minY = Float.MAX_VALUE;
	maxY = -Float.MAX_VALUE;
	minZ = Float.MAX_VALUE;
	maxZ = -Float.MAX_VALUE;
	
	meshArray = new ArrayList<Float>();
	particleCount = 0;
	meshCreated = false;
	addMesh( phi );
	}

/**
 * Appends one vertex of eight floats. The order x, y, z, u, v, du, dv, alpha must match the
 * 32-byte stride and offsets 0, 12, 20, 28 in renderSpline3D. The list grows by add regardless of
 * offset; the return is offset plus eight floats.
 */
private int pushVertex( ArrayList array, int offset, float[] coord, float u, float v, float du, float dv, float alpha )
{
	array.add( coord[0] );  	//  3d Coordinates (3 floats * 4 Bytes = 12 Bytes)  0
	array.add( coord[1] );  
	array.add( coord[2] );  
	array.add( u );				//  2d Coordinates (2 floats * 4 Bytes = 8 Bytes)  12
	array.add( v );  
	array.add( du );			//  2d Speed (2 floats * 4 Bytes = 8 Bytes)  20
	array.add( dv );  
	array.add( alpha );			//  1f alpha 28 Bytes + 

	// 32 Bytes = ( 3 + 2 + 2 + 1 ) * 4 
	return offset + 8;
	}

/**
 * Inserts one point a catmullRomStep in from each end, along the first and last segment, with
 * width interpolated alike; the end points stay, so n points become n + 2. Example: (0,0,0,1) and
 * (10,0,0,1) with step 2 become (0,0,0,1), (2,0,0,1), (8,0,0,1), (10,0,0,1).
 */
private void adjust()
{
		float[] coords = this.coords;
		int nPoints = coords.length / 4;
		
		ArrayList<Float> arr = new ArrayList<Float>();
		
		for( int j=0; j<4; j++ )  // initial point remains intact
			arr.add( coords[j] );

		// insert direction vector point into initial segment
		float segLen = splineSegmentLength( coords, 0 );
		float x0 = coords[0];
		float y0 = coords[1];
		float z0 = coords[2];
			float w0 = coords[3];
		float x1 = coords[4];
		float y1 = coords[5];
		float z1 = coords[6];
			float w1 = coords[7];
		arr.add( x0 + (x1-x0)*catmullRomStep/segLen );
		arr.add( y0 + (y1-y0)*catmullRomStep/segLen );
		arr.add( z0 + (z1-z0)*catmullRomStep/segLen );
			arr.add( w0 + (w1-w0)*catmullRomStep/segLen );
		
		// Starting at index 4 and stopping four floats before the end copies points 1 to n-2.
		for( int j=4; j<coords.length-4; j++ )  // middle points
			arr.add( coords[j] );

		// insert starting dir vector point into ending segment
		int k = nPoints-2;
		float x = coords[ k*4 ];
		float y = coords[ k*4 + 1 ];
		float z = coords[ k*4 + 2 ];
			float w = coords[ k*4 + 3 ];
		float x_1 = coords[ (k+1)*4 ];
		float y_1 = coords[ (k+1)*4 + 1 ];
		float z_1 = coords[ (k+1)*4 + 2 ];
			float w_1 = coords[ (k+1)*4 + 3 ];
		segLen = splineSegmentLength( coords, k );
		arr.add( x_1 - (x_1-x)*catmullRomStep/segLen );
		arr.add( y_1 - (y_1-y)*catmullRomStep/segLen );
		arr.add( z_1 - (z_1-z)*catmullRomStep/segLen );
			arr.add( w_1 - (w_1-w)*catmullRomStep/segLen );
		
		for( int j=coords.length-4; j<coords.length; j++ )  // final point remains intact
			arr.add( coords[j] );
		
		// copy the transformed coordinates back
		this.coords = new float[arr.size()];
		for( int j=0; j<this.coords.length; j++ )
			this.coords[j] = arr.get( j ).floatValue();
    	}

// adds new mesh to spline's vertex array
private void addMesh( float phi )
{
	// aspect is texture height over width and scales V when repeatV is set.
	aspect = (float) texture.height / texture.width;

	adjust(); // adds and subtracts points to direction vectors at both sides of the spline
	nPoints = coords.length / 4;
	int length = coords.length;

	// calculate initial normal
	normal[0] = 0;
	normal[1] = (float)Math.cos( (float)( phi/180f*Math.PI ) );
	normal[2] = (float)Math.sin( (float)( phi/180f*Math.PI ) );

	// setup the coordinate system
	v = 0;
	totalLength = currLength = 0;
	// The adjusted points go to CatmullRom with catmullRomStep; its output replaces coords, four
	// floats per sampled point.
	CatmullRom catmull = new CatmullRom( coords, catmullRomStep, false );
	catmull.calculate();
	coords = catmull.getSpline();
	length = coords.length;

	nPoints = coords.length / 4;
	width = new float[nPoints];
	this.length = new float[nPoints];
	this.xyz = new float[nPoints][];

	avgWidth = splineAverageWidth( coords );
	float prevX = 0;
	float prevY = 0;
	float prevZ = 0;
	int k = 0;
	// Bounds are not reset here, so a copy appended by add3DSpline widens the box of the earlier
	// meshes.
	for( int j=0; j<length; j+=4 ) {
		xyz[k] = new float[]{ coords[j], coords[j+1], coords[j+2] };  // coordinates of the spline
		if( xyz[k][0] < minX ) minX = xyz[k][0];
		if( xyz[k][0] > maxX ) maxX = xyz[k][0];
		if( xyz[k][1] < minY ) minY = xyz[k][1];
		if( xyz[k][1] > maxY ) maxY = xyz[k][1];
		if( xyz[k][2] < minZ ) minZ = xyz[k][2];
		if( xyz[k][2] > maxZ ) maxZ = xyz[k][2];
		// A zero width becomes 0.001, keeping the trapezoid edges apart.
		width[k] = coords[j+3] == 0 ? 0.001f : coords[j+3];

		if( k > 0 ) {
			float len = (float)Math.sqrt( ( xyz[k][0] - prevX ) * ( xyz[k][0] - prevX ) + ( xyz[k][1] - prevY ) * ( xyz[k][1] - prevY ) + ( xyz[k][2] - prevZ ) * ( xyz[k][2] - prevZ ) );
			totalLength += len;
			this.length[k] = len;
			}
	
  	    prevX = xyz[k][0];
  	    prevY = xyz[k][1];
  	    prevZ = xyz[k][2];

		// k advances only for the first point or one at non-zero distance from the last kept
		// point, so a duplicate is overwritten by the next sample and never forms a trapezoid.
		if( k == 0 || this.length[k] > 0 )
			k++;
		}

	nPoints = k;  // sometimes some segments can be zero length and skipped

	// Example: avgWidth 5 and gap 4 give K0 = 20; a 100-unit spline then adds 5 to particleCount,
	// the sum being truncated to int by the compound assignment.
	K0 = avgWidth * gap;
	particleCount += totalLength / K0;
	// Order matters: each trapezoid starts from the edge the previous call left in v0 and v1.
	for( k=0; k<nPoints-1; k++ )
		createTrapezoid( k, k+1 );
	dirty = true;
	flip = 1;
	Log.d(TAG, "Spline " + this.name + " mesh created triCount=" + triCount );  // DEBUG
	
	// set object bounding box
	if( object.bb == null ) object.bb = new float[8][]; 
	object.bb[0] = new float[]{ minX, minY, minZ };
	object.bb[1] = new float[]{ minX, minY, maxZ };
	object.bb[2] = new float[]{ minX, maxY, minZ };
	object.bb[3] = new float[]{ minX, maxY, maxZ };
	object.bb[4] = new float[]{ maxX, minY, minZ };
	object.bb[5] = new float[]{ maxX, minY, maxZ };
	object.bb[6] = new float[]{ maxX, maxY, minZ };
	object.bb[7] = new float[]{ maxX, maxY, maxZ };
	
	// rotate reads the phi field, so the second pass lowers it by 90 and restores it. currLength
	// restarts so V and alpha span the full length again, and k0 = 0 rebuilds the first edge.
	if( dual ) {
		currLength = 0;
		float oldPhi = this.phi;
		this.phi = oldPhi - 90;
		for( k=0; k<nPoints-1; k++ )
			createTrapezoid( k, k+1 );
		this.phi = oldPhi;
	    }
	meshCreated = true;
	}

/**
 * Writes vec × (0, 1, 0) = (-vec.z, 0, vec.x): a horizontal vector perpendicular to vec. Example:
 * vec (1, 0, 0) gives (0, 0, 1); a vertical vec gives the zero vector.
 */
private void crossProductWithUnitY( float[] v, float[] vec )
{
	v[0] = -vec[2];  // cross product with y=1!
	v[1] = 0;
	v[2] = vec[0];
	}

/**
 * dir2 receives the horizontal normal in temp0 turned by phi about the tangent in temp2; v2 and v3
 * are xyz[k] moved by +w and -w along it, so w is half the width. Callers must fill temp0 and
 * temp2 first.
 */
private void rotate( int k, float w, float[] v2, float[] v3 )
{
	//  specify left and right vertices of the trapezoid
	MatrUtil.vec3RotateAround( dir2, temp0, phi, temp2[0], temp2[1], temp2[2] ); // rotate normal
	MatrUtil.vec3MultByScalar( temp3, dir2, w );
	MatrUtil.vec3Add( v2, xyz[k], temp3 );  // right vertex V2
	MatrUtil.vec3MultByScalar( temp3, dir2, -w );
	MatrUtil.vec3Add( v3, xyz[k], temp3 );  // left vertex V3
	}

private void createTrapezoid( int k0, int k )
{
	// calculate orientation of previous and current segments
	if( k0 == 0 ) {
		MatrUtil.vec3Subtract( dir0, xyz[k], xyz[k0] );  // calculate dir0
		System.arraycopy( dir0, 0, dir1, 0, 3 );  // copy dir0 to dir1
		System.arraycopy( dir0, 0, temp2, 0, 3 );  // copy dir0 to temp2
		crossProductWithUnitY( temp1, temp2 ); // changes temp1
		MatrUtil.vec3Normalize( temp0, temp1 );  // stores initial normal in temp0
		rotate( k0, width[k0] / 2, v0, v1 );
		}
	
	// Tangent at k: the last point keeps the incoming direction; inner points use dir0 + dir1,
	// falling back to dir0 when the next point is missing or coincident.
	if( k == nPoints-1 )
		System.arraycopy( dir0, 0, temp2, 0, 3 );
	else {
		if( xyz[k+1] != null ) {
			MatrUtil.vec3Subtract( dir1, xyz[k+1], xyz[k] ); // calculate dir1
			if( MatrUtil.vec3Length( dir1 ) > 0 )
				MatrUtil.vec3Add( temp2, dir0, dir1 );
			else
				System.arraycopy( dir0, 0, temp2, 0, 3 );
			}
		else
			System.arraycopy( dir0, 0, temp2, 0, 3 );
		}

	// calculate normal for this segment
	crossProductWithUnitY( temp1, temp2 );
	MatrUtil.vec3Normalize( temp0, temp1 );
	
	// correct width at corners (in case of trapezoid with acute joint)
	MatrUtil.vec3Normalize( temp1, dir1 );
	float dot = MatrUtil.vec3DotProduct( temp0, temp1 );
	float a = width[k] / 2;
	float corrW = a*dot;
	a = (float)Math.sqrt( a*a + corrW*corrW );

	rotate( k, a, v2, v3 );
	
	// calculate UV
	float start = currLength/totalLength;
	float finish = ( currLength + this.length[k] ) / totalLength;
	float alpha1, alpha2;
	if( this.alphaArray != null ) {
		int i1 = (int)Math.floor( start*100 + 0.5 );
		int i2 = (int)Math.floor( finish*100 + 0.5 );
		alpha1 = this.alphaArray[i1];
		alpha2 = this.alphaArray[i2];
	} else 
		alpha1 = alpha2 = 1;
	
	float vBeg, vEnd;
	// With repeatV, V falls by 1 every K0 * aspect units, repeating the texture once per particle
	// spacing. Example: K0 20, aspect 1, initV 0, currLength 40 give vBeg -1. Otherwise V runs
	// from 1 at the start to 0 at the end.
	if( repeatV ) {
		vEnd = initV + 1f - (currLength + this.length[k]) / this.K0 / aspect;
		vBeg = initV + 1f - currLength / this.K0 / aspect;
	} else {
		vEnd = 1 - (currLength + this.length[k]) / this.totalLength;
		vBeg = 1 - currLength / this.totalLength;
	}
	currLength += this.length[k];

	/// push vertices
	float rightU = initU + widthU;  // right U
	float leftU = initU;			// left U
	v = pushVertex( meshArray, v, v0, rightU, vBeg, speedU, speedV, alpha1 );
	v = pushVertex( meshArray, v, v1, leftU, vBeg, speedU, speedV, alpha1 );
	v = pushVertex( meshArray, v, v2, rightU, vEnd, speedU, speedV, alpha2 );

	v = pushVertex( meshArray, v, v1, leftU, vBeg, speedU, speedV, alpha1 );
	v = pushVertex( meshArray, v, v3, leftU, vEnd, speedU, speedV, alpha2 );
	v = pushVertex( meshArray, v, v2, rightU, vEnd, speedU, speedV, alpha2 );

	triCount += 2;
	vertCount += 6;

	// next v0 = prev v2, v1 = v3
	System.arraycopy( dir1, 0, this.dir0, 0, 3 );
	System.arraycopy( v2, 0, v0, 0, 3 );
	System.arraycopy( v3, 0, v1, 0, 3 );
	}

 // adds a shifted copy of an existing spline to its mesh
public static void add3DSpline( String[] args )
{
	// Arguments: spline name, initU, initV, speedU, speedV, then x, y, z, width shift quadruples.
	// A parse failure or incomplete quadruple is reported and nothing is added.
	String splineName= args[1];
	float initU, initV;
	float speedU, speedV;
	ArrayList<Float> shift = new ArrayList<Float>();
	
	try {
	    initU = Float.parseFloat( args[2] );
	    initV = Float.parseFloat( args[3] );
	    speedU = Float.parseFloat( args[4] );
	    speedV = Float.parseFloat( args[5] );
		int length = args.length-6;
		if( length % 4 != 0 ) {
			UI.printError( "Invalid shift array of add3DSpline" );
			return;
			}
		for( int i=0; i<length; i++ )
			shift.add( Float.parseFloat( args[i+6] ) );
		}
		catch( Exception ex) {  
			UI.printError( "Invalid parameters of add3DSpline" );
			return;
			};
	
	Spline3D splineObj = splines3D.get( splineName );
	if( splineObj == null ) {
		UI.printError( "Invalid parental spline in add3DSpline" );
		return;
		}
	
	splineObj.add3DSpline( initU, initV, speedU, speedV, shift );
	}
	
/**
 * Appends another mesh to the same vertex list without clearing earlier ones. initU, initV, speedU
 * and speedV stay stored on the spline and apply to later meshes until set again.
 */
private void add3DSpline( float initU, float initV, float speedU, float speedV, ArrayList<Float> coordsShiftList )
{
	if( coordsShiftList.size() % 4 != 0 ) {
		UI.printError( "Invalid shift array in add3DSpline" );
		return;
		}

	/// extend spline coordinates shift array to the length of this spline's original coordinates
	while( coordsShiftList.size() < origCoords.length )
		for( int i=0; i<4; i++ )
			coordsShiftList.add( coordsShiftList.get( coordsShiftList.size() - 4 ) );
	this.initU = initU;  // copy spline attributes
	this.initV = initV;
	this.speedU = speedU;
	this.speedV = speedV;
	///////////////////////////////////

	this.coords = new float[origCoords.length];
	// Short shift lists were padded by repeating their last quadruple, so a five-point spline with
	// [0, 10, 0, 0] lifts every point by 10 in y.
	for( int i=0, length=coords.length; i<length; i++ )
		coords[i] = origCoords[i] + coordsShiftList.get( i );
	addMesh( phi );
	}

/**
 * One random copy: x, y, z factors in [-0.5, 0.5) scale the matching startShift entries, redrawn
 * per point while RANDOMIZE_ALL is set, and the width shift is added unscaled. Example: amplitude
 * 4 gives an offset in [-2, 2). The copy gets initV times a random u and a V speed v * (speedV -
 * 1) + 1, between 1 and speedV.
 */
private void add3DSplineBunch( float initU, float initV, float speedU, float speedV, ArrayList<Float> startShift )
{
	float x = (float)( Math.random() * 2 - 1 );
	x /= 2;
	float y = (float)( Math.random() * 2 - 1 );
	y /= 2;
	float z = (float)( Math.random() * 2 - 1 );
	z /= 2;
	float u = (float)Math.random(); // initU
	float v = (float)Math.random(); // initV
	ArrayList<Float> shift = new ArrayList<Float>();
	
	for( int j=0, length=origCoords.length; j<length; j+=4 ) {
		if( RANDOMIZE_ALL ) {  // setting to true will randomize all spline particles - higher effect at larger widths
			
			// generates a new shift for each spline point
			x = (float)( Math.random() * 2 - 1 );
			x /= 2;
			y = (float)( Math.random() * 2 - 1 );
			y /= 2;
			z = (float)( Math.random() * 2 - 1 );
			z /= 2;
			}
		shift.add( startShift.get( j ) * x );  // X
		shift.add( startShift.get( j+1 ) * y );   // Y
		shift.add( startShift.get( j+2 ) * z );   // Z
		shift.add( startShift.get( j+3 ) * 1 );   // Width
		}

	add3DSpline( initU, initV * u, speedU, v * ( speedV - 1 ) + 1, shift );  // adds spline to a given u,v and with given speed
	}

/**
 * Arguments: spline name, count, initU, initV, speedU, speedV, then amplitude quadruples. The
 * amplitudes are padded to the creation point count, then count random copies are appended.
 */
public static void add3DSplineBunch( String[] args )
{
	String splineName= args[1];
	int count;
	float speedU;
	float speedV;
	float initU;
	float initV;
	ArrayList<Float> shift = new ArrayList<Float>();
	
	try {
	    count = Integer.parseInt( args[2] );
	    initU = Float.parseFloat( args[3] );
	    initV = Float.parseFloat( args[4] );
	    speedU = Float.parseFloat( args[5] );
	    speedV = Float.parseFloat( args[6] );
		int length = args.length-7;
		if( length % 4 != 0 ) {
			UI.printError( "Invalid width array of add3DSplineBunch" );
			return;
			}
		for( int i=0; i<length; i++ )
			shift.add( Float.parseFloat( args[i+7] ) );
		}
		catch( Exception ex) {  
			UI.printError( "Invalid parameters of add3DSpline" );
			return;
			};
	
	Spline3D splineObj = splines3D.get( splineName );
	if( splineObj == null ) {
		UI.printError( "Invalid parental spline in add3DSplineBunch" );
		return;
		}
	
	/// extend width array of spline3D
	while( shift.size() < splineObj.origCoords.length )
		for( int i=0; i<4; i++ )
			shift.add( shift.get( shift.size() - 4 ) );
	////////////////////////////////////
	
	for( int j=0; j<count; j++ )
		splineObj.add3DSplineBunch( initU, initV, speedU, speedV, shift );
	}

/**
 * An args[2] of "true" or "false" resumes or pauses; anything else is read as endU, endV and an
 * optional duration. With a positive duration the offsets are relative to the current du, dv;
 * without it they are set as absolute values at once.
 */
public static void set3DSplineUVOffset( String[] args )
{
	String name = args[1];
	Spline3D splineObj = splines3D.get( name );
	if( splineObj == null ) {
		UI.printError( "Invalid spline name in setGlobeSplineUVOffset" );
		return;
		}

	boolean doAnimation =  ! args[2].equals( "true" ) && ! args[2].equals( "false" );
	float endU, endV;
	double duration;

	try { 
		if( !doAnimation ) {

			double time = Lepton.getTime();
			// Example: duration 100 started at time 1000 and paused at 1040 leaves 60; clearing
			// startAnimationTime stops animate.
			if( splineObj.startAnimationTime > 0 && args[2].equals( "false" ) ) {  // pause animation in work
				splineObj.duration -= time - splineObj.startAnimationTime;
				splineObj.startAnimationTime = 0;
				splineObj.paused = true;
			}

			if( splineObj.paused && args[2].equals( "true" ) ) {  // continue animation in pause
				// the rest of the way, as the animation below runs from the current offset
				endU = splineObj.endU - splineObj.du;
				endV = splineObj.endV - splineObj.dv;
				duration = splineObj.duration;
				splineObj.paused = false;
			} else {
				// This branch also runs after a pause, so "false" keeps du and dv where they are
				// while the remaining duration stays stored.
				endU = splineObj.du;  // args[2].equals( "false" ) == true, stop animation in pause
				endV = splineObj.dv;
				duration = 0;
			}
		} else { // doAnimation == true
			endU = Float.parseFloat( args[2] );
			endV = Float.parseFloat( args[3] );
			duration =  ! args[4].equals( "undefined" ) ? Float.parseFloat( args[4] ) : 0;
		}
	} catch( Exception ex) {  
		UI.printError( "Invalid parameters of set3DSplineUVOffset" );
		return;
		}

	// Example: dv 50, endV 300 and duration 100 animate dv from 50 to 350; the same call with
	// "undefined" duration sets dv to 300.
	if( duration > 0 ) { // animation is specified using [ endU, endV, duration ] parameters
		splineObj.startAnimationTime = Lepton.getTime();
		splineObj.startU = splineObj.du;
		splineObj.startV = splineObj.dv;
		splineObj.endU = splineObj.startU + endU;
		splineObj.endV = splineObj.startV + endV;
		splineObj.duration = duration;
		}

	else {
		splineObj.du = endU;
		splineObj.dv = endV;
		splineObj.startAnimationTime = 0;
		}
	}

/**
 * Interpolates linearly from startU, startV to endU, endV by the elapsed fraction of duration; at
 * fraction 1 it snaps to the end and clears startAnimationTime, so renderSpline3D stops calling
 * it.
 */
private void animate()
{
	if( deleted )
		return;
	
    double timeInAnimation = Lepton.getTime() - startAnimationTime;
    float t = (float)( timeInAnimation / duration );
    if( t >= 1 ) {
		startAnimationTime = 0;
		paused = false;
		this.du = endU;
		this.dv = endV;
    	}
    else {
    	this.du = startU * ( 1-t ) + endU * t;
    	this.dv = startV * ( 1-t ) + endV * t;
    	}
	}

// sets 3d spline depth mode
public static void set3DSplineDepth( String name, String mask, String test )
{
	// Any text other than "true" turns the matching flag off.
	Spline3D obj = splines3D.get( name );
	if( obj == null ) {
		UI.printError( "Invalid spline name in set3DSplineDepth" );
		return;
		}

	obj.depthMask = mask.equals( "true" );
	obj.depthTest = test.equals( "true" );
	}


// draws mesh & texture
public void renderSpline3D( boolean afterAlpha ) 
{
	// Splines not marked behindAlpha are queued on this call and drawn when
	// renderPostponedSplines3D passes afterAlpha true.
	if( ! meshCreated ) 
		return;

	float a = object.effectiveAlpha * alpha;
	if( a == 0 )
		return;

	if( ! afterAlpha && ! behindAlpha ) { // enqueue spline3d drawing until the non-alpha objects have been drawn
		postponedSplines.add( this );
		return;
		}
	// Selected only to draw, so the objects drawn after a queued spline keep the scene's program
	Shaders.useProgram( Shaders.SPLINE_SHADER );
	
	// The buffer id is generated only once; the whole vertex list, meshArray.size() × 4 bytes, is
	// uploaded again after any mesh build or append.
	if( dirty ) {
	    if( vbo[0] == 0 ) 
			GLES20.glGenBuffers( 1, vbo, 0 );
		GLES20.glBindBuffer( GLES20.GL_ARRAY_BUFFER, vbo[0] );
		FloatBuffer vb = FloatBuffer.allocate( meshArray.size() ); // allocate space where Float objects will be converted to float
		for( int j=0, length=meshArray.size(); j<length; j++ )  // convert ArrayList of Float to FloatBuffer
			vb.put( j, meshArray.get( j ).floatValue() );
	    GLES20.glBufferData( GLES20.GL_ARRAY_BUFFER, meshArray.size() * 4, vb, GLES20.GL_STATIC_DRAW );
		dirty = false;
		}

	else 
		GLES20.glBindBuffer( GLES20.GL_ARRAY_BUFFER, vbo[0] );
	
	// The UV animation advances only while this spline is drawn.
	if( startAnimationTime > 0 )
		animate();

	Uniforms.setUniform1f( Uniforms.du,  du );
	Uniforms.setUniform1f( Uniforms.dv,  dv );
	Uniforms.setUniform4f( Uniforms.color, a, a, a, a );

	GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
	GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, texture.texID[0] );
    // Repeat wrapping is needed because U and V leave [0, 1] through repeatV, initU, initV and the
    // du, dv offsets; it is set the first time this spline binds its texture.
    if( ! texParameterSet ) {
    	GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
    	GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
    	texParameterSet = true;
    	}
	
	GLES20.glEnable(GLES20.GL_BLEND);

   	// Slots 0 to 3 read position, UV, UV speed and alpha from the 32-byte vertices written by
   	// pushVertex.
   	GLES20.glEnableVertexAttribArray( 0 );
	GLES20.glVertexAttribPointer( 0, 3, GLES20.GL_FLOAT, false, 32, 0 );

	GLES20.glEnableVertexAttribArray( 1 );
	GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 32, 12);

	GLES20.glEnableVertexAttribArray( 2 );
	GLES20.glVertexAttribPointer(2, 2, GLES20.GL_FLOAT, false, 32, 20);

	GLES20.glEnableVertexAttribArray( 3 );
	GLES20.glVertexAttribPointer(3, 1, GLES20.GL_FLOAT, false, 32, 28);

	// Culling is off so both sides of the ribbon show.
	GLES20.glDisable( GLES20.GL_CULL_FACE );
	GLES20.glDepthMask( depthMask );

	if( depthTest ) 
		GLES20.glEnable( GLES20.GL_DEPTH_TEST );
	else
		GLES20.glDisable( GLES20.GL_DEPTH_TEST );

	Uniforms.setUniformMatrix4x4( Uniforms.modelViewProjectionMatrix, object.projectionModelViewMatrix );
	GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertCount );

	Lepton.TRI_COUNT += triCount;
	Lepton.BATCH_COUNT += 1;
	PARTICLE_COUNT += particleCount;

	// Restores the main program, blending off and depth testing on for the next draw; the depth
	// mask set above is left as is.
	Shaders.useProgram(Shaders.MAIN_SHADER);
    	
	GLES20.glDisable( GLES20.GL_BLEND );
	GLES20.glEnable( GLES20.GL_DEPTH_TEST );
	}


/**
 * Passing true keeps splines from being queued again; the queue is emptied for the next frame.
 */
public static void renderPostponedSplines3D()
{
	for( int j=0; j<postponedSplines.size(); j++ )
		postponedSplines.elementAt( j ).renderSpline3D( true );  // pass true as a parameter to avoid splines futher postponing
	postponedSplines.clear();
	}

	
/**
 * Runs script snippets through UI.execute that create demo splines with alpha functions, dual
 * ribbons, shifted copies, bunches, UV animation, depth flags and a texture made from a canvas
 * data URL.
 */
public static void testSpline()
{
	UI.execute( "var alpha = [ 0.0, 0.0,   0.2, 1.0,   0.7, 1.0,   1.0, 0.0 ]; var gap = 4; var size=5; lepton.create3DSpline( 'test3', '../../../../yellow_circle.png', gap, 1, true, 90, [ 50, 0, 30, size,  40, 0, 30, size, 20, 0, 30, size, -20, 0, 30, size, -50, 0, 30, size,  ],50,alpha,true  );" +
			"lepton.add3DSpline('test3', 0, 0.5, 1, -2,  [ 0, 10, 0, 0 ] );" + 
			"lepton.set3DSplineUVOffset('test3', 0, 300, 100, undefined );" );

	UI.execute( "var gap = 16;" +
			"lepton.create3DSpline( 'test8', '../../../../yellow_circle.png', gap, 1, true, 90, [50,0,0,1, 40,0,30,1, 30,5,30,1, 10,0,30,1, 0,0,30,1, -20,40,30,1, -35,60,30,1, -50,65,30,1 ], 100,undefined,true  );" + 
					"lepton.add3DSplineBunch( 'test8', 100, 0, 1, 1, 2, [ 1,1,1,0, 2,2,2,0, 3,3,3,0, 4,4,4,0, 4,4,4,0, 3,3,3,0, 2,2,2,0, 1,1,1,0 ]  );" + 
					"lepton.set3DSplineUVOffset('test8', 0, 200, 100 );" + 

			"lepton.create3DSpline( 'test9', '../../../../green_circle.png', gap, 1, true, 90, [50,5,0,1, 40,5,30,1, 30,10,30,1, 10,5,30,1, 0,5,30,1, -20,45,30,1, -35,65,30,1, -50,70,30,1 ],100,undefined,true  );" + 
					"lepton.add3DSplineBunch( 'test9', 100, 0, 1, 1, 2, [1,1,1,0, 2,2,2,0, 3,3,3,0, 4,4,4,0, 4,4,4,0, 3,3,3,0, 2,2,2,0, 1,1,1,0 ]  );" + 
					"lepton.set3DSplineUVOffset('test9', 0, -200, 100 );" );

	UI.execute( " var color = '../../../../az_circle.png';" +
				"var splinealpha = 0.1;" + 
				"var size = 1;" + 
				"var alpha = [ 0.0, 0.0,   0.2, 1.0,   0.7, 1.0,   1.0, 0.0 ];" + 
	
				"lepton.create3DSpline( 'test6', color, 16, 1, true, 90, [50,-50,0,size, 50,50,0,size, 60,70,0,size, 70,50,0,size, 80,-50,0,size ], 50, alpha, true  );" + 
				"lepton.add3DSplineBunch( 'test6', 300, 0, 1, 1, 2, [2,2,2,0, 5,5,5,0, 10,10,10,0, 15,15,15,0, 30,30,30,0 ]  );" + 
				"lepton.set3DSplineUVOffset('test6', 0, 300, 100 );" + 
				"lepton.setAlpha('test6', splinealpha );" );

	UI.execute( " lepton.create3DSpline( 'test11', '../../../../blue_circle.png', 8, 1, true, 90, [-50,-20,30,6, -45,30,30,6, -30,40,30,6, 0,50,30,6, 20,60,30,6 ], 50, alpha, true  );" + 
				"lepton.add3DSplineBunch( 'test11', 400, 0, 1, 1, 2, [5,5,5,0, 10,10,10,0, 20,20,20,0, 30,30,30,0, 40,40,40,0, ]  );" + 
				"lepton.set3DSplineUVOffset('test11', 0, 10, 100 );" +
				"lepton.setAlpha('test11', 0.02 );" );

	UI.execute( "var size = 10;" +
		    "lepton.create3DSpline( 'test12', '../../../../world_map.png', 1, 1, true, 90, [ 50,2,20,0.5, 40,2,50,4, 30,7,50,5, 10,2,50,5, 0,2,50,5, -20,42,50,5, -35,62,40,8, -50,67,50,2 ], 100  );" +
				"lepton.set3DSplineUVOffset('test12', 10, 10, 100 );" +
				"lepton.set3DSplineDepth( 'test12', true, true );" );

	// testing spline texture creation
	UI.execute( "var canvas = document.createElement('canvas');" +
			"canvas.width = 128;" +
			"canvas.height = 128;" +
			"var ctx = canvas.getContext('2d');" + 	

			"ctx.fillStyle = '#FF0000';" +
			"ctx.fillRect(16, 16, 96, 96);" +

			"var url = canvas.toDataURL('image/png');" +  // data:image/png;base64,iV...

			"var size = 3;" +
			"lepton.create3DSpline( 'test13', url, 4, 1, true, 90, [ 0,0,0,size, 0,0,20,size,  0,10,30,size, 2,55,30,size, 3,70,20,size, 5,75,0,size, 10,75,-30,size, 20,75,-50,size ], 50 );" +
					"lepton.set3DSplineUVOffset('test13', 0, 200, 100 );" +
					"lepton.set3DSplineDepth( 'test13', true, true );" + 

			"var tr = new Array();" +
			"var radius = 50;" +
			"for( var a=0; a<=360; a+=30 ){" +
			    "    var rad = a/180*Math.PI;" +
			    "    var x = radius*Math.sin(rad);" +
			    "    var z = radius*Math.cos(rad);" +
			    "    tr.push(x);" +
			    "    tr.push(0);" +
			    "    tr.push(z);" +
			    "    tr.push(size);" +
			"}" +
				
			"lepton.create3DSpline( 'test14', url, 1, 1, true, -45, tr, 100 );" +
					"lepton.set3DSplineUVOffset('test14', 0, 100, 100 );" +
					"lepton.set3DSplineDepth( 'test14', false, true );" );
	}

}
