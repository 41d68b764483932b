/*
 * Holds the state of one content file: its name, expected MD5 and live segment, set once by the
 * constructor, plus fields for progress, errors, HTTP results and digests. The loaded, loading and
 * interrupted flags are volatile, so a write on one thread is seen by reads on another. interrupt
 * only sets its flag.
 */
package com.brivorio.android.lepton;

import java.io.File;
import java.security.MessageDigest;

public class ContentManagerFile
{
    public String filename;
    public String md5;
    public String liveSegment;
    public volatile boolean loaded;
    public volatile boolean loading;
    public volatile boolean interrupted;
    public boolean highPriority;
    public boolean error;
    public boolean inconsistentMD5;
    public int retryCount;
    public int fileLengthFromManifest;
    public int fileLength;
    public int httpStatusCode;
    public String httpStatusLine;
    public String exception;
    public MessageDigest digest;
    public String actualMD5;

    public ContentManagerFile(String filename, String md5, String liveSegment)
    {
        this.filename = filename;
        this.md5 = md5;
        this.liveSegment = liveSegment;
    }

    /**
     * A file counts as blacklisted exactly when LiveSegments reports its live segment as
     * blacklisted.
     */
    public boolean isBlacklisted()
    {
        return LiveSegments.isSegmentBlacklisted(liveSegment);
    }

    public void interrupt()
    {
        interrupted = true;
    }

    // Removes the local copy and its MD5 marker, so the file counts as not loaded on later starts
    public void delete()
    {
        new File(ContentManagerQS.APP_DIR, filename).delete();
        new File(ContentManagerQS.APP_DIR, ContentManagerQS.md5name(filename, md5)).delete();
        loaded = false;
    }
}
