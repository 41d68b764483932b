/*
 * decompressAll takes one file's path and, once per directory, submits each matching file of that
 * directory to a two-thread pool, keeping each pending result in table. getData hands a result out
 * at most once: it removes the entry and then waits on it, so a later call for the same path
 * returns null. remove drops and cancels an entry. dirs records the directories already scanned,
 * so later calls for their files return at once.
 */
package com.brivorio.android.lepton;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.zip.GZIPInputStream;

/**
 * Decompresses the gzip-kept files of a directory in parallel, so that loadFileBytes finds them
 * ready. TAG is the lock that guards the tables. Entries are keyed by APP_DIR and the relative path.
 */
public class FileDecompressor
{
    /**
     * new String gives the lock an identity of its own, apart from the interned literal that other
     * code could also lock on.
     */
    public static final String TAG = new String("FileDecompressor");
    private static Hashtable<String, Future<byte[]>> table = new Hashtable<String, Future<byte[]>>();
    private static HashSet<String> dirs = new HashSet<String>();
    /**
     * The work runs on two daemon threads named by TAG, which do not keep the process alive.
     */
    private static ExecutorService pool = Executors.newFixedThreadPool(2, new ThreadFactory()
    {
        public Thread newThread(Runnable r)
        {
            Thread thread = new Thread(r, TAG);
            thread.setDaemon(true);
            return thread;
        }
    });

    // The decompressed contents if they are ready or being made, otherwise null
    public static byte[] getData(String relativePath)
    {
        Future<byte[]> future;
        synchronized (TAG)
        {
            // The entry leaves the table under the lock but is waited on outside it, so other
            // callers are not held up while a file is still being decompressed.
            future = table.remove(ContentManagerQS.APP_DIR + "/" + relativePath);
        }
        if (future == null)
        {
            return null;
        }
        try
        {
            // get blocks until the task ends; a failed or cancelled task ends up in the catch and
            // gives null.
            return future.get();
        }
        catch (Exception e)
        {
            Log.e(TAG, "getData " + relativePath + " " + e);
            return null;
        }
    }

    // Starts decompressing the other gzip-kept files in the directory of relativePath
    public static void decompressAll(String relativePath)
    {
        int index = relativePath.lastIndexOf("/");
        // The directory keeps its trailing slash: "a/b/c.bin" gives "a/b/", and a path without a
        // slash gives "", the app directory itself.
        String dir = relativePath.substring(0, index + 1);
        synchronized (TAG)
        {
            if (!dirs.add(ContentManagerQS.APP_DIR + "/" + dir))
            {
                return;
            }
            File[] files = new File(ContentManagerQS.APP_DIR, dir).listFiles();
            if (files == null)
            {
                return;
            }
            for (int i = 0; i < files.length; i++)
            {
                String name = files[i].getName();
                // Names containing an asterisk are skipped; of the rest, only .ktx and .bin files,
                // and .astc.pvr files while KEEP_GZIPPED_ASTC is set, are queued.
                if (name.contains("*") || !(name.endsWith(".ktx") || name.endsWith(".bin")
                        || (Lepton.KEEP_GZIPPED_ASTC && name.endsWith(".astc.pvr"))))
                {
                    continue;
                }
                final String path = dir + name;
                table.put(ContentManagerQS.APP_DIR + "/" + path, pool.submit(new Callable<byte[]>()
                {
                    public byte[] call() throws Exception
                    {
                        return decompress(path);
                    }
                }));
            }
        }
        Log.d(TAG, "decompressAll " + dir);
    }

    // Called holding TAG: drops the entry of relativePath
    public static void remove(String relativePath)
    {
        Future<byte[]> future = table.remove(ContentManagerQS.APP_DIR + "/" + relativePath);
        if (future != null)
        {
            future.cancel(false);
        }
    }

    // The file's uncompressed bytes, as long as the manifest says when it knows the length
    private static byte[] decompress(String path) throws Exception
    {
        InputStream in = new GZIPInputStream(new BufferedInputStream(new FileInputStream(new File(ContentManagerQS.APP_DIR, path))));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] bytes = new byte[64 * 1024];
        for (int read; (read = in.read(bytes)) > 0; )
        {
            out.write(bytes, 0, read);
        }
        in.close();
        byte[] data = out.toByteArray();
        int length = ContentManagerQS.thisContentManager.fileLengthFromManifest(path);
        // Example: 100 decompressed bytes against a manifest length of 120 give 120 bytes with the
        // last 20 zero; against 80 they give the first 80 bytes.
        if (length == 0 || length == data.length)
        {
            return data;
        }
        byte[] sized = new byte[length];
        System.arraycopy(data, 0, sized, 0, Math.min(length, data.length));
        return sized;
    }
}
