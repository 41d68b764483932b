/*
 * Decodes the binary mesh data of Lepton.MODEL into per-object float arrays of 8 floats per vertex
 * (position, UV, normal) and uploads them into OpenGL array buffers. decodeAllMeshes picks the
 * source: a single geometry_raw.bin, else a single geometry.bin, else one file per object. It
 * calls decodeMesh for every object with a mesh. With the raw file, decodeMesh only reads headers,
 * reserves buffer space and reads the per-material boxes, and decodeRawMesh later reads the vertex
 * floats. Both passes must walk objectsVector in the same order, since the data sits back to back
 * in one buffer. All state is static and shared across calls, including the running float offset
 * Lepton.COMMON_VERTEX_BUFFER_INDEX.
 */
package com.brivorio.android.lepton;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Hashtable;

public class MeshDecoder{
    private static String TAG = "Lepton";
    /**
     * Maps a bin file name to the first object decoded from it, so later objects with the same
     * name can share its vertex array and VBO range. It is only filled when the raw file is used
     * and the duplicates flag is set.
     */
    private static Hashtable<String, LeptonObject> decodedMeshes = new Hashtable<String, LeptonObject>();


    /**
     * Index of the VBO that decodeRawMesh last bound; -1 forces the next call to bind.
     */
    private static int currentVBO = -1;
    private static int PRECISE_FP_FLAG = 1<<4;
    private static int BBZ_NEG_FLAG = 1<<5;

    private static final int DUPLICATES_ELIMINATED_FLAG = 1<<3;


    /**
     * Lets the precise-geometry message appear at most once per decodeAllMeshes run.
     */
    private static boolean PRECISE_MESSAGE_PRINTED = false;



    /**
     * Runs the header pass over all objects, then, for raw data only, the vertex pass. Finally it
     * counts one loaded component toward the viewer progress bar.
     */
    public static void decodeAllMeshes(){

        Log.d(TAG, "decodeAllMeshes Lepton.MODEL.objects.size()="+ Lepton.MODEL.objects.size());
        PRECISE_MESSAGE_PRINTED = false;

        long decodingStartTime = Lepton.getTimeMicros();

        decodedMeshes.clear();
        boolean isRawLoaded = false;
        boolean isSingleLoaded = false;
        ByteBuffer geometryBuf = null;

        for (int i=0; i<Lepton.MODEL.objectsVector.size(); i++){
            LeptonObject obj = Lepton.MODEL.objectsVector.get(i);

            // The raw file is tried only until it loads; after a failure, the block below marks
            // the single source as tried, so neither file is requested again on later iterations.
            if(!isSingleLoaded){
                String binFileName = Lepton.BASE_DIR+"/geometry_raw.bin";
                Log.d(TAG, "Load "+ binFileName +" Lepton.BASE_DIR="+Lepton.BASE_DIR);
                byte[] singleGeometry = ContentManagerQS.loadFileBytes(binFileName, Lepton.LEPTON_VIEWER || Lepton.INSTART_MODE);
                if(singleGeometry != null){
                    geometryBuf = ByteBuffer.wrap(singleGeometry);
                    Log.d(TAG, "***** Using RAW geometry bin length="+singleGeometry.length+" " +geometryBuf.remaining());
                    isRawLoaded = true;
                    isSingleLoaded = true;
                } else{
                    Log.d(TAG, "***** RAW geometry bin not found");
                }
            }



            if(!isSingleLoaded){
                byte[] singleGeometry = ContentManagerQS.loadFileBytes(Lepton.BASE_DIR+"/geometry.bin", Lepton.LEPTON_VIEWER || Lepton.INSTART_MODE);
                if(singleGeometry != null){
                    geometryBuf = ByteBuffer.wrap(singleGeometry);
                    Log.d(TAG, "***** Using single geometry bin");

                } else{
                    Log.d(TAG, "***** Single geometry bin not found");
                }
                // This is set even when geometry.bin is missing, so geometryBuf stays null and
                // decodeMesh falls back to loading obj.bin for each object.
                isSingleLoaded = true;
            }


            if(obj.hasMesh){
                decodeMesh(obj, (isSingleLoaded ? geometryBuf: null) , isRawLoaded);
            }
        }




        if(isRawLoaded){
            // The headers and the raw float section share one buffer, and the floats start on a
            // 4-byte boundary. Because every header field is 2 or 4 bytes long, one short of
            // padding is enough.
            if(geometryBuf.position()%4 != 0){
                geometryBuf.getShort(); // eat empty short
            }




            // The headers were read in ByteBuffer's default big-endian order, but the raw vertex
            // floats that follow are little-endian.
            geometryBuf.order(ByteOrder.LITTLE_ENDIAN);

            currentVBO = -1;    //ensure of redundant glBindBuffer operation during geometry update
            for (int i=0; i<Lepton.MODEL.objectsVector.size(); i++) {
                LeptonObject obj = Lepton.MODEL.objectsVector.get(i);
                if(obj.hasMesh){

                    // Duplicates reuse the original's vertex array and VBO range, and their header
                    // pass did not reserve space, so the stream holds no vertices for them.
                    if(obj.isDuplicate)
                        continue;
                    decodeRawMesh(obj, geometryBuf);
                }

            }
        }

        Log.d(TAG, "Mesh decoding time = " + (Lepton.getTimeMicros() - decodingStartTime) + " mcs");

        if(Lepton.LEPTON_VIEWER || Lepton.INSTART_MODE){
			synchronized (Lepton.MODEL) { // the textures count on their own threads
			Lepton.MODEL.componentsLoaded++;

			InstartProgressbar.setLoading(Lepton.MODEL.componentsLoaded, Lepton.MODEL.componentsToLoad);
			}
		}

    }

    /**
     * Fills obj.VERTEX_BUFFER with faces*3 vertices of 8 floats each, read from geoBuf's current
     * position. It then uploads them into the object's range of its VBO.
     */
    private static void decodeRawMesh(LeptonObject obj, ByteBuffer geoBuf){

        int floatCount = obj.faces*3*8;
        float[] vertexIBuf = obj.VERTEX_BUFFER;
        int vertexIndex = 0;

        if(vertexIBuf == null || floatCount < 0 || vertexIBuf.length < floatCount){
            Log.e(TAG, "Vertex buffer does not match face count of "+obj.bin);
            return;
        }

        while(vertexIndex < floatCount){
            geoBuf.mark();
            // The first 4 bytes are read as an int and, if they are not a back reference, re-read
            // as a float after reset().
            int backOffset = geoBuf.getInt();

            // a small positive int refers back to an already decoded vertex; otherwise it is the first float of a vertex
            if(backOffset > 0 && backOffset < 1024*1024*4){
                // The offset counts whole vertices back. For example, backOffset=2 at
                // vertexIndex=40 copies floats 24..31, so vertex 3 is repeated as vertex 5.
                int sourceIndex = vertexIndex - 8*backOffset;
                if(sourceIndex < 0){
                    Log.e(TAG, "Invalid vertex back offset="+backOffset+" in "+obj.bin);
                    return;
                }
                System.arraycopy(vertexIBuf, sourceIndex, vertexIBuf, vertexIndex, 8);
            } else{
                geoBuf.reset();

                vertexIBuf[vertexIndex + 0] = geoBuf.getFloat();
                vertexIBuf[vertexIndex + 1] = geoBuf.getFloat();
                vertexIBuf[vertexIndex + 2] = geoBuf.getFloat();

                vertexIBuf[vertexIndex + 3] = geoBuf.getFloat();
                vertexIBuf[vertexIndex + 4] = geoBuf.getFloat();

                vertexIBuf[vertexIndex + 5] = geoBuf.getFloat();
                vertexIBuf[vertexIndex + 6] = geoBuf.getFloat();
                vertexIBuf[vertexIndex + 7] = geoBuf.getFloat();
            }
            vertexIndex += 8;
        }

        if(currentVBO != obj.vboIndex){
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, LeptonObject.vboID[obj.vboIndex]);
            currentVBO = obj.vboIndex;
        }
        // The byte offset is vertexIndex*32, because each vertex is 8 floats of 4 bytes. The data
        // size uses the same rule.
        GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, obj.vertexIndex * 8 * 4, obj.faces * 3 * 8 * 4, FloatBuffer.wrap(vertexIBuf));

        LeptonObject.allocatedTriangleCount += obj.faces;
        // More than 8 triangles in total marks the model as not 2D.
        if(LeptonObject.allocatedTriangleCount > 8){
            Lepton.MODEL.is2D = false;
        }
    }


    /**
     * Parses one mesh header from b, or from the object's own file when b is null, and sets up
     * obj's bounds, materials and buffer placement. When directLoad is true it returns after the
     * per-material boxes, leaving the vertex data to decodeRawMesh. Otherwise it also decodes the
     * quantized vertices.
     */
    public static void decodeMesh(LeptonObject obj, ByteBuffer b, boolean directLoad){

        ByteBuffer buf;
            if(b == null){
                byte[] bits = ContentManagerQS.loadFileBytes(Lepton.BASE_DIR+"/"+obj.bin, Lepton.LEPTON_VIEWER || Lepton.INSTART_MODE);
                buf = ByteBuffer.wrap(bits);
            }
            else{
                buf = b;
            }


        int flags, faces;

        short endpos;
        float[] minXYZ, maxXYZ;

        int mesh_offset;
        short bpf;
        short bpuv;
        short bpn;
        float[] minUV, maxUV;
        boolean uvZero;


        float[] dxyz, duv;
        float dn;
        float q;


        if (buf.remaining() == 0) {
            Log.e(TAG, "Empty byte buffer");
            return;
        }

        endpos = buf.getShort();
        if ((0xFFFF & endpos) != 0xADFF) {
            Log.e(TAG, "Wrong header magic=" + endpos);
            return;
        }

        flags = buf.getInt();

        if(directLoad){
            if((flags & PRECISE_FP_FLAG)!=0){
                if(!PRECISE_MESSAGE_PRINTED){
                    Log.d(TAG, "***** Using precise geometry");
                    PRECISE_MESSAGE_PRINTED = true;
                }

            }
        }
        faces = buf.getInt();
        // Each vertex needs at least one 2-byte short, so faces*3*2 is the smallest possible body.
        // The long cast keeps a huge count from overflowing past the check.
        if(faces < 0 || (long)faces*3*2 > buf.remaining()){
            Log.e(TAG, "Invalid face count="+faces);
            return;
        }
        if(faces > 32){
            Lepton.MODEL.is2D = false;
        }

        mesh_offset = buf.getInt();

        bpf = buf.getShort();
        bpuv = buf.getShort();
        bpn = buf.getShort();



        // The binary's count wins, because it drives how many vertices are read below.
        if (faces != obj.faces)
        {
            Log.e(TAG, "Face count of "+obj.bin+" is "+obj.faces+" in XML and "+faces+" in binary file. Value from binary is used.");
            obj.faces = faces;
        }


        minXYZ = obj.minXYZ;
        maxXYZ = obj.maxXYZ;
        minUV = obj.minUV;
        maxUV = obj.maxUV;

        // Min and max are stored interleaved per axis: minX, maxX, minY, maxY, minZ, maxZ.
        for (int k = 0; k < 3; k++)
        {
            minXYZ[k] = buf.getFloat();
            maxXYZ[k] = buf.getFloat();
        }

        if(Lepton.MODEL.COLLADA){
            minXYZ[2] = -minXYZ[2];
            maxXYZ[2] = -maxXYZ[2];
        }

        // The eight box corners use negated z, matching the z negation applied to decoded vertex
        // positions.
        obj.bb = new float[8][];
        obj.bb[0] = new float[]{ minXYZ[0], minXYZ[1], -maxXYZ[2] };
        obj.bb[1] = new float[]{ minXYZ[0], minXYZ[1], -minXYZ[2] };
        obj.bb[2] = new float[]{ minXYZ[0], maxXYZ[1], -maxXYZ[2] };
        obj.bb[3] = new float[]{ minXYZ[0], maxXYZ[1], -minXYZ[2] };
        obj.bb[4] = new float[]{ maxXYZ[0], minXYZ[1],  -maxXYZ[2] };
        obj.bb[5] = new float[]{ maxXYZ[0], minXYZ[1],  -minXYZ[2] };
        obj.bb[6] = new float[]{ maxXYZ[0], maxXYZ[1],  -maxXYZ[2] };
        obj.bb[7] = new float[]{ maxXYZ[0], maxXYZ[1],  -minXYZ[2] };


        for (int k = 0; k < 2; k++)
        {
            minUV[k] = buf.getFloat();
            maxUV[k] = buf.getFloat();
        }
        // check for absent UV coordinates
        uvZero = (minUV[0]==0 && maxUV[0]==0 && minUV[1]==0 && maxUV[1]==0);




        // materials
        obj.matLen = buf.getShort();
        if(obj.matLen < 0){
            Log.e(TAG, "Invalid material count="+obj.matLen);
            return;
        }
        obj.mat = new int[obj.matLen];
        obj.matCount = new int[obj.matLen];

        int verticesInMaterialGroup = 0;
        int materialIndex = 0;
        // matCount is in triangles; the code multiplies it by 3 wherever it needs vertices.
        for (int k = 0; k < obj.matLen; k++)
        {
            obj.mat[k] = buf.getShort();
            obj.matCount[k] = buf.getInt();

        }

        if(Lepton.OM_CULL || directLoad){
            obj.ombbox = new BoundingBox[obj.matLen];

            for(int i=0; i<obj.ombbox.length; i++)
                obj.ombbox[i] = new BoundingBox();

            // The end (exclusive) of the first material's vertex range; the decode loop moves past
            // it to the next material.
            verticesInMaterialGroup = obj.matLen > 0 ? obj.matCount[materialIndex]*3 : 0;
        }

        // Four header ints are skipped without being used.
        buf.getInt();
        buf.getInt();
        buf.getInt();
        buf.getInt();

        boolean buffersWillBeReused;
        buffersWillBeReused = (directLoad) && ((flags&DUPLICATES_ELIMINATED_FLAG)!=0);


        if(buffersWillBeReused){
            LeptonObject original = decodedMeshes.get(obj.bin);
            if(original != null){
                obj.vboIndex = original.vboIndex;
                obj.VERTEX_BUFFER = original.VERTEX_BUFFER;
                obj.vertexIndex = original.vertexIndex;
                obj.isDuplicate = true;

                Log.w(TAG, "Mesh duplicate detected "+obj.bin+ " this.vboIndex="+obj.vboIndex);
            }
        }






        if(directLoad && obj.isDuplicate){
            // duplicate shares the vertex buffer of the original mesh
        }
        else{
            // A fresh object appends at the running float offset, converted to a vertex index.
            obj.VERTEX_BUFFER = new float[faces * 3 * 8];

            obj.vertexIndex = Lepton.COMMON_VERTEX_BUFFER_INDEX/8;

            // If the new vertices would overrun the current VBO, a new VBO is allocated and
            // placement restarts at 0. For example, at offset 800 floats (vertex 100) with 10
            // faces, the end is (100+30)*32 = 4160 bytes.
            if((obj.vertexIndex+faces*3)*8*4 > LeptonObject.MAX_BUFFER_SIZE){
                obj.allocateVBO();
                Lepton.COMMON_VERTEX_BUFFER_INDEX = 0;
                obj.vertexIndex = Lepton.COMMON_VERTEX_BUFFER_INDEX/8;
            }
            obj.vboIndex = LeptonObject.currentVBOIndex;
        }






        if(buffersWillBeReused){
            if(!obj.isDuplicate){
                decodedMeshes.put(obj.bin, obj);
            }

        }

        // COMMON_VERTEX_BUFFER_INDEX advances here by the whole mesh because no vertices are
        // decoded in this pass. Duplicates take no space.
        if(directLoad){

            if(!obj.isDuplicate){
                Lepton.COMMON_VERTEX_BUFFER_INDEX += faces*3*8;
            }


            for(int mi=0; mi<obj.ombbox.length; mi++){

                for(int t=0; t<8; t++){
                    float tx = buf.getFloat();
                    float ty = buf.getFloat();
                    float tz = buf.getFloat();

                    // Box z is negated unless the BBZ_NEG flag or COLLADA mode applies. This only
                    // happens for precise data.
                    if((flags & PRECISE_FP_FLAG)!=0 && (flags & BBZ_NEG_FLAG)==0){
                        if(!Lepton.MODEL.COLLADA){
                            tz = -tz;
                        }
                    }

                    obj.ombbox[mi].put(t, tx, ty, tz);
                }
            }

            return;
        }









        // Positions use bpf-1 bits because a negative first short marks a back reference. With
        // bpf=16, q=32767, so a range of 10 gives a step of about 0.000305.
        dxyz = new float[3];

        for (int k = 0; k < 3; k++)
        {
            q = (1 << (bpf - 1)) - 1;
            dxyz[k] = (maxXYZ[k] - minXYZ[k]) / q;
        }
        duv = new float[2];
        for (int k = 0; k < 2; k++)
        {
            q = (1 << bpuv) - 1;
            duv[k] = (maxUV[k] - minUV[k]) / q;
        }
        // Normal components map 0..2^bpn-1 onto -1..1. With bpn=8 the step is 2/255, so 0 gives -1
        // and 255 gives 1.
        dn = 2f / ((1 << bpn) - 1);


        int vbi = 0;
        float[] vb = obj.VERTEX_BUFFER;
        int i = 0;
        for (i=0; i<faces*3; i++)
        {
            vbi = i * 8;

            short firstShort = buf.getShort();  //backOffsetByte

            if(firstShort < 0){
                short backOffsetLow = buf.getShort();

                // negative 32-bit offset to an already decoded vertex
                int backOffset = (firstShort << 16) | (backOffsetLow & 0xffff);

                long sourceIndex = (long)vbi + (long)backOffset*8;
                if(sourceIndex < 0){
                    Log.e(TAG, "Invalid vertex back offset="+backOffset+" in "+obj.bin);
                    return;
                }

                for(int k=0; k<8; k++){
                    vb[vbi + k] = vb[(int)sourceIndex + k];
                }

            }
            else{


                vb[vbi] = dequantize(firstShort, minXYZ[0], dxyz[0]);

                vb[vbi+1] = dequantize(buf.getShort(), minXYZ[1], dxyz[1]);
                // Z is negated, matching the negated z of the bounding box corners.
                vb[vbi+2] = -dequantize(buf.getShort(), minXYZ[2], dxyz[2]);


                if (uvZero)
                {
                    vb[vbi+3] = 0f;
                    vb[vbi+4] = 0f;
                }
                else
                {
                    vb[vbi+3] = dequantize(buf.getShort(), minUV[0], duv[0]);
                    vb[vbi+4] = dequantize(buf.getShort(), minUV[1], duv[1]);
                }

                //Invert V coordinate
                vb[vbi+4] = 1 - vb[vbi+4];




                // Flag bit 0 selects two stored normal components. Otherwise three are stored.
                if ((flags&1)!=0) {

                    // compressed normal: x and y stored, sign of z in the top bit of y
                    float x = dequantize(buf.getShort(), -1f, dn);
                    vb[vbi+5] = x;


                    // getShort sign-extends, but only bit 15 is tested and then masked away, so y
                    // uses the low 15 bits.
                    int flagNy = buf.getShort();
                    int flag;

                    float y, t;
                    if((flagNy&0x8000) != 0){
                        flag = -1;
                        y = dequantize(flagNy&0x7fff, -1f, dn);
                    }else{
                        flag = 1;
                        y = dequantize(flagNy, -1f, dn);
                    }
                    vb[vbi+6] = y;


                    // z is rebuilt from unit length. t is clamped so quantization error cannot
                    // make sqrt negative. For example, x=0.6, y=0 gives z magnitude 0.8, and a set
                    // top bit (flag -1) makes z=+0.8.
                    t = (x * x + y * y);
                    if (t > 1f)
                        t = 1f;
                    vb[vbi+7] = -flag * (float)Math.sqrt(1f - t);
                } else {
                    vb[vbi+5] = dequantize(buf.getShort(), -1f, dn);
                    vb[vbi+6] = dequantize(buf.getShort(), -1f, dn);
                    vb[vbi+7] = -dequantize(buf.getShort(), -1f, dn);
                }
            }
            // Advances the shared float offset by one vertex.
            Lepton.COMMON_VERTEX_BUFFER_INDEX += 8;



            if(Lepton.OM_CULL || directLoad){



                // This moves to the next material once i reaches the current group's end. For
                // example, with matCount {2,3}, vertices 0..5 go to material 0, and at i=6 the end
                // becomes 15.
                if(i >= verticesInMaterialGroup && materialIndex + 1 < obj.matLen){
                    materialIndex++;
                    verticesInMaterialGroup += obj.matCount[materialIndex]*3;


                }

                if(materialIndex < obj.ombbox.length){
                    obj.ombbox[materialIndex].put(vb[vbi+0], vb[vbi+1], vb[vbi+2]);
                }



            }
        }



        // This writes into whichever buffer is currently bound to GL_ARRAY_BUFFER; this method
        // binds none itself.
        GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 4*obj.vertexIndex*8, 4*faces*3*8, FloatBuffer.wrap(obj.VERTEX_BUFFER));



        LeptonObject.allocatedTriangleCount += faces;
        System.out.println("decoded geometry "+obj.objID+" object.vboIndex="+obj.vboIndex);
    }


    /**
     * Floors to two decimals, so 3.14159 becomes 3.14 and -1.234 becomes -1.24, because floor
     * rounds downward.
     */
    private static float roundToHundredths(float val){

        float dp = 100;

        float dh = val*dp;

        dh = (float)Math.floor(dh);

        return dh/dp;

    }




    /**
     * The third argument is the per-step size, not the full range. For example, qval=100 with step
     * 0.01 and min -1 gives 0.0.
     */
    private static float dequantize(int qval, float minval, float range){

        return qval*range + minval;


    }


}
