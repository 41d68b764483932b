/*
 * Checks that a texture's kind is told from its bytes alone: each case writes PNG, JPEG, DDS,
 * gzipped DDS, KTX or PVR data to the same extensionless file and loads it. The assertions cover
 * size, whether alpha is found and, where there is one, the alpha bitmap, whose bit is set at
 * transparent texels. setUp points the app at a fresh temporary folder and saves the static gzip
 * flag and content manager, which tearDown puts back because one case changes both.
 */
package com.brivorio.android.lepton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextureKindsTest
{
    private boolean keepGzipped;
    private ContentManagerQS contentManager;

    @Before
    public void setUp() throws Exception
    {
        ContentManagerQS.APP_DIR = Files.createTempDirectory("app").toString();
        Lepton.BASE_DIR = "model";
        Lepton.INSTART_MODE = false;
        keepGzipped = Lepton.KEEP_GZIPPED;
        Lepton.KEEP_GZIPPED = false;
        contentManager = ContentManagerQS.thisContentManager;
        new File(ContentManagerQS.APP_DIR, "model").mkdir();
    }

    @After
    public void tearDown()
    {
        Lepton.KEEP_GZIPPED = keepGzipped;
        ContentManagerQS.thisContentManager = contentManager;
    }

    // The texture read from a file of the model folder, its name telling nothing of its kind
    private static LeptonTexture load(byte[] bytes) throws Exception
    {
        // Every load writes the same name, so each case overwrites the previous file.
        Files.write(new File(ContentManagerQS.APP_DIR, "model/image").toPath(), bytes);
        LeptonTexture texture = new LeptonTexture("image");
        texture.load();
        return texture;
    }

    private static ByteBuffer le(int size)
    {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    // One 4x4 DXT block: DXT5 alpha 255 everywhere but texel (1,1), which takes a1 = 0
    private static byte[] dds(String fourCC)
    {
        ByteBuffer b = le(128 + 16);
        // Header fields at 12 and 16 give a 4 by 4 size and the one at 28 a single mip level; the
        // fourCC goes at 84.
        b.putInt(0, 0x20534444).putInt(12, 4).putInt(16, 4).putInt(28, 1);
        b.position(84);
        b.put(fourCC.getBytes());
        // The block after the 128-byte header: alpha0 255, alpha1 0, and 3-bit indices where only
        // bit 15 is set, giving texel 5 in row order, (1, 1), index 1 and so alpha 0.
        b.put(128, (byte)255).put(129, (byte)0).putLong(130, 1L << (3 * 5));
        return b.array();
    }

    @Test
    public void eachKindIsToldFromItsBytes() throws Exception
    {
        Bitmap bmp = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xff808080);
        // One transparent pixel at (2, 1) in an opaque grey 3 by 2 image; only its bit is set.
        bmp.setPixel(2, 1, 0x00000000);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, png);
        LeptonTexture t = load(png.toByteArray());
        assertEquals(3, t.width);
        assertTrue(t.hasAlpha);
        assertTrue(t.alphaBitmap.getBit(2, 1));
        assertFalse(t.alphaBitmap.getBit(1, 1));

        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        t = load(jpeg.toByteArray());
        assertEquals(2, t.height);
        assertFalse(t.hasAlpha);

        t = load(dds("DXT5"));
        assertEquals(4, t.width);
        assertTrue(t.hasAlpha);
        assertTrue(t.alphaBitmap.getBit(1, 1));
        assertFalse(t.alphaBitmap.getBit(2, 1));
        t.decode();
        assertNotEquals(0, t.texID[0]);

        // The same block read as DXT1 carries no alpha.
        assertFalse(load(dds("DXT1")).hasAlpha);

        // A file kept gzipped is inflated by loadFileBytes, which asks the manifest for its length
        Lepton.KEEP_GZIPPED = true;
        ContentManagerQS.thisContentManager = new ContentManagerQS(false);
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz))
        {
            out.write(dds("DXT5"));
        }
        t = load(gz.toByteArray());
        assertEquals(4, t.width);
        assertTrue(t.alphaBitmap.getBit(1, 1));

        ByteBuffer ktx = le(64 + 4 + 8);
        ktx.put(new byte[] {(byte)0xAB, 'K', 'T', 'X', ' ', '1', '1', (byte)0xBB, '\r', '\n', 0x1A, '\n'});
        // The endianness word, format, 4 by 4 size, one mip level and an 8-byte image size after
        // the 64-byte header.
        ktx.putInt(12, 0x04030201).putInt(28, 0x8D64).putInt(36, 4).putInt(40, 4).putInt(56, 1).putInt(64, 8);
        t = load(ktx.array());
        assertEquals(4, t.height);
        assertFalse(t.hasAlpha);
        assertFalse(t.isASTC);

        ByteBuffer pvr = le(52 + 16);
        // Header fields at 24 and 28 give an 8 by 8 size and the one at 44 one mip level; this
        // kind is expected as ASTC with no alpha bitmap.
        pvr.putInt(0, 0x03525650).putInt(8, 34).putInt(24, 8).putInt(28, 8).putInt(44, 1);
        t = load(pvr.array());
        assertTrue(t.isASTC);
        assertEquals(8, t.width);
        assertNull(t.alphaBitmap);
    }
}
