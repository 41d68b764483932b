/*
 * Turns an image, given as a file name, a base64 data URI or a bitmap handed in, into a GL texture
 * and binds it for drawing. Reading happens in two stages, ordered by the loaded and decoded
 * flags: load() fills either the bitmap or an array of compressed mipmap slices, along with a
 * per-texel map of non-opaque texels; decode() then uploads whichever is set and frees it.
 * setTexture() binds the result on unit 0 and finishes both stages itself when no loader thread is
 * still running. Every instance shares currentlyBoundTexture, a cache of unit 0's binding used to
 * skip redundant binds.
 */
package com.brivorio.android.lepton;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Base64;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A texture image. load() reads the file and tells its kind from the bytes: PNG or JPEG (decoded
 * with BitmapFactory) or a container of compressed data (DDS for DXT, KTX for ETC1, PVR v3 for
 * ASTC). decode() uploads it and must run on the GL thread.
 */
public class LeptonTexture
{
    private static String TAG = "Lepton";

    /**
     * Holds the name last bound on texture unit 0 by this class; -1 means unknown, which forces
     * the next setTexture to rebind.
     */
    public static int currentlyBoundTexture = -1;
    public static boolean ON_DEMAND_TEXTURE_LOADING = false;
    public static double progressiveUpdateStartTime;

    private static final int DDS_MAGIC = 0x20534444;   // "DDS " little-endian
    private static final int PVR_MAGIC = 0x03525650;   // "PVR\3" little-endian
    private static final byte[] KTX_MAGIC = {(byte)0xAB, 'K', 'T', 'X', ' ', '1', '1', (byte)0xBB};

    public String imageName;
    /**
     * A one-element array because glGenTextures writes into an array; 0 means no GL texture exists
     * yet.
     */
    public int[] texID = new int[1];
    public int width, height;
    public boolean hasAlpha;
    public boolean isASTC;
    public Bitmap bitmap;
    public AlphaBitMap alphaBitmap;
    public int alphaWidth, alphaHeight;
    public Thread loadingThread;
    public VideoTexture videoTexture;
    public Bitmap boxObjectBitmap;
    public int extendedForSpline3D;

    private ByteBuffer[] levels;        // compressed mipmap levels, largest first
    private int compressedFormat;
    /**
     * Set only on the bitmap path, so compressed textures report false to the shader.
     */
    private boolean premultiplied;      // bitmaps are uploaded with premultiplied colour
    private boolean loaded, decoded;
    private int[] alphaTexID = new int[1];

    public LeptonTexture(String imageName)
    {
        this.imageName = imageName;
    }

    public LeptonTexture(Bitmap bmp)
    {
        boxObjectBitmap = bmp;
    }

    /**
     * Reads the image; no GL work, so it may run on a loader thread. A missing file leaves the
     * texture empty.
     */
    public void load()
    {
        try
        {
            read();
        }
        finally
        {
            loaded = true;
        }
    }

    private void read()
    {
        if (imageName == null)
            return;
        byte[] bytes;
        if (imageName.startsWith("data:"))
            bytes = Base64.decode(imageName.substring(imageName.indexOf(',') + 1), Base64.DEFAULT);
        else
            bytes = ContentManagerQS.loadFileBytes(Lepton.BASE_DIR + "/" + imageName, Lepton.LEPTON_VIEWER || Lepton.INSTART_MODE);
        if (bytes == null)
        {
            Log.e(TAG, "Texture " + imageName + " not found");
            return;
        }

        ByteBuffer buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // The magic is read as a little-endian int, and a buffer shorter than 4 bytes falls
        // through to the KTX and bitmap checks.
        int magic = bytes.length >= 4 ? buf.getInt(0) : 0;
        if (magic == DDS_MAGIC)
            readDDS(buf);
        else if (magic == PVR_MAGIC)
            readPVR(buf);
        else if (bytes.length >= 64 && ByteBuffer.wrap(bytes, 0, 8).equals(ByteBuffer.wrap(KTX_MAGIC)))
            readKTX(buf);
        else
        {
            Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bmp == null)
            {
                Log.e(TAG, "Texture " + imageName + " has an unknown format");
                return;
            }
            setBitmap(bmp);
        }
        Log.d(TAG, "Texture " + imageName + " loaded " + width + "x" + height + (hasAlpha ? " with alpha" : ""));
    }

    /**
     * Keeps the bitmap for the upload and marks its texels that are not fully opaque. A spline
     * texture is extended with transparent rows to 2^j times its height, 2^j >= the gap.
     */
    private void setBitmap(Bitmap bmp)
    {
        width = bmp.getWidth();
        height = bmp.getHeight();
        int[] pixels = new int[width * height];
        bmp.getPixels(pixels, 0, width, 0, 0, width, height);
        AlphaBitMap bits = new AlphaBitMap(width, height);
        hasAlpha = false;
        // Pixels are ARGB ints, so the top byte is alpha; for example index 1030 in a 512-wide
        // image marks texel x 6, y 2.
        for (int i = 0; i < pixels.length; i++)
            if ((pixels[i] >>> 24) != 255)
            {
                bits.setBit(i % width, i / width);
                hasAlpha = true;
            }
        alphaBitmap = hasAlpha ? bits : null;
        // The alpha map keeps the original size even when the uploaded bitmap is extended below.
        alphaWidth = width;
        alphaHeight = height;
        if (extendedForSpline3D > 1)
        {
            int j = 0;
            // j is the smallest power of two at least the gap: extendedForSpline3D 3 gives j 2, so
            // a 64-row image becomes 256 rows, with the new rows left transparent.
            while ((1 << j) < extendedForSpline3D)
                j++;
            Bitmap extended = Bitmap.createBitmap(width, height << j, Bitmap.Config.ARGB_8888);
            new Canvas(extended).drawBitmap(bmp, 0, 0, null);
            bmp = extended;
        }
        bitmap = bmp;
        premultiplied = true;
    }

    // DXT1, DXT3 or DXT5; the alpha of DXT3 and DXT5 is read from the first level's blocks
    private void readDDS(ByteBuffer buf)
    {
        // Header fields are read at fixed offsets from the start of the file, which includes the
        // 4-byte magic; pixel data starts at 128.
        height = buf.getInt(12);
        width = buf.getInt(16);
        int fourCC = buf.getInt(84);
        int blockBytes = 16;
        if (fourCC == 0x31545844)
        {
            compressedFormat = 0x83F0;   // GL_COMPRESSED_RGB_S3TC_DXT1_EXT
            blockBytes = 8;
        }
        else if (fourCC == 0x33545844)
            compressedFormat = 0x83F2;   // GL_COMPRESSED_RGBA_S3TC_DXT3_EXT
        else if (fourCC == 0x35545844)
            compressedFormat = 0x83F3;   // GL_COMPRESSED_RGBA_S3TC_DXT5_EXT
        else
        {
            Log.e(TAG, "Texture " + imageName + ": unsupported DDS format " + Integer.toHexString(fourCC));
            return;
        }
        levels = new ByteBuffer[Math.max(1, buf.getInt(28))];
        int pos = 128;
        for (int i = 0; i < levels.length; i++)
        {
            // Levels are whole 4x4 blocks: for a 100x60 DXT1 image, level 0 is 25*15*8 = 3000
            // bytes and level 1 (50x30) is 13*8*8 = 832 bytes.
            int size = ((Math.max(1, width >> i) + 3) / 4) * ((Math.max(1, height >> i) + 3) / 4) * blockBytes;
            levels[i] = slice(buf, pos, size);
            pos += size;
        }
        if (blockBytes == 16)
            readDXTAlpha(buf, 128);
    }

    private void readDXTAlpha(ByteBuffer buf, int pos)
    {
        AlphaBitMap bits = new AlphaBitMap(width, height);
        hasAlpha = false;
        for (int by = 0; by < height; by += 4)
            for (int bx = 0; bx < width; bx += 4, pos += 16)
            {
                int a0 = buf.get(pos) & 0xFF, a1 = buf.get(pos + 1) & 0xFF;
                // With little-endian order, this drops the two endpoint bytes and leaves the 48
                // bits of 3-bit indices; texel t uses bits 3t to 3t+2.
                long indices = buf.getLong(pos) >>> 16;     // DXT5: 3 bits per texel
                for (int t = 0; t < 16; t++)
                {
                    boolean opaque;
                    if (compressedFormat == 0x83F2)
                        opaque = ((buf.get(pos + t / 2) >> (4 * (t & 1))) & 15) == 15;
                    else
                    {
                        int k = (int)(indices >> (3 * t)) & 7;
                        if (k == 0)
                            opaque = a0 == 255;
                        else if (k == 1)
                            opaque = a1 == 255;
                        else if (a0 <= a1 && k >= 6)
                            opaque = k == 7;
                        else
                            opaque = a0 == 255 && a1 == 255;
                    }
                    int x = bx + (t & 3), y = by + t / 4;
                    // Edge blocks of an image whose size is not a multiple of 4 cover texels past
                    // the border, and those are skipped.
                    if (!opaque && x < width && y < height)
                    {
                        bits.setBit(x, y);
                        hasAlpha = true;
                    }
                }
            }
        alphaBitmap = hasAlpha ? bits : null;
        alphaWidth = width;
        alphaHeight = height;
    }

    // ETC1 has no alpha
    private void readKTX(ByteBuffer buf)
    {
        // The endianness field reads 0x04030201 only when the file matches the buffer's
        // little-endian order; otherwise every later field is read big-endian.
        if (buf.getInt(12) != 0x04030201)
            buf.order(ByteOrder.BIG_ENDIAN);
        compressedFormat = buf.getInt(28);
        width = buf.getInt(36);
        height = buf.getInt(40);
        levels = new ByteBuffer[Math.max(1, buf.getInt(56))];
        // Image data begins after the 64-byte header and the key/value block whose length is
        // stored at 60.
        int pos = 64 + buf.getInt(60);
        for (int i = 0; i < levels.length; i++)
        {
            int size = buf.getInt(pos);
            levels[i] = slice(buf, pos + 4, size);
            // Each level is a 4-byte size and its data padded to 4 bytes, so a 10-byte level
            // advances pos by 16.
            pos += 4 + ((size + 3) & ~3);
        }
        hasAlpha = false;
    }

    // ASTC in a PVR v3 container. Its blocks do not tell whether alpha is used, so it is assumed.
    private void readPVR(ByteBuffer buf)
    {
        int format = buf.getInt(8);
        // A nonzero high word at 12 rules out any pixel format beyond the 32-bit ids; ids 27 to 40
        // index the 14-entry block tables below.
        if (buf.getInt(12) != 0 || format < 27 || format > 40)
        {
            Log.e(TAG, "Texture " + imageName + ": unsupported PVR format " + format);
            return;
        }
        int[] blockW = {4, 5, 5, 6, 6, 8, 8, 8, 10, 10, 10, 10, 12, 12};
        int[] blockH = {4, 4, 5, 5, 6, 5, 6, 8, 5, 6, 8, 10, 10, 12};
        int bw = blockW[format - 27], bh = blockH[format - 27];
        // The GL format follows the id in order, so id 27 gives 4x4 blocks and 0x93B0.
        compressedFormat = 0x93B0 + format - 27;   // GL_COMPRESSED_RGBA_ASTC_4x4_KHR...
        height = buf.getInt(24);
        width = buf.getInt(28);
        levels = new ByteBuffer[Math.max(1, buf.getInt(44))];
        int pos = 52 + buf.getInt(48);
        for (int i = 0; i < levels.length; i++)
        {
            // Every block is 16 bytes whatever its footprint: a 100x60 image in 6x5 blocks (id 30)
            // gives 17*12*16 = 3264 bytes.
            int size = ((Math.max(1, width >> i) + bw - 1) / bw) * ((Math.max(1, height >> i) + bh - 1) / bh) * 16;
            levels[i] = slice(buf, pos, size);
            pos += size;
        }
        isASTC = true;
        hasAlpha = true;
    }

    private static ByteBuffer slice(ByteBuffer buf, int pos, int size)
    {
        // Each level is a view onto the one file array rather than a copy, and the duplicate
        // leaves buf's own position untouched.
        ByteBuffer level = buf.duplicate();
        level.position(pos);
        level.limit(pos + size);
        return level.slice();
    }

    /**
     * Uploads what load() read, on the GL thread. Only digger images keep their bitmap afterwards.
     */
    public void decode()
    {
        if (!loaded)
            return;
        // decoded is set even when nothing was read, so setTexture does not retry a missing or
        // unsupported image on every frame.
        decoded = true;
        if (bitmap == null && levels == null)
            return;
        if (texID[0] == 0)
            GLES20.glGenTextures(1, texID, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texID[0]);
        currentlyBoundTexture = texID[0];
        boolean mipmaps;
        if (bitmap != null)
        {
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            // Bitmaps always get a generated mipmap chain, so they are filtered with mipmaps.
            GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
            mipmaps = true;
            // A kept bitmap is what getAlphaTexID later uploads.
            if (!(Digger.HAS_DIGGER && Digger.diggerImages.contains(imageName)))
                bitmap = null;
        }
        else
        {
            for (int i = 0; i < levels.length; i++)
                GLES20.glCompressedTexImage2D(GLES20.GL_TEXTURE_2D, i, compressedFormat, Math.max(1, width >> i),
                        Math.max(1, height >> i), 0, levels[i].capacity(), levels[i]);
            // Compressed data uses mipmap filtering only when the file supplied more than one
            // level.
            mipmaps = levels.length > 1;
            levels = null;
        }
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, mipmaps ? GLES20.GL_LINEAR_MIPMAP_LINEAR : GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        LeptonRenderer.checkGLError("LeptonTexture.decode " + imageName);
    }

    /**
     * Binds the texture on unit 0 for drawing. A texture not loaded or decoded yet (on-demand
     * loading, or a loader thread that ended after joinThreads) is finished here.
     */
    public void setTexture(boolean wrapU, boolean wrapV, boolean pointLightShader)
    {
        if (videoTexture != null)
        {
            videoTexture.setVideoTexture();
            return;
        }
        // A still-running loader thread is left alone, and the texture is drawn untextured until a
        // later frame.
        if (!decoded && imageName != null && (loadingThread == null || !loadingThread.isAlive()))
        {
            if (!loaded)
                load();
            decode();
        }
        if (texID[0] == 0)
        {
            Uniforms.setUniform1i(Uniforms.isTextured, 0);
            return;
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        if (texID[0] != currentlyBoundTexture)
        {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texID[0]);
            currentlyBoundTexture = texID[0];
        }
        // Wrap modes are set on every call because they belong to the texture object and callers
        // may ask for different modes.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrapU ? GLES20.GL_REPEAT : GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrapV ? GLES20.GL_REPEAT : GLES20.GL_CLAMP_TO_EDGE);
        Uniforms.setUniform1i(Uniforms.isTextured, 1);
        if (!pointLightShader && Shaders.activeProgramIndex == Shaders.MAIN_SHADER)
        {
            if (alphaTexID[0] != 0)
            {
                // The alpha texture goes on unit 7, then unit 0 is made active again so later
                // binds in this class hit unit 0, as currentlyBoundTexture assumes.
                GLES20.glActiveTexture(GLES20.GL_TEXTURE7);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, alphaTexID[0]);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            }
            Uniforms.setUniform1i(Uniforms.hasAlphaTexture, alphaTexID[0] != 0 ? 1 : 0);
            Uniforms.setUniform1i(Uniforms.premultipliedUniform, premultiplied ? 1 : 0);
        }
    }

    // Box object and VR image bitmaps, uploaded on the GL thread
    public void loadBoxObjectTexture()
    {
        Bitmap bmp = boxObjectBitmap;
        boxObjectBitmap = null;
        // The bitmap handed to the constructor is taken and the field cleared, so only one call
        // has a bitmap to upload.
        setBitmap(bmp);
        loaded = true;
        decode();
    }

    /**
     * The alpha texture (red channel is the alpha) of a kept bitmap, made on first use. Digger
     * draws into it.
     */
    public int getAlphaTexID()
    {
        if (alphaTexID[0] == 0)
        {
            GLES20.glGenTextures(1, alphaTexID, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, alphaTexID[0]);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            // This bind replaced whatever the active unit held, so the cache is reset to force the
            // next setTexture to rebind.
            currentlyBoundTexture = -1;
        }
        return alphaTexID[0];
    }
}
