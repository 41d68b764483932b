/*
 * Keeps a local copy of the remote content listed in a manifest and reports download progress to
 * the UI as an Android Service that also runs its own thread. The manifest variant is chosen by
 * texture compression support and device type, then fetched and parsed into ContentManagerFile
 * entries held both in the ordered queue manifestArray and in manifestHashtable. Four
 * DownloadWorker threads take unloaded entries from that queue and call loadURL, which streams
 * each file into APP_DIR and then writes an empty "md5*name" marker file. Most state is static and
 * shared between the service thread, the workers and UI callers: thisContentManager, the progress
 * counters, currentState, STOP_THREADS and the CONNECTION_LOST/CONNECTION_RESTORED handshake.
 * setContext must run first to fix BASE_DIR and APP_DIR. run() then waits for BASE_URL and for
 * compression detection, loads the manifest, and downloads required files before live segments.
 */
package com.brivorio.android.lepton;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ContentManagerQS extends Service implements Runnable {
    /**
     * Bookkeeping files whose names start with "$$$" are skipped by eraseUnusedAndModified, and by
     * eraseAll unless CONTAINERVR is set, so they survive content cleanup.
     */
    public static String TITLE_FILE = "$$$title.txt";
    public static String LOCAL_STORAGE_FILE = "$$$localStorage.txt";
    public static String RETRO_COMPRESSION_FILE = "$$$retro.txt";
    /**
     * Remote content root. Relative resource names become BASE_URL + "/" + name in loadURL and
     * getLastModified. run() polls every 100 ms while it is null, and urlToFilename strips its
     * length plus one separator.
     */
    public static String BASE_URL;
    public static String BASE_CLOUD_URL;
    /**
     * Progress of the on-demand (INSTART_MODE) installation. getInstartBytes resets these values
     * and write() advances them for each chunk of a manifest file it saves.
     */
    public static volatile float instartPercent;
    public static volatile long instartLoadedBytes;
    public static volatile long instartTotalBytes;
    /**
     * Milliseconds. Normal downloads use it as the connect timeout and six times it as the read
     * timeout (30 s and 180 s). Viewer and INSTART_MODE downloads use a fifth of it and it once (6
     * s and 30 s).
     */
    public static int CONNECTION_TIMEOUT = 30000;
    private static String VRCLIENT_FILE = "$$$vrclient.txt";
    private static String LAST_MODIFIED_FILE = "$$$last_modified.txt";
    private static String TAG = "LeptonCM";
    private static String LEPTON_VERSION_FILE = "$$$version.txt";
    /**
     * Name of the manifest in use. It is both the remote path and the local file name.
     * selectManifestFile, loadManifestForLeptonViewer and loadRemoteManifest reassign it.
     */
    public static String MANIFEST = "manifest.txt";
    public static final String MANIFEST_PHONE = "manifest.phone.txt";
    /**
     * Fallback manifest that every special variant reverts to when it is missing or looks like an
     * error page.
     */
    public static String MANIFEST_PRIMARY = MANIFEST;

    public static final String MANIFEST_DDS = "manifest.dds.txt";
    public static final String MANIFEST_PHONE_DDS = "manifest.phone.dds.txt";

    public static final String MANIFEST_KTX = "manifest.ktx.txt";
    public static final String MANIFEST_PHONE_KTX = "manifest.phone.ktx.txt";

    public static final String MANIFEST_ASTC = "manifest.astc.pvr.txt";
    public static String MANIFEST_PHONE_ASTC = "manifest.phone.astc.pvr.txt";

    private static String AUTH_PORTAL_FILE = "$$$authPortal.txt";
    private static String AUTH_TOKEN_FILE = "$$$authToken.txt";
    private static String CDNID_FILE = "$$$cdnid.txt";
    public static String LEPTONQA_URL_FILE = "$$$leptonqa.txt";
    public static String LEPTONVR_URL_FILE = "$$$leptonvr.txt";
    public static String MANIFEST_NAME_FILE = "$$$manifest_name.txt";
    /**
     * printDir indents with blanks.substring(0, offset), and offset grows by two per directory
     * level, so listings deeper than 25 levels would exceed this 50-character string.
     */
    private static String blanks = "                                                  ";

    /**
     * UPDATE_INITIATED_BY_LIVERESTORE forces cellular use in run(), keeps the current root
     * directory in writeSystemFiles instead of swapping it, and triggers liveCheck after the
     * live-segment pass.
     */
    public static boolean UPDATE_INITIATED_BY_LIVERESTORE;
    /**
     * Set by setHighPriority. In INSTART_MODE, downloadSuspended pauses every worker for one time
     * unit after this moment.
     */
    private static double lastLoadResourceTime;
    public static boolean LIVE_RESTORE_SINGLE_FILE;
    public static boolean STOP_THREADS;
    /**
     * Last time checkForIncrementalUpdate went past its throttle. It is updated before the
     * connectivity test, so an attempt made offline still resets the interval.
     */
    private static double lastCheckForIncrementalUpdateTime;

    /**
     * The counters are recomputed from scratch by isUpdateComplete and loadManifest, and
     * DownloadWorker increments them as files complete.
     */
    public static volatile long liveSegmentsLoaded; // Number of loaded live segments
    public static volatile long liveSegmentsCount; // Total number of live segments
    public static volatile long requiredLoaded; // Number of loaded required files
    /**
     * Together with requiredCount, decides between the REQUIRED_DOWNLOADED and INITIAL states.
     */
    public static volatile long requiredCount; // Total number of required files
    /**
     * Denominator of getTotalPercent. It sums the manifest lengths of all entries that are not in
     * a live segment.
     */
    public static volatile long requiredCountBytes;

    /**
     * Grows per written chunk in write() for manifest downloads, and is reset to zero by
     * stopThreads.
     */
    public static volatile long requiredLoadedBytes;

    /**
     * Active instance. Many static helpers dereference it without a null test, so the constructor
     * (with startThread true) or onStartCommand must have set it first.
     */
    public static ContentManagerQS thisContentManager;
    public static Thread thisContentManagerThread;

    /**
     * Download queue in priority order. livePriority, setHighPriority and setHighPriorityDir move
     * entries to index 0. Workers and those methods lock on this Vector while they pick or reorder
     * entries.
     */
    private Vector<ContentManagerFile> manifestArray = null;
    /**
     * Same entries keyed by manifest filename, for constant-time lookups in fileExistsAndComplete,
     * setHighPriority and fileLengthFromManifest.
     */
    public Hashtable<String, ContentManagerFile> manifestHashtable = null;
    /**
     * Raw manifest text. loadManifest rewrites backslashes to slashes in place, so the copy
     * writeSystemFiles saves already uses forward slashes.
     */
    public byte[] manifestBytes = null;

    private static boolean USER_INITIATED_UPDATE;
    private static boolean LIVE_CHECK;

    public static String APP_DIR;
    private static boolean indexHtmlLoaded;
    /**
     * Directories that already hold a geometry .bin during the current manifest parse. It decides
     * which other .bin files in the same directory are dropped.
     */
    private HashSet<String> geometryBins;
    public static String ERROR_MAIL_TEXT = "";
    private static Context context;
    private static boolean LIVE_SEGMENTS_STOPPED;
    private boolean CELLULAR_ALLOWED = true;
    /**
     * Flow: INITIAL, then DOWNLOADING_REQUIRED, then ALL_DOWNLOADED, then
     * DOWNLOADING_LIVESEGMENTS, then ALL_DOWNLOADED again. determineInitialState can also start
     * from REQUIRED_DOWNLOADED or ALL_DOWNLOADED.
     */
    private State currentState = State.INITIAL;
    public static ViewerCache viewerCache;

    private ConnectivityManager connectivityManager;
    private WifiManager wifiManager;
    private boolean askedAboutCellular = false;

    public static String MODULE_DIR;

    public static String ROOT_DIR;
    public static String BASE_DIR;

    public static String DOWNLOAD_MESSAGE;
    private static final String DOWNLOAD_MESSAGE_0 = "       Please wait while we install";
    private static final String DOWNLOAD_MESSAGE_1 = "       Please wait while we update";
    public static String CONNECT_MESSAGE = "Please connect to Internet to complete the installation";

    /**
     * Handshake between blocked downloaders and the supervising loop. Each thread in
     * waitForConnectionRestored adds one to CONNECTION_LOST and waits for CONNECTION_RESTORED to
     * be positive. Once access returns, waitForWorkersToComplete copies the lost count into
     * CONNECTION_RESTORED and zeroes it, releasing exactly that many. Example: three stalled
     * workers make LOST 3, RESTORED becomes 3, and each waiter takes one until it reaches 0.
     */
    private static int CONNECTION_LOST;
    private static int CONNECTION_RESTORED;

    private static final int WORKERS_COUNT = 4;
    /**
     * Fixed pool of four slots. startWorkers refills every slot, startExtraWorker refills the
     * first empty or ended one, and stopThreads joins each non-null slot.
     */
    private static DownloadWorker workers[] = new DownloadWorker[WORKERS_COUNT];

    /**
     * Set of manifest filenames that fileExists consults instead of the disk in viewer and
     * INSTART_MODE. loadManifestForLeptonViewer rebuilds it.
     */
    private static HashSet<String> filesExist;

    /**
     * All DownloadWorker threads join this group, and its activeCount is how
     * waitForWorkersToComplete learns that a phase has finished.
     */
    private ThreadGroup threadGroup = new ThreadGroup("workers");
    public Accessibility accessibility;
    public Connectivity connectivity;

    /**
     * INITIAL and DOWNLOADING_REQUIRED are the states in which terminateIfNoConnectivity shows the
     * connection message. isDownloading reports true only in DOWNLOADING_LIVESEGMENTS.
     */
    public enum State {INITIAL, REQUIRED_DOWNLOADED, ALL_DOWNLOADED,
        DOWNLOADING_REQUIRED, DOWNLOADING_LIVESEGMENTS, UPDATE_AVAILABLE}

    /**
     * Derived in checkAccessibility purely from connectivity. Any connection, cellular included,
     * counts as access.
     */
    private enum Accessibility {NO_INTERNET_ACCESS, HAS_INTERNET_ACCESS}

    /**
     * Any active network type other than Wi-Fi or WiMAX is classed as cellular by
     * checkConnectivity.
     */
    public enum Connectivity {NO_CONNECTIVITY, WI_FI_CONNECTIVITY,
        CELLULAR_CONNECTIVITY}

    public static int BUTTON_PRESSED;

    /**
     * The no-argument form behaves like passing true, so a plain construction starts the download
     * thread when the conditions in startContentManagerQS allow it.
     */
    public ContentManagerQS() {
        startContentManagerQS(true);
    }

    public ContentManagerQS(boolean startThread) {
        startContentManagerQS(startThread);
    }

    /**
     * The first instance registers itself and starts its thread only when not in LEPTON_VIEWER
     * mode and startThread is true. Once an instance exists, any later instance built with
     * startThread true replaces the static reference and starts another thread. indexHtmlLoaded is
     * cleared in every case, so the next loadIndexHtml(true) loads the page again.
     */
    public void startContentManagerQS(boolean startThread) {
        Log.w(TAG, "ContentManagerQS created");
        indexHtmlLoaded = false;
        // With no prior instance and a false startThread, or in viewer mode, thisContentManager
        // stays null and static callers that dereference it depend on onStartCommand setting it.
        if (thisContentManager == null) {
            if (!Lepton.LEPTON_VIEWER && startThread) {
                thisContentManager = this;

                thisContentManagerThread = new Thread(this);
                thisContentManagerThread.start();
            }
        } else {
            if (startThread) {
                thisContentManager = this;

                thisContentManagerThread = new Thread(this);
                thisContentManagerThread.start();
            }
        }
    }

    /**
     * Must run before any file access. BASE_DIR becomes the app's private files directory,
     * setCurrentDir then moves APP_DIR into a RootN subdirectory, and only after that can
     * restoreAuth read the auth files relative to the final APP_DIR.
     */
    public static void setContext(Context c) {
        context = c;

        BASE_DIR = context.getFilesDir().getAbsolutePath();
        APP_DIR = BASE_DIR;

        Log.w(TAG, "BASE_DIR=" + BASE_DIR);

        setCurrentDir();

        Log.w(TAG, "APP_DIR=" + APP_DIR);
        restoreAuth();
    }

    /**
     * Persists BASE_URL into LEPTONQA_URL_FILE, then reads the file back purely to log what was
     * stored. Failures are printed, not thrown.
     */
    public static void saveBASE_URL() {
        try {
            write(LEPTONQA_URL_FILE, BASE_URL.getBytes());
            Log.d(TAG, "URL saved: " + BASE_URL);
            byte bytes[] = loadFileBytes(LEPTONQA_URL_FILE);
            Log.d(TAG, "Old URL from LEPTONQA_URL_FILE=" + (bytes != null));
            if (bytes != null) {
                String url = new String(bytes);
                Log.d(TAG, "BASE_URL saved into LEPTONQA_URL_FILE=" + url);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites only the first occurrence of the old content host in the saved QA URL file. The
     * in-memory BASE_URL is not changed here, and a missing file or a URL without that host leaves
     * everything as it was.
     */
    public static void replaceBASE_URL()
    {
        byte[] bytes = loadFileBytes(LEPTONQA_URL_FILE);
        Log.d(TAG, "Old URL from LEPTONQA_URL_FILE=" + ((bytes != null)?bytes:null));

        if (bytes != null) {
            String url = new String(bytes);

            if (url.contains("legacy-storage.example")) {
                // Replace the old content host with the new one
                String fixedUrl = url.replaceFirst("legacy-storage.example", "content-host.example");
                try {
                    write(LEPTONQA_URL_FILE, fixedUrl.getBytes());
                    Log.d(TAG, "URL saved: " + fixedUrl);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Stores UI.AUTH_TOKEN and UI.AUTH_PORTAL in "$$$" files under APP_DIR. Only the portal is
     * logged. Exceptions, including null values, are printed and swallowed.
     */
    public static void saveAuth()
    {
        try {
            write(AUTH_TOKEN_FILE, UI.AUTH_TOKEN.getBytes());
            Log.d(TAG, "AUTH_TOKEN saved");
            write(AUTH_PORTAL_FILE, UI.AUTH_PORTAL.getBytes());
            Log.d(TAG, "AUTH_PORTAL saved: " + UI.AUTH_PORTAL);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reverse of saveAuth. A missing file leaves the corresponding UI value untouched, so defaults
     * survive when nothing was saved.
     */
    public static void restoreAuth()
    {
        try {
            byte[] bytes = loadFileBytes(AUTH_TOKEN_FILE);
            if (bytes != null) {
                UI.AUTH_TOKEN = new String(bytes);

                Log.d(TAG, "AUTH_TOKEN rstored");
            }
            byte[] bytes2 = loadFileBytes(AUTH_PORTAL_FILE);
            if (bytes2 != null) {
                UI.AUTH_PORTAL = new String(bytes2);
                Log.d(TAG, "AUTH_PORTAL rstored: " + UI.AUTH_PORTAL);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Content lives in BASE_DIR/RootN with N from 0 to 9, and the lowest existing N wins. When
     * none exists, Root0 is created and everything then in BASE_DIR is moved into it, migrating a
     * flat layout. CONTAINERVR mode keeps APP_DIR as setCurrentContainerDir left it.
     */
    public static void setCurrentDir() {
        Log.e(TAG, "setCurrentDir Lepton.CONTAINERVR=" + Lepton.CONTAINERVR);
        if (Lepton.CONTAINERVR)
            return;

        // Cleared so the scan below can tell "none found" from a stale value left by an earlier
        // call.
        ROOT_DIR = null;

        for (int i = 0; i < 10; i++) {
            String dirName = "Root" + i;
            File rootDir = new File(BASE_DIR, dirName);
            if (rootDir.exists()) {
                ROOT_DIR = dirName;
                Log.e(TAG, "Root found ROOT_DIR=" + ROOT_DIR);
                break;
            }
        }
        // APP_DIR must point at Root0 before copyContentsToNewRoot runs, because that helper uses
        // it as the move target.
        if (ROOT_DIR == null) {
            Log.e(TAG, "Root dir not found");
            ROOT_DIR = "Root0";
            APP_DIR = BASE_DIR + File.separator + ROOT_DIR;
            Log.e(TAG, "new APP_DIR=" + APP_DIR);
            new File(APP_DIR).mkdir();
            copyContentsToNewRoot();
        }

        APP_DIR = BASE_DIR + File.separator + ROOT_DIR;

    }

    /**
     * An empty id means content sits directly in BASE_DIR. Otherwise a single-level subdirectory
     * named by the id is used and created when absent.
     */
    public static void setCurrentContainerDir(String appDirID) {
        ROOT_DIR = appDirID;
        if (appDirID.equals(""))
        {
            APP_DIR = BASE_DIR;
        }
        else
        {
            APP_DIR = BASE_DIR + File.separator + ROOT_DIR;
            Log.e(TAG, "new APP_DIR=" + APP_DIR);
            if (!new File(APP_DIR).exists())
            {
                new File(APP_DIR).mkdir();
            }
        }
    }

    /**
     * Uses renameTo, so entries are moved rather than copied, and a failed rename is only logged
     * as if moved. The directory listing is taken after Root0 exists.
     */
    private static void copyContentsToNewRoot() {
        File rootDirectory = new File(BASE_DIR);
        File[] dir = rootDirectory.listFiles();

        for (int i = 0; i < dir.length; i++) {
            File f = dir[i];
            File newFile = new File(APP_DIR, f.getName());
            f.renameTo(newFile);
            Log.e(TAG, f.getName() + " moved to " + newFile.getAbsolutePath());
        }
    }

    /**
     * After an update, renames the whole current RootN directory to Root((N+1) mod 10) and points
     * APP_DIR at it, so the content moves with the directory. Example: Root9 becomes Root0.
     * CONTAINERVR mode leaves the directories alone.
     */
    public static void swapCurrentDir() {
        if (Lepton.CONTAINERVR)
            return;

        setCurrentDir();

        // Reads the last character as the index. This relies on ROOT_DIR having the single-digit
        // RootN form that setCurrentDir produces.
        int num = Integer.parseInt(ROOT_DIR.substring(ROOT_DIR.length() - 1));
        num = (num + 1) % 10;
        String rootSwapDIR = "Root" + num;
        Log.w(TAG, "SWAP ROOT " + APP_DIR);
        new File(APP_DIR).renameTo(new File(BASE_DIR, rootSwapDIR));
        APP_DIR = BASE_DIR + File.separator + rootSwapDIR;
        Log.w(TAG, "SWAP ROOT swapped to " + APP_DIR);
    }

    /**
     * Viewer and INSTART_MODE (outside CONTAINERVR) answer from the manifest name set instead of
     * the disk. In that mode any name containing "*", which covers every "md5*name" marker, counts
     * as present. If the set is missing, or empty while the file is a .gif, the answer is also
     * true. Other modes check the sanitized path under APP_DIR.
     */
    public static boolean fileExists(String filename) {
        if ((Lepton.LEPTON_VIEWER || Lepton.INSTART_MODE) && !Lepton.CONTAINERVR) {
            if (filename.indexOf("*") != -1) {
                return true;
            }

            // Builds filesExist lazily on the first call. thisContentManager must already exist.
            if (thisContentManager.manifestBytes == null) {
                Log.d(TAG, "LeptonViewer loadManifestForLeptonViewer");
                loadManifestForLeptonViewer();
            }

            if (filesExist == null
                    || (filesExist.size() == 0 && filename.toLowerCase()
                            .endsWith(".gif"))) {
                return true;
            }

            boolean found = filesExist.contains(filename);
            if (found) {
                return found;
            }

            // Retries the name relative to the current document. Example: if DOCUMENT_BASE_URI is
            // BASE_URL followed by "/sub", then "a.png" is retried as "sub/a.png".
            if (UI.DOCUMENT_BASE_URI != null
                    && !UI.DOCUMENT_BASE_URI.equals(BASE_URL))
            {
                filename = UI.DOCUMENT_BASE_URI.substring(BASE_URL.length() + 1)
                        + File.separator + filename;
            }

            found = filesExist.contains(filename);
            return found;

        } else {
            return (new File(APP_DIR, sanitizeFilename(filename))).exists();
        }

    }

    /**
     * Trusts only the manifest's loaded flag and does not look at the disk. It returns false
     * before a manifest is parsed and for names the manifest does not list.
     */
    public static boolean fileExistsAndComplete(String filename) {
        if (thisContentManager.manifestHashtable == null) {
            return false;
        }
        ContentManagerFile cmFile = thisContentManager.manifestHashtable
                .get(filename);
        if (cmFile == null) {
            return false;
        }
        return cmFile.loaded;
    }

    /**
     * In LEPTON_VIEWER mode, reselects the manifest name from the compression flags (KTX for ETC,
     * otherwise DDS, primary when forced or uncompressed) and always fetches it remotely. In other
     * modes it fetches only when nothing has been parsed yet. It then fills filesExist from every
     * queued entry.
     */
    private static void loadManifestForLeptonViewer() {
        if (Lepton.LEPTON_VIEWER) {
            MANIFEST = MANIFEST_PRIMARY;
            if (!Lepton.FORCE_USE_PRIMARY_MANIFEST
                    && Lepton.USE_COMPRESSED_TEXTURES) {
                if (Lepton.USE_ETC_COMPRESSION) {
                    MANIFEST = MANIFEST_KTX;
                    Log.w(TAG, "Using ETC1 compression");
                } else {
                    Log.w(TAG, "Using DXT compression");
                    MANIFEST = MANIFEST_DDS;
                }
            }
            thisContentManager.loadRemoteManifest();
        }
        if (thisContentManager.manifestArray == null) {
            thisContentManager.loadRemoteManifest();
        }
        // Initial capacity of 3000 avoids rehashing for manifests of up to a couple of thousand
        // entries. The set is replaced, not merged, so names from an older manifest disappear.
        filesExist = new HashSet<String>(3000);
        for (int i = 0; i < thisContentManager.manifestArray.size(); i++) {
            ContentManagerFile cmFile = thisContentManager.manifestArray
                    .elementAt(i);
            filesExist.add(cmFile.filename);
        }
    }

    /**
     * All four state probes return false when no instance exists yet. This one is true only during
     * the live-segment phase, not while required files download.
     */
    public static boolean isDownloading() {
        if (thisContentManager == null) {
            return false;
        } else {
            return thisContentManager.currentState == State.DOWNLOADING_LIVESEGMENTS;
        }
    }

    public static boolean isAllDownloaded() {
        if (thisContentManager == null) {
            return false;
        } else {
            return thisContentManager.currentState == State.ALL_DOWNLOADED;
        }
    }

    public static boolean isInitializing() {
        if (thisContentManager == null) {
            return false;
        } else {
            return thisContentManager.currentState == State.INITIAL;
        }
    }

    public static boolean isWaitingForInternet() {
        if (thisContentManager == null) {
            return false;
        } else {
            return thisContentManager.accessibility == Accessibility.NO_INTERNET_ACCESS;
        }
    }

    /**
     * Returns false, meaning acceptable, whenever checking is disabled or no MD5 is known. It
     * returns true when a digest cannot be computed. The comparison is against the lowercase form
     * of the expected hex string.
     */
    public static boolean isMD5Inconsistent(byte dataBytes[], String md5) {
        if (!Lepton.ACTUAL_MD5) {
            return false;
        }
        if (md5 == null) {
            return false;
        }

        String digestString;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            byte[] digest = messageDigest.digest(dataBytes);

            digestString = digestString(digest);
        } catch (Exception e) {
            System.err.println(e);
            return true;
        }
        if (!digestString.equals(md5.toLowerCase())) {
            System.err.println("actual md5=" + digestString + " md5=" + md5);
        }
        return !digestString.equals(md5.toLowerCase());
    }

    /**
     * Produces two lowercase hex digits per byte, so a 16-byte MD5 becomes the 32 characters the
     * buffer is sized for.
     */
    public static String digestString(byte[] digest) {
        StringBuffer sb = new StringBuffer(32);
        for (int i = 0; i < digest.length; i++) {
            // The mask avoids sign extension. Byte -1 becomes 255, giving "ff", and byte 10 gives
            // "a", which the next step pads to "0a".
            String num = Integer.toHexString(digest[i] & 0xFF);
            if (num.length() == 1) {
                sb.append("0");
            }
            sb.append(num);
        }
        return sb.toString();
    }

    @Override
    public void onCreate() {
        Log.w(TAG, "Service created");

        super.onCreate();
    }

    /**
     * Only the first start command does any work, guarded by Lepton.SERVICE_STARTED.
     * START_NOT_STICKY asks Android not to recreate the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "*************************************");

        Log.d(TAG, "* ContentManager onStartCommand     *");
        Log.d(TAG, "*************************************");

        if (Lepton.SERVICE_STARTED) {
            Log.d(TAG, "*********** IGNORED ************");
            return START_NOT_STICKY;

        } else
            Lepton.SERVICE_STARTED = true;

        thisContentManager = this;

        // The download thread can only begin once the remote root is known. Without it, only
        // connectivity is refreshed here.
        if (BASE_URL != null) {
            startThread();
        }

        checkConnectivity();

        return START_NOT_STICKY;
    }

    /**
     * The flag only affects workers in the live-segment phase. Required downloads, INSTART_MODE
     * and background running ignore it.
     */
    public static void liveSegmentsPause() {
        Log.d(TAG, "**** Downloading of live segments paused");
        LIVE_SEGMENTS_STOPPED = true;
    }

    /**
     * Clears the pause flag, letting live-phase workers leave their one-second polling loop on
     * their next check.
     */
    public static void liveSegmentsResume() {
        Log.d(TAG, "**** Downloading of live segments resumed");
        LIVE_SEGMENTS_STOPPED = false;
    }

    /**
     * Clears STOP_THREADS so a restart after stopThreads is not cut short. A thread starts only
     * when no reference is held, and run() clears the reference when it finishes, so calls made
     * while one runs are ignored.
     */
    public void startThread() {
        STOP_THREADS = false;
        askedAboutCellular = false;
        Log.e(TAG, "startThread thisContentManagerThread="
                + thisContentManagerThread);
        if (thisContentManagerThread == null) {
            thisContentManagerThread = new Thread(this);

            thisContentManagerThread.start();
        }
    }

    /**
     * Raises STOP_THREADS, which every worker loop, waitForWorkersToComplete and run() poll, then
     * joins each worker before the service thread. The caller blocks until all of them have
     * exited.
     */
    public static void stopThreads() {
        STOP_THREADS = true;
        try {
            for (int i = 0; i < WORKERS_COUNT; i++) {
                if (workers[i] != null) {
                    workers[i].thread.join();
                }
            }
            if (thisContentManagerThread != null) {
                Log.d(TAG, "thisContentManagerThread.join()");
                thisContentManagerThread.join();
            }
        } catch (InterruptedException e) {
        }
        Log.e(TAG, "***** ALL THREADS STOPPED *****");
        // Reset after the joins, so a later startThread begins with cleared flags, zero byte
        // progress and no thread reference.
        STOP_THREADS = false;
        requiredLoadedBytes = 0;
        thisContentManagerThread = null;
    }

    /**
     * Rounded percentage of required bytes. Example: 3 MB of 8 MB gives 37.5, plus 0.5 is 38 after
     * truncation. A fully downloaded state always reports 100.
     */
    public static int getTotalPercent() {
        if(isAllDownloaded()){
            return 100;
        }
        return (int) (requiredLoadedBytes * 100.0f / requiredCountBytes + 0.5f);
    }

    /**
     * Chooses the install wording when no required file has been loaded yet, and the update
     * wording otherwise.
     */
    private void setDownloadMessage() {

        if (requiredLoaded == 0) {
            DOWNLOAD_MESSAGE = DOWNLOAD_MESSAGE_0;
        } else {
            DOWNLOAD_MESSAGE = DOWNLOAD_MESSAGE_1;
        }
    }

    /**
     * Same effect as liveSegmentsPause, but synchronized on the instance.
     */
    public synchronized void liveStop() {
        LIVE_SEGMENTS_STOPPED = true;
    }

    /**
     * LIVE_CHECK makes updateLiveSegments fire hasLiveUpdates(false) when its pass ends.
     * resetLiveCheck clears the flag again.
     */
    public synchronized void liveCheck() {
        LIVE_CHECK = true;
        LiveSegments.liveCheck();
    }

    /**
     * Fetches MANIFEST relative to BASE_URL with the default five attempts. On failure it shows a
     * terminal data error and returns null, so callers must handle null.
     */
    public static byte[] loadManifestBytes() {
        byte[] bytes = thisContentManager.loadURL(MANIFEST);
        if (bytes == null) {
            Log.e(TAG, "***** Can't load manifest " + MANIFEST + " from "
                    + BASE_URL + "/" + MANIFEST);
            TerminalError.show("Can't load manifest file: " + MANIFEST,
                    "Data Error", true);
            return null;
        }

        Log.d(TAG, "***** Remote manifest loaded: " + MANIFEST + " "
                + bytes.length + " bytes");
        return bytes;
    }

    /**
     * Without this file, the next selectManifestFile chooses by device capabilities instead of
     * reusing the installed manifest name.
     */
    public static void deleteManifestNameFile() {
        new File(APP_DIR, MANIFEST_NAME_FILE).delete();
    }

    /**
     * Choice order: forced primary; then the installed name from MANIFEST_NAME_FILE; then ASTC if
     * enabled and its remote manifest looks valid, else KTX when ETC is supported, else DDS; then
     * a phone-specific variant on phones. Each probe makes one download attempt. A body counts as
     * valid when it contains no "<HTML>", does not start with "No such file" and is at least 1024
     * bytes, which rejects error pages and stubs.
     */
    public static void selectManifestFile() {
        if (BASE_URL == null) {
            return;
        }
        Log.w(TAG, "selectManifestFile() " + Lepton.USE_COMPRESSED_TEXTURES
                + " " + Lepton.USE_ASTC_COMPRESSION + " " + Lepton.USE_ETC_COMPRESSION);

        // Reset first so every early return leaves a defined name.
        MANIFEST = MANIFEST_PRIMARY;
        if (Lepton.FORCE_USE_PRIMARY_MANIFEST) {
            return;
        }
        // Reusing the installed name keeps local files consistent with what was actually
        // downloaded, even if device capabilities are reported differently now.
        byte[] manifestName = loadFileBytes(MANIFEST_NAME_FILE); // The installed manifest
        if (manifestName != null) {
            MANIFEST = new String(manifestName);
            return;
        }
        if (Lepton.USE_COMPRESSED_TEXTURES) {

            // The ASTC manifest is probed whenever compressed textures are used, but the result
            // only matters when USE_ASTC_COMPRESSION is also set.
            boolean astcSupported = false;
            {
                Log.e(TAG, "Lepton.CONTAINERVR=" + Lepton.CONTAINERVR + " defaultManifest=" + MANIFEST_ASTC);
                byte[] bytes = thisContentManager.loadURL(MANIFEST_ASTC, 1);
                Log.e(TAG, "manifest loaded: " + MANIFEST_ASTC);
                if (bytes != null) {
                    String manifestStart = new String(bytes);
                    if (!manifestStart.contains("<HTML>")
                            && !manifestStart.startsWith("No such file")
                            && bytes.length >= 1024) {
                        astcSupported = true;
                    }
                }
                else {
                    Log.e(TAG, "ASTC manifest not found! MANIFEST_PHONE_ASTC=" + MANIFEST_ASTC);
                }
            }

            if (Lepton.USE_ASTC_COMPRESSION && astcSupported) {
                MANIFEST = MANIFEST_ASTC;
                Log.w(TAG, "Using ASTC compression");
            } else if (Lepton.ETC_SUPPORTED) {
                Lepton.USE_ETC_COMPRESSION = true;
                MANIFEST = MANIFEST_KTX;
                Log.w(TAG, "Using ETC1 compression");
            } else {
                Log.w(TAG, "Using DXT compression");
                MANIFEST = MANIFEST_DDS;
            }
        }
        // Manifest probes must work on cellular even if bulk downloads are not allowed there. The
        // saved value is restored at the end.
        boolean cellularAllowedSave = thisContentManager.CELLULAR_ALLOWED;
        thisContentManager.CELLULAR_ALLOWED = true; // To test for special
        // manifest files
        thisContentManager.terminateIfNoConnectivity();

        // Each compressed family has its own phone variant, which replaces the choice only if it
        // passes the same validity test.
        if (Lepton.isAndroidPhone()) {
            if (MANIFEST.equals(MANIFEST_ASTC)) {
                byte[] bytes = thisContentManager.loadURL(MANIFEST_PHONE_ASTC, 1);
                if (bytes == null) {
                    Log.w(TAG, "Special phone ASTC manifest is not available");
                } else {
                    String manifestStart = new String(bytes);
                    if (!manifestStart.contains("<HTML>")
                            && !manifestStart.startsWith("No such file")
                            && bytes.length >= 1024) {
                        MANIFEST = MANIFEST_PHONE_ASTC;
                        Log.w(TAG, "Load phone manifest " + MANIFEST);
                    }
                }
            } else if (MANIFEST.equals(MANIFEST_KTX)) {
                byte[] bytes = thisContentManager.loadURL(MANIFEST_PHONE_KTX, 1);
                if (bytes == null) {
                    Log.w(TAG, "Special phone KTX manifest is not available");
                } else {
                    String manifestStart = new String(bytes);
                    if (!manifestStart.contains("<HTML>")
                            && !manifestStart.startsWith("No such file")
                            && bytes.length >= 1024) {
                        MANIFEST = MANIFEST_PHONE_KTX;
                        Log.w(TAG, "Load phone manifest " + MANIFEST);
                    }
                }
            } else if (MANIFEST.equals(MANIFEST_DDS)) {
                byte[] bytes = thisContentManager.loadURL(MANIFEST_PHONE_DDS, 1);
                if (bytes == null) {
                    Log.w(TAG, "Special phone DDS manifest is not available");
                } else {
                    String manifestStart = new String(bytes);
                    if (!manifestStart.contains("<HTML>")
                            && !manifestStart.startsWith("No such file")
                            && bytes.length >= 1024) {
                        MANIFEST = MANIFEST_PHONE_DDS;
                        Log.w(TAG, "Load phone manifest " + MANIFEST);
                    }
                }
            } else if (MANIFEST.equals(MANIFEST_PRIMARY)) {
                byte[] bytes = thisContentManager.loadURL(MANIFEST_PHONE, 1);
                if (bytes == null) {
                    Log.w(TAG, "Special phone manifest is not available");
                } else {
                    String manifestStart = new String(bytes);
                    if (!manifestStart.contains("<HTML>")
                            && !manifestStart.startsWith("No such file")
                            && bytes.length >= 1024) {
                        MANIFEST = MANIFEST_PHONE;
                        Log.w(TAG, "Load phone manifest " + MANIFEST);
                    }
                }
            }
        }

        // Reached both after the phone switch above and when the installed name says phone. It
        // downloads again to confirm validity and reverts to the primary manifest when the body
        // looks like an error page.
        if (MANIFEST.equals(MANIFEST_PHONE)) {
            byte[] bytes = thisContentManager.loadURL(MANIFEST_PHONE, 1);
            if (bytes == null) {
                Log.w(TAG, "Special phone manifest is not available");
            } else {
                String manifestStart = new String(bytes);
                if (manifestStart.contains("<HTML>")
                        || manifestStart.startsWith("No such file")
                        || bytes.length < 1024) {
                    MANIFEST = MANIFEST_PRIMARY;
                    Log.w(TAG, "Special phone manifest is not valid, load " + MANIFEST);
                }
            }
        }

        // Final guard: any special choice that cannot be downloaded at all falls back to the
        // primary manifest.
        if (!MANIFEST.equals(MANIFEST_PRIMARY)) {
            byte[] bytes = thisContentManager.loadURL(MANIFEST, 1);
            if (bytes == null) {
                Log.w(TAG, "Special manifest " + MANIFEST + " is not available");
                MANIFEST = MANIFEST_PRIMARY;
            }
        }
        // Restores the caller's cellular permission so the probes do not widen it permanently.
        thisContentManager.CELLULAR_ALLOWED = cellularAllowedSave;
    }

    /**
     * Cleared so later live-segment passes stop reporting hasLiveUpdates(false) until liveCheck is
     * called again.
     */
    public synchronized void resetLiveCheck() {
        LIVE_CHECK = false;
    }

    /**
     * Works only during the live-segment phase. It clears highPriority on every entry, moves each
     * pending entry of the named segment to the front, and tells every worker to rescan from index
     * 0. Matches end up in reverse order: if segment files A and B sit at indices 5 and 7, the
     * queue starts B, A.
     */
    public synchronized void livePriority(String liveToken) {
        if (thisContentManager.currentState != State.DOWNLOADING_LIVESEGMENTS) {
            return;
        }

        // Locks the same Vector the workers lock while claiming entries, so no worker reads the
        // queue mid-move.
        synchronized (thisContentManager.manifestArray) {
            int count = 0;
            for (int i = 0; i < thisContentManager.manifestArray.size(); i++) {
                ContentManagerFile cmFile = thisContentManager.manifestArray
                        .elementAt(i);
                cmFile.highPriority = false;
                if (cmFile.loaded || cmFile.loading || cmFile.isBlacklisted()
                        || cmFile.interrupted) {
                    continue;
                }
                // Removing index i and inserting at 0 shifts only the elements before i, so the
                // element after i is still at i+1 and the forward scan skips nothing.
                if (liveToken.equals(cmFile.liveSegment)) {
                    thisContentManager.manifestArray.remove(cmFile);
                    thisContentManager.manifestArray.add(0, cmFile);
                    Log.w(TAG, "Move forward " + cmFile.filename);
                    cmFile.highPriority = true;
                    count++;
                }
            }

            // Sets each worker's restart flag, which makes its next iteration restart the scan
            // from index 0.
            for (int j = 0; j < workers.length; j++) {
                workers[j].restart();
            }
            Log.w(TAG, "livePriority(" + liveToken + ") " + count
                    + " files affected");
        }
    }

    /**
     * Moves one pending file to the head of the queue and restarts the workers. It ignores entries
     * that are loaded, loading, blacklisted, interrupted or already high priority. Stamping
     * lastLoadResourceTime also makes downloadSuspended pause workers briefly in INSTART_MODE.
     */
    public void setHighPriority(String filename) {
        if (thisContentManager.manifestHashtable == null) {
            return;
        }

        synchronized (thisContentManager.manifestArray) {
            ContentManagerFile cmFile = thisContentManager.manifestHashtable
                    .get(filename);

            if (cmFile == null) {
                return;
            }

            if (cmFile.loaded || cmFile.loading || cmFile.isBlacklisted()
                    || cmFile.interrupted || cmFile.highPriority) {
                return;
            }
            ContentManagerQS.thisContentManager.manifestArray.remove(cmFile);
            ContentManagerQS.thisContentManager.manifestArray.add(0, cmFile);
            Log.w(TAG, "***** Set High priority: Move forward "
                    + cmFile.filename);
            cmFile.highPriority = true;

            // Null slots are skipped because workers may not have been started yet.
            if (workers != null) {
                for (int i = 0; i < workers.length; i++) {
                    if (workers[i] != null) {
                        workers[i].restart();
                    }
                }
            }

            // downloadSuspended compares against this stamp, pausing downloads for one time unit
            // after a priority request.
            lastLoadResourceTime = Lepton.getTime();
        }
    }

    /**
     * Uses a plain string prefix, not a directory boundary, so "tex" also matches
     * "textures2/a.ktx". Matching entries end up at the front in reverse scan order. Unlike
     * livePriority, other entries keep their highPriority flags.
     */
    public void setHighPriorityDir(String dirName) {
        if (thisContentManager.manifestArray == null) {
            return;
        }
        Log.w(TAG, "***** Set High priority to dir " + dirName);
        synchronized (thisContentManager.manifestArray) {
            for (int i = 0; i < thisContentManager.manifestArray.size(); i++) {
                ContentManagerFile cmFile = thisContentManager.manifestArray
                        .elementAt(i);

                // The same exclusions as setHighPriority, except that entries already marked high
                // priority are moved again.
                if (cmFile.loaded || cmFile.loading || cmFile.isBlacklisted()
                        || cmFile.interrupted
                        || !cmFile.filename.startsWith(dirName)) {
                    continue;
                }
                ContentManagerQS.thisContentManager.manifestArray.remove(cmFile);
                ContentManagerQS.thisContentManager.manifestArray.add(0, cmFile);
                Log.w(TAG, "***** Set High priority: Move forward "
                        + cmFile.filename);
                cmFile.highPriority = true;
            }
            if (workers != null) {
                for (int i = 0; i < workers.length; i++) {
                    if (workers[i] != null) {
                        workers[i].restart();
                        Log.w(TAG, "***** Set High priority restart worker");
                    }
                }
            }
        }
    }

    /**
     * Refreshes accessibility and, with no access, shows CONNECT_MESSAGE only while nothing usable
     * is installed (INITIAL or DOWNLOADING_REQUIRED) or in INSTART_MODE. Both branches clear the
     * VR connectivity wait flag.
     */
    public void terminateIfNoConnectivity() {
        checkAccessibility(false);

        if (accessibility == Accessibility.NO_INTERNET_ACCESS) {
            if (currentState == State.INITIAL
                    || currentState == State.DOWNLOADING_REQUIRED
                    || Lepton.INSTART_MODE) {

                TerminalError.hideProgressDialog();
                TerminalError.show(CONNECT_MESSAGE);
            }
            LeptonRenderer.WAITING_FOR_CONNECTIVITY_VR = false;
        } else {
            LeptonRenderer.WAITING_FOR_CONNECTIVITY_VR = false;
        }
    }

    /**
     * Estimates the remaining download in megabytes, truncated to one decimal. Example: 3,500,000
     * bytes is 3.337 MB, times 10 is 33.37, truncated to 33, giving 3.3.
     */
    private float mbsToDownload() {
        float sum = 0.0f;
        for (int i = 0; i < manifestArray.size(); i++) {
            ContentManagerFile cmFile = manifestArray.elementAt(i);
            if (cmFile.loaded) {
                continue;
            }
            // Segments with status -1 (optional ones not being downloaded) are left out of the
            // estimate.
            if (cmFile.liveSegment != null) {
                if (LiveSegments.getSegmentStatus(cmFile.liveSegment) == -1) {
                    continue;
                }
            }
            // Without KEEP_GZIPPED, .bin files other than geometry_raw are not counted. With it,
            // .ktx counts at half its size and geometry_raw .bin at a quarter.
            if (!Lepton.KEEP_GZIPPED) {
                if (cmFile.filename.endsWith(".bin")) {
                    if (!cmFile.filename.contains("geometry_raw")) {
                        continue;
                    }
                }
            }
            if (Lepton.KEEP_GZIPPED) {
                float factor = 1.0f;
                if (cmFile.filename.endsWith(".ktx")) {
                    factor = 0.5f;
                } else if (cmFile.filename.endsWith(".bin")) {
                    if (!cmFile.filename.contains("geometry_raw")) {
                        continue;
                    } else {
                        factor = 0.25f;
                    }
                }
                sum += cmFile.fileLengthFromManifest * factor;
            } else {
                sum += cmFile.fileLengthFromManifest;
            }
        }
        // The int cast truncates rather than rounds, so 3.39 MB is reported as 3.3.
        float megabytes = ((int) (sum / 1024 / 1024 * 10)) / 10.0f;
        Log.d(TAG, "***** MBs to download estimate is " + megabytes + " MB");
        return megabytes;
    }

    /**
     * Two paths. Explicit updates (user, live restore, QA custom URL or CONTAINERVR) refetch the
     * manifest and update unconditionally. The normal start path restores local state, shows
     * existing content, and then checks the server for changes. Both end by stopping the service
     * and loading the index page if it has not been loaded yet.
     */
    @Override
    public void run() {
        double time = Lepton.getTime();
        // A launch from a custom link only opens that page. No manifest or download work happens
        // on this path.
        if (Lepton.hasBeenStartedByCustomURL) {
            Lepton.ui.load(Lepton.FILENAME_FROM_URL); // The page of the link
            return;
        }

        Log.e(TAG, "***** ContentManagerQS thread started for " + BASE_URL);

        // STOP_THREADS is tested between the long steps so stopThreads can join this thread soon
        // after asking.
        if (USER_INITIATED_UPDATE || UPDATE_INITIATED_BY_LIVERESTORE
                || Lepton.hasBeenStartedByCustomURL_QA || Lepton.CONTAINERVR) {

            // MD5 verification is switched on for non-cloud roots only when Lepton.QAMessage()
            // contains a "/".
            if (!BASE_URL.equals(BASE_CLOUD_URL)) {
                Lepton.ACTUAL_MD5 = Lepton.QAMessage().indexOf("/") != -1;
            }

            Log.e(TAG, "Lepton.ACTUAL_MD5=" + Lepton.ACTUAL_MD5);
            Log.w(TAG, "USER_INITIATED_UPDATE");
            if (UPDATE_INITIATED_BY_LIVERESTORE) {
                CELLULAR_ALLOWED = true;
            }

            if (STOP_THREADS) {
                return;
            }

            // Its return value is ignored here. It also calls selectManifestFile, so MANIFEST is
            // chosen before the fetch below.
            waitForSupportedCompressions();

            if (STOP_THREADS) {
                return;
            }

            loadRemoteManifest();

            if (STOP_THREADS) {
                return;
            }

            update();

            if (STOP_THREADS) {
                return;
            }

            // Cleared before stopSelf so startThread and initiateUpdate see no running thread from
            // here on.
            thisContentManagerThread = null;

            checkForErrors();

            Log.e(TAG, "***** ContentManagerQS thread ended");
            thisContentManager.stopSelf();
            Log.e(TAG, "***** ContentManagerQS Service stopped indexHtmlLoaded="
                    + indexHtmlLoaded);

            // Both triggers are one-shot and are cleared so the next run takes the normal path.
            UPDATE_INITIATED_BY_LIVERESTORE = false;
            USER_INITIATED_UPDATE = false;

            if (!indexHtmlLoaded) {
                loadIndexHtml(true);
            }
            return;
        }

        // done records whether a local manifest has been parsed, which decides whether the
        // connectivity prompt below is needed.
        boolean done = false;
        if (currentState == State.INITIAL) {
            // Gives up when compression support is not known within about 30 time units or when a
            // stop is requested, stopping the service without downloading.
            if (!waitForSupportedCompressions()) {
                thisContentManager.stopSelf();
                thisContentManagerThread = null;
                Log.d(TAG, "***** ContentManager service stopped");
                return;
            }

            done = determineInitialState();
        }
        // Covers later runs where currentState is no longer INITIAL but the local manifest still
        // has to be parsed.
        if (!done && fileExists(MANIFEST)) {
            loadLocalManifest();
            done = true;
        }
        Log.d(TAG, "Local manifest loaded " + requiredLoaded + "/"
                + requiredCount + " " + liveSegmentsLoaded + "/"
                + liveSegmentsCount + " currentState=" + currentState);

        // With no local manifest there is nothing to show offline, so the user is asked to
        // connect.
        if (!done) // No local manifest
        {
            terminateIfNoConnectivity();
        }

        // Fully installed content is shown at once. The two-second pause comes before the slower
        // server check.
        if (currentState == State.ALL_DOWNLOADED
                && !Lepton.hasBeenStartedByCustomURL
                && !UPDATE_INITIATED_BY_LIVERESTORE) {
            loadIndexHtml(true);
            waitms(2000);
        }

        // Without a remote root, content that has all required files is shown as is, and the
        // thread then polls every 100 ms until BASE_URL is set or a stop is requested.
        if (BASE_URL == null) {
            if (currentState == State.REQUIRED_DOWNLOADED) {
                Lepton.ui.load(Lepton.INDEX_HTML); // run without update
            }
            while (BASE_URL == null) // Wait until BASE_URL is set
            {
                waitms(100);
                if (STOP_THREADS) {
                    return;
                }
            }
        } else {
            // Remembers the current remote root so it can be read back later from
            // LEPTONQA_URL_FILE.
            try {
                write(LEPTONQA_URL_FILE, BASE_URL.getBytes());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Skipped for fully installed content outside INSTART_MODE, which can run offline.
        if (currentState != State.ALL_DOWNLOADED || Lepton.INSTART_MODE) {
            terminateIfNoConnectivity();
        }

        // isUpdateAvailable compares the server's Last-Modified header with the stored one. A
        // fully installed app with no explicit request only raises the updateAvailable event.
        // Otherwise the update runs at once, refetching the manifest first when the user asked for
        // it.
        if (isUpdateAvailable()) {

            Log.e(TAG, "****** isUpdateAvailable() currentState="
                    + currentState + " USER_INITIATED_UPDATE="
                    + USER_INITIATED_UPDATE);

            // QA builds and QA links always apply updates immediately instead of only announcing
            // them.
            if (Lepton.isLeptonQA() || Lepton.hasBeenStartedByCustomURL_QA) {
                USER_INITIATED_UPDATE = true;
            }

            if (currentState == State.ALL_DOWNLOADED
                    && !USER_INITIATED_UPDATE) {
                postUpdateAvailable();
            } else {
                if (USER_INITIATED_UPDATE) {
                    loadRemoteManifest();
                }
                update();

            }
            USER_INITIATED_UPDATE = false;
            Lepton.hasBeenStartedByCustomURL_QA = false;
        } else if (currentState != State.ALL_DOWNLOADED) {
            loadRemoteManifest();
            if (!isUpdateComplete()) {
                update();
            }
        }

        // The rest mirrors the explicit-update ending: report errors, release the thread
        // reference, stop the service, clear the one-shot flags and finally show the index page.
        checkForErrors();

        thisContentManagerThread = null;

        Log.e(TAG, "***** ContentManagerQS thread ended time="
                + (Lepton.getTime() - time));
        thisContentManager.stopSelf();

        // Cleared here because the normal path can also run after a live restore set it.
        UPDATE_INITIATED_BY_LIVERESTORE = false;

        LeptonRenderer.WAITING_FOR_UPDATE_VR = false;
        Log.e(TAG, "***** ContentManagerQS Service stopped" +
                " LeptonRenderer.WAITING_FOR_UPDATE_VR=" + LeptonRenderer.WAITING_FOR_UPDATE_VR);

        // Compress all uncompressed files when all downloads are complete
        RetroactiveCompression.compressAll();
        // Daydream use is enabled only after all downloads of this run have finished.
        if (Lepton.VR_ENABLED && Lepton.DAYDREAM_DEVICE) {
            Lepton.ALLOW_DAYDREAM_DEVICE = true;
        }

        // loadIndexHtml(true) does nothing if an earlier step already loaded the page during this
        // run.
        if (!indexHtmlLoaded) {
            loadIndexHtml(true);
        }
    }

    /**
     * Runs only outside QA, when everything is downloaded and no manager thread is active. The
     * optional throttle compares elapsed getTime units with minutes times 60 (for example 15 gives
     * 900). The HTTP check itself runs on a separate CheckForIncrementalUpdate thread.
     */
    public void checkForIncrementalUpdate() {
        Log.w(TAG, "checkForIncrementalUpdate " + thisContentManager.currentState);

        if (Lepton.isLeptonQA()) {
            return;
        }
        if (thisContentManager.currentState != State.ALL_DOWNLOADED) {
            return;
        }
        if (thisContentManagerThread != null) {
            return;
        }

        double currentTime = Lepton.getTime();
        if (Lepton.DONT_CHECK_FOR_INCREMENTAL_TOO_OFTEN) {
            if (currentTime - lastCheckForIncrementalUpdateTime < Lepton.CHECK_FOR_INCREMENTAL_UPDATE_EVERY_N_MINUTES * 60.0f) {
                return;
            }
        }
        lastCheckForIncrementalUpdateTime = currentTime;

        // Skips the thread entirely when there is no network at all.
        checkConnectivity();
        if (connectivity == Connectivity.NO_CONNECTIVITY) {
            return;
        }

        new CheckForIncrementalUpdate().start();
    }

    /**
     * Ignored while a manager thread runs. Otherwise the flag sends run() down the explicit-update
     * path.
     */
    public static void initiateUpdate() {
        if (thisContentManagerThread != null) {
            return;
        }

        USER_INITIATED_UPDATE = true;
        thisContentManager.startThread();
    }

    /**
     * Only notifies the UI. It neither downloads anything nor changes currentState.
     */
    private void postUpdateAvailable() {
        UI.fireEvent("updateAvailable");
    }

    /**
     * Builds ERROR_MAIL_TEXT for up to seven files that failed or whose MD5 did not match, then
     * shows a help dialog if any were found. It is active only in PRODUCTION builds and only after
     * a manifest exists.
     */
    private void checkForErrors() {
        if (manifestArray == null) {
            return;
        }

        if (!Lepton.PRODUCTION) {
            return;
        }

        Log.d(TAG, "Check for errors ACTUAL_MD5=" + Lepton.ACTUAL_MD5);

        // The report is rebuilt from scratch on every call, so text from earlier runs is
        // discarded.
        ERROR_MAIL_TEXT = "Android application " + Lepton.APP_NAME + "\n\n";
        int count = 0;
        for (int i = 0; i < manifestArray.size(); i++) {
            ContentManagerFile cmFile = manifestArray.elementAt(i);
            if (!(cmFile.error || cmFile.inconsistentMD5)) {
                continue;
            }

            if (count < 7) {
                if (count < 7) {
                    ERROR_MAIL_TEXT += "File Name: " + BASE_URL + "/"
                            + cmFile.filename + "\n";
                    ERROR_MAIL_TEXT += "HTTP Status Code: "
                            + cmFile.httpStatusCode + "\n";
                    if (cmFile.exception != null) {
                        ERROR_MAIL_TEXT += "Java Exception: " + cmFile.exception
                                + "\n";
                    }
                    if (cmFile.inconsistentMD5) {
                        ERROR_MAIL_TEXT += "Actual MD5 is inconsistent with MD5 in manifest\n\n";
                        Log.e(TAG, "Incorrect MD5 of " + cmFile.filename);
                    } else {
                        // A non-200 file has the server's error body saved under its own name, so
                        // up to 1000 bytes of that body are quoted in the report.
                        byte[] responseBytes = null;
                        if (cmFile.httpStatusCode != 200) {
                            responseBytes = loadFileBytes(cmFile.filename);
                        }
                        if (responseBytes == null) {
                            ERROR_MAIL_TEXT += "HTTP Response: " + "No Response"
                                    + "\n\n";
                        } else {
                            int len = 1000;
                            if (responseBytes.length < len) {
                                len = responseBytes.length;
                            }
                            String firstBytes = new String(responseBytes, 0, len);
                            ERROR_MAIL_TEXT += "HTTP Response:\n+"
                                    + firstBytes + "\n\n";
                        }
                    }
                }
                // Clears error so the next check does not report the same failure again.
                // inconsistentMD5 is left set.
                cmFile.error = false;
                count++;

            }
        }

        if (count > 0) {
            TerminalError
                    .showWithHelp("A serious error occurred connecting to the content servers.");
        }
    }

    /**
     * Persists the manifest, its name, the app version and the server's current Last-Modified
     * value, then switches the root directory. All files are written into the current APP_DIR
     * first, so the swap renames them along with the content.
     */
    private void writeSystemFiles() {
        Log.d(TAG, "***** Re-write system files");
        try {
            write(MANIFEST, manifestBytes);
            write(MANIFEST_NAME_FILE, MANIFEST.getBytes());
            write(LEPTON_VERSION_FILE, Version.VERSION.getBytes());
            // Makes a fresh header request. If no value comes back, the exception handler ends the
            // method and the directory step below is not done.
            write(LAST_MODIFIED_FILE, getLastModified(MANIFEST).getBytes());

            // A live restore keeps the current root. Other updates rename it to the next RootN,
            // and in CONTAINERVR mode the container is told the download is complete.
            if (!Lepton.CONTAINERVR) {
                if (UPDATE_INITIATED_BY_LIVERESTORE) {
                    ContentManagerQS.setCurrentDir();
                } else {
                    ContentManagerQS.swapCurrentDir();
                }
            } else if (Lepton.containerVR != null) {
                Lepton.containerVR.downloadComplete();
            }

        } catch (Exception e) {
            Log.e(TAG, "Exception on saving manifest: " + e.getMessage());
        }
    }


    /**
     * With the argument true, only the first call after startContentManagerQS reset the flag loads
     * the page. With false the page is always reloaded. CONTAINERVR mode never loads it.
     */
    public static void loadIndexHtml(boolean testIndexHtmlLoaded) {
        if (Lepton.CONTAINERVR) {
            return;
        }
        if (testIndexHtmlLoaded && indexHtmlLoaded) {
            return;
        }

        indexHtmlLoaded = true;
        Lepton.ui.load(Lepton.INDEX_HTML);
    }

    /**
     * Downloads required files, writes the system files, loads the index page, then downloads live
     * segments. When INSTART_ENABLED and anything is missing, it first switches to INSTART_MODE,
     * where the page is shown immediately and files stream in behind a progress bar.
     */
    private void update() {
        Log.d(TAG, "***** Update started INSTART_ENABLED="
                + Lepton.INSTART_ENABLED);

        // Retroactive compression is stopped so it does not run during the downloads.
        if (Lepton.INSTART_ENABLED) {
            RetroactiveCompression.stop();
        }

        if (manifestBytes == null) {
            loadRemoteManifest();
        }

        // Entering INSTART_MODE: stale files are erased first, byte totals are computed for the
        // progress bar, and filesExist is rebuilt so fileExists reports manifest files before they
        // reach the disk.
        if (Lepton.INSTART_ENABLED
                && (requiredLoaded < requiredCount || liveSegmentsLoaded < liveSegmentsCount)) {
            Log.d(TAG, "INSTART_MODE load " + Lepton.INDEX_HTML);
            Lepton.INSTART_MODE = true;
            eraseUnusedAndModified(); // Erase outdated and modified files
            loadIndexHtml(false);
            Log.d(TAG, "INSTART_MODE load " + Lepton.INDEX_HTML + " done");
            getInstartBytes();
            loadManifestForLeptonViewer(); // Compose the set of files known
            // from the manifest
            waitms(1000);
            InstartProgressbar.show(); // Shows the progress bar
            waitms(100);
        }

        // Outside INSTART_MODE a modal progress dialog covers the required phase. System files are
        // written only if the phase was not stopped, so a partial download never records the new
        // manifest as installed.
        if (requiredLoaded < requiredCount) {
            setDownloadMessage();
            if (!Lepton.INSTART_MODE) {
                TerminalError.showProgressDialog();
            }
            updateRequired();

            if (!STOP_THREADS) {
                writeSystemFiles();
            }
            if (!Lepton.INSTART_MODE) {
                TerminalError.hideProgressDialog();
            }
            if (!STOP_THREADS) {
                if (!Lepton.INSTART_MODE) {
                    eraseUnusedAndModified(); // Erase outdated and modified
                    // files
                }
            }

        } else {
            // Even with nothing required missing, the manifest and Last-Modified value are saved
            // and the root directory is switched.
            writeSystemFiles();
        }

        Log.w(TAG, "UPDATE_INITIATED_BY_LIVERESTORE="
                + UPDATE_INITIATED_BY_LIVERESTORE
                + " ContentManagerQS.requiredLoadedBytes="
                + ContentManagerQS.requiredLoadedBytes + " requiredCount="
                + requiredCount);

        // The index page is loaded here unless INSTART_MODE already showed it or a live restore is
        // running.
        if (!Lepton.INSTART_MODE && !UPDATE_INITIATED_BY_LIVERESTORE) {
            loadIndexHtml(false);
        }

        // The live-segment pass runs unless a stop was requested, or VR is enabled and either VR
        // is active or the device is an Oculus device.
        if (!STOP_THREADS
                && (!Lepton.VR_ENABLED || (!VR.ACTIVE && !Lepton.OCULUS_DEVICE))) {
            updateLiveSegments();

            if (UPDATE_INITIATED_BY_LIVERESTORE) {
                liveCheck();
                UPDATE_INITIATED_BY_LIVERESTORE = false;
            }
        } else {
            Log.w(TAG, "***** Update of live segments skipped!");
        }

        // Cellular permission lasts for one update only. Resetting askedAboutCellular lets the
        // next update decide again.
        CELLULAR_ALLOWED = false;
        askedAboutCellular = false;

        // Leaving INSTART_MODE: hide the bar, then terminate when running in the background or
        // show the ready notice, unload any 3D model, clear the viewer cache and rebuild the web
        // view before reloading the page.
        if (Lepton.INSTART_MODE) {
            if (!Lepton.CONTAINERVR) {
                Lepton.INSTART_MODE = false;
                InstartProgressbar.hide();
                if (!STOP_THREADS) {
                    if (Lepton.RUNNING_IN_BACKGROUND) {
                        Lepton.activity.terminate();
                    } else {
                        TerminalError.showWarningAndWait("Ready",
                                "Now Ready for Offline Use", "OK");
                    }
                }

                if (Lepton.MODEL != null) {
                    LeptonRenderer.unload3DModel();
                }
                if (viewerCache != null) {
                    viewerCache.clear();
                }

                Lepton.RECREATE_WEBVIEW = true;

                loadIndexHtml(false);
            }
        }

        Log.d(TAG, "***** Update ended");
    }

    /**
     * Runs the required phase: four workers restricted to entries outside live segments, then a
     * blocking wait. The state becomes ALL_DOWNLOADED even if live segments remain, and
     * updateLiveSegments changes it again.
     */
    private void updateRequired() {
        currentState = State.DOWNLOADING_REQUIRED;
        // The workers start inside their constructors, so the group's activeCount is already
        // non-zero when the wait begins.
        startWorkers(true);
        waitms(1 * 1000);
        waitForWorkersToComplete();

        Log.d(TAG, "updateRequired ended");

        LeptonRenderer.WAITING_FOR_UPDATE_VR = false;
        // Set after the wait whether or not the phase was stopped early.
        thisContentManager.currentState = State.ALL_DOWNLOADED;

        // VR client builds open the Bluetooth connection menu when Bluetooth is enabled, and
        // otherwise create a VR_Client.
        if (Lepton.VR_CLIENT) {
            if (Lepton.BLUETOOTH_ENABLED) {
                Bluetooth.connectionMenu();
            } else {
                new VR_Client();
            }
        }

    }

    /**
     * Same pattern as updateRequired, but the workers also take live-segment entries and obey
     * LIVE_SEGMENTS_STOPPED.
     */
    private void updateLiveSegments() {

        currentState = State.DOWNLOADING_LIVESEGMENTS;
        startWorkers(false);
        waitms(1 * 1000);
        waitForWorkersToComplete();
        currentState = State.ALL_DOWNLOADED;

        // Reports back to the page only when liveCheck requested it.
        if (LIVE_CHECK) {
            Log.w(TAG, "lepton.fireEvent(\"hasLiveUpdates(false)\");");
            UI.execute("lepton.fireEvent(\"hasLiveUpdates(false)\");");
        }
        Log.d(TAG, "updateLiveSegments ended");
    }

    /**
     * Replaces every slot. Earlier worker objects are no longer referenced here, though
     * stopThreads can only join the current ones.
     */
    private void startWorkers(boolean required) {
        for (int i = 0; i < WORKERS_COUNT; i++) {
            workers[i] = new DownloadWorker(threadGroup, required);
        }
    }

    /**
     * Polls every two seconds, logging on every fifth poll (about every 10 seconds), until the
     * worker group is empty. During the required phase or in INSTART_MODE it re-checks
     * connectivity on each poll. When a worker reports a lost connection, it holds here until
     * access returns and then releases the waiting threads.
     */
    private void waitForWorkersToComplete() {
        int i = 0;
        for (;;) {
            waitms(2000);
            // i++ % 5 is zero on polls 0, 5, 10 and so on.
            if (i++ % 5 == 0) {
                Log.w(TAG, "Waiting for " + threadGroup.activeCount()
                        + " workers to complete CONNECTION_LOST=" + CONNECTION_LOST);
            }

            if (currentState == State.DOWNLOADING_REQUIRED
                    || Lepton.INSTART_MODE) {
                terminateIfNoConnectivity();
            }

            // Any positive count means at least one downloader is blocked in
            // waitForConnectionRestored.
            if (CONNECTION_LOST > 0) {
                Log.e(TAG, "*********************************************");
                Log.e(TAG, "******** LOST CONNECTION DETECTED ***********");
                Log.e(TAG, "*********************************************");
                String message = "Please connect to Internet to complete the installation";
                for (;;) {
                    if (STOP_THREADS) {
                        return;
                    }
                    waitms(1000);
                    checkAccessibility(true);

                    // Setting message to null afterwards shows the dialog at most once per outage.
                    // It is suppressed while a 3D model is shown or the app runs in the
                    // background.
                    if (message != null) {
                        if (accessibility == Accessibility.NO_INTERNET_ACCESS
                                && connectivity == Connectivity.NO_CONNECTIVITY) {
                            if (Lepton.MODEL == null
                                    && !Lepton.RUNNING_IN_BACKGROUND) {
                                // Show message only if no 3D model is displayed
                                showInternetLostMessage(message);
                                message = null;
                            }
                        }
                    }

                    // Leaves the inner loop when there is access and the link is either not
                    // cellular or cellular is allowed. A cellular-only connection therefore keeps
                    // workers blocked unless CELLULAR_ALLOWED.
                    if (accessibility != Accessibility.NO_INTERNET_ACCESS
                            && (connectivity != Connectivity.CELLULAR_CONNECTIVITY || CELLULAR_ALLOWED)) {
                        break;
                    }

                }
                // Hands out one release per blocked thread. See the handshake on the
                // CONNECTION_LOST field.
                CONNECTION_RESTORED = CONNECTION_LOST; // Release all waiters
                CONNECTION_LOST = 0;
            }

            // Workers leave the group when their run() returns, whether the queue is finished or a
            // stop was requested.
            if (threadGroup.activeCount() <= 0) {
                break;
            }
        }
        Log.d(TAG, "waitForWorkersToComplete ended");
    }

    /**
     * Blocks the calling thread until the dialog is answered. A true result terminates the
     * activity and stops the service.
     */
    private void showInternetLostMessage(String message) {
        Log.e(TAG, "******** showInternetLostMessage() ***********");
        boolean result = TerminalError.showDialogAndWait("Lost Internet Access", message,
                "Download Later", "Exit");
        if (result) {
            Lepton.activity.terminate();
            stopSelf();
        }
    }

    /**
     * Interrupts are swallowed, so the polling loops end only through flags such as STOP_THREADS,
     * never through Thread.interrupt.
     */
    public static void waitms(long milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Returns true once texture compression support is known, after selecting the manifest. It
     * returns false on a stop request or after about 30 time units of polling every 500 ms,
     * logging on every 20th poll (about every 10 seconds).
     */
    private boolean waitForSupportedCompressions() {

        // CONTAINERVR mode assumes ASTC and ETC support and selects at once without waiting.
        if (Lepton.CONTAINERVR) {
            Lepton.USE_COMPRESSED_TEXTURES = true;
            Lepton.USE_ASTC_COMPRESSION = true;
            Lepton.SUPPORTED_COMPRESSION_DETERMINED = true;
            if (Lepton.CONTAINERVR) {
                Lepton.ASTC_SUPPORTED = true;
                Lepton.ETC_SUPPORTED = true;
            }
            selectManifestFile();
            return true;
        }

        int i = 0;
        double start = Lepton.getTime();
        for (;;) {
            if (Lepton.SUPPORTED_COMPRESSION_DETERMINED) {
                break;
            }
            if (i++ % 20 == 0) {
                Log.w(TAG, "waitForSupportedCompressions");
            }

            if (STOP_THREADS) {
                return false;
            }
            waitms(500);

            if ((Lepton.getTime() - start) > 30.0) { // Wait up to 30 seconds
                return false;
            }

        }
        Log.d(TAG, "waitForSupportedCompressions ended");
        selectManifestFile();
        return true;

    }

    /**
     * Classifies the active network into three values. No network or a disconnected network gives
     * NO_CONNECTIVITY. Wi-Fi and WiMAX give WI_FI_CONNECTIVITY unless SIMULATE_3G is set. Every
     * other type gives CELLULAR_CONNECTIVITY. The system services are fetched once and reused.
     */
    public void checkConnectivity() {
        if (Lepton.context == null) {
            connectivity = Connectivity.NO_CONNECTIVITY;
            return;
        }
        // Uses Lepton.context, not the context set by setContext.
        if (connectivityManager == null) {
            wifiManager = (WifiManager) Lepton.context
                    .getSystemService(Context.WIFI_SERVICE);
            connectivityManager = (ConnectivityManager) Lepton.context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork == null) {
            connectivity = Connectivity.NO_CONNECTIVITY;
        } else if (!activeNetwork.isConnected()) {
            connectivity = Connectivity.NO_CONNECTIVITY;
        } else {
            int connectivityType = activeNetwork.getType();
            if (connectivityType == ConnectivityManager.TYPE_WIFI
                    || connectivityType == ConnectivityManager.TYPE_WIMAX) {
                connectivity = Connectivity.WI_FI_CONNECTIVITY;
                if (Lepton.SIMULATE_3G) {
                    connectivity = Connectivity.CELLULAR_CONNECTIVITY;
                }
            } else {
                connectivity = Connectivity.CELLULAR_CONNECTIVITY;
            }
        }
    }

    /**
     * Access mirrors connectivity only. Cellular counts as access whatever CELLULAR_ALLOWED says,
     * and loadURL and waitForWorkersToComplete enforce that permission instead.
     */
    public void checkAccessibility(boolean checkCellularAllowed) {
        checkConnectivity();
        Log.e(TAG, "checkAccessibility called connectivity=" + connectivity
                + " CELLULAR_ALLOWED=" + CELLULAR_ALLOWED
                + " askAboutCellular=" + checkCellularAllowed);

        if (connectivity == Connectivity.NO_CONNECTIVITY) {
            accessibility = Accessibility.NO_INTERNET_ACCESS;
        } else {
            accessibility = Accessibility.HAS_INTERNET_ACCESS;
        }
    }

    /**
     * Returns whether a local manifest existed, in which case it was also parsed. The state
     * becomes ALL_DOWNLOADED when everything is loaded, REQUIRED_DOWNLOADED when only live
     * segments are missing, and INITIAL otherwise.
     */
    private boolean determineInitialState() {
        boolean found = fileExists(MANIFEST);

        currentState = State.INITIAL;

        if (found) {
            loadLocalManifest();
            if (isUpdateComplete()) {
                currentState = State.ALL_DOWNLOADED;
            } else if (requiredCount == requiredLoaded) {
                currentState = State.REQUIRED_DOWNLOADED;
            } else {
                currentState = State.INITIAL;
            }
            return true;
        } else {

            return false;
        }

    }

    /**
     * Recounts every progress counter from the manifest. Required entries are those outside live
     * segments, and they count even when blacklisted. Live entries count only when not
     * blacklisted. Example: 8 of 10 required loaded and 4 of 4 countable live loaded gives false.
     */
    private boolean isUpdateComplete() {
        liveSegmentsLoaded = 0;
        liveSegmentsCount = 0;
        requiredLoaded = 0;
        requiredCount = 0;
        requiredLoadedBytes = 0;
        requiredCountBytes = 0;

        boolean complete = false;

        if (manifestArray == null) {
            return false;
        }

        for (int i = 0; i < manifestArray.size(); i++) {
            ContentManagerFile cmFile = manifestArray.elementAt(i);

            // A null liveSegment marks a required file, so requiredCountBytes covers exactly what
            // getTotalPercent divides by.
            if (cmFile.liveSegment == null) {
                requiredCount++;
                requiredCountBytes += cmFile.fileLengthFromManifest;
                if (cmFile.loaded) {
                    requiredLoaded++;

                    requiredLoadedBytes += cmFile.fileLengthFromManifest;
                }
            } else {

                if (!cmFile.isBlacklisted()) {
                    liveSegmentsCount++;
                    if (cmFile.loaded) {
                        liveSegmentsLoaded++;
                    }
                }
            }

        }
        Log.w(TAG, "isUpdateComplete required=" + requiredLoaded + "/"
                + requiredCount + " bytes=" + requiredLoadedBytes + "/"
                + requiredCountBytes + " live=" + liveSegmentsLoaded + "/"
                + liveSegmentsCount);

        // Both groups must be complete. An empty manifest (0 of 0 each) therefore counts as
        // complete.
        complete = (requiredCount == requiredLoaded) && (liveSegmentsCount == liveSegmentsLoaded);

        // Refreshes the container's progress display when the content becomes complete.
        if (complete && Lepton.containerVR != null) {
            Lepton.containerVR.showProgress(); // Update menu
        }

        return complete;
    }

    /**
     * Totals for the INSTART_MODE progress bar, covering required and live entries but excluding
     * blacklisted ones. write() adds to instartLoadedBytes as data arrives.
     */
    private void getInstartBytes() {
        instartLoadedBytes = 0;
        instartTotalBytes = 0;
        instartPercent = 0;

        if (manifestArray == null) {
            return;
        }

        for (int i = 0; i < manifestArray.size(); i++) {
            ContentManagerFile cmFile = manifestArray.elementAt(i);
            if (cmFile.isBlacklisted()) {
                continue;
            }
            instartTotalBytes += cmFile.fileLengthFromManifest;
            if (cmFile.loaded) {
                instartLoadedBytes += cmFile.fileLengthFromManifest;
            }
        }
        Log.w(TAG, "getInstartBytes " + instartLoadedBytes + "/"
                + instartTotalBytes + " bytes");
    }

    /**
     * Decides by comparing the server's Last-Modified header for MANIFEST with the value saved in
     * LAST_MODIFIED_FILE. No access or running in the background gives false, and simulated
     * changes give true. A missing local manifest or a missing saved value also gives true.
     */
    public boolean isUpdateAvailable() {
        Log.e(TAG, "isUpdateAvailable() called");

        checkAccessibility(false);

        if (accessibility == Accessibility.NO_INTERNET_ACCESS) {
            Log.e(TAG, "***** No Internet access");
            return false;
        }

        if (Lepton.SIMULATE_CONTENT_CHANGES) {
            return true;
        }

        if (Lepton.RUNNING_IN_BACKGROUND) {
            return false;
        }

        double start = Lepton.getTime();

        // Each getLastModified call issues a full GET but reads only the headers. The timing is
        // logged to show that round trip.
        String lastModifiedFromManifest = getLastModified(MANIFEST);

        Log.e(TAG, "Manifest " + MANIFEST + " Last-Modified:"
                + lastModifiedFromManifest + " time=" + (Lepton.getTime() - start));
        if (lastModifiedFromManifest == null) {
            return false;
        }
        if (currentState == State.ALL_DOWNLOADED
                && accessibility == Accessibility.NO_INTERNET_ACCESS) {
            return false;
        }

        if (!fileExists(MANIFEST)) {
            Log.e(TAG, "No local manifest: " + MANIFEST);
            return true;
        }
        byte[] storedLastModified = loadFileBytes(LAST_MODIFIED_FILE); // Saved Last-Modified
        // value from HTTP header
        Log.e(TAG, "LAST_MODIFIED_FILE:"
                + (storedLastModified == null ? "no file" : new String(storedLastModified)));

        if (storedLastModified == null) {
            return true;
        }

        // The header is fetched again and this second value is what gets compared.
        lastModifiedFromManifest = getLastModified(MANIFEST);
        if (lastModifiedFromManifest == null
                && accessibility == Accessibility.HAS_INTERNET_ACCESS) {
            TerminalError.show("Can not download manifest file");
            stopSelf();
            return false;
        } else if (lastModifiedFromManifest == null
                && accessibility == Accessibility.NO_INTERNET_ACCESS) {
            return false;
        }
        // Compares raw bytes, so any textual difference in the header value, even formatting,
        // counts as an update.
        return !eq(lastModifiedFromManifest.getBytes(), storedLastModified);
    }

    /**
     * Parses the manifest file saved in APP_DIR. The true flag only affects the content-change
     * simulation in loadManifest.
     */
    public void loadLocalManifest() {
        Log.w(TAG, "Load local manifest " + MANIFEST);
        manifestBytes = loadFileBytes(MANIFEST);
        Log.w(TAG, "Load local manifest " + MANIFEST + " manifestBytes="
                + manifestBytes);

        loadManifest(true);
    }

    /**
     * Cellular use is allowed just for the manifest. If the compressed-texture manifest fails,
     * MANIFEST is switched to the primary one for good and fetched again. If both fail, the
     * previously parsed entries are kept.
     */
    public void loadRemoteManifest() {
        Log.w(TAG, "Load remote manifest");

        boolean cellularAllowedSave = CELLULAR_ALLOWED;
        CELLULAR_ALLOWED = true; // Allow cellular to load the manifest

        manifestBytes = loadManifestBytes();
        // A compressed variant may be missing on the server while the primary manifest exists.
        if (manifestBytes == null && Lepton.USE_COMPRESSED_TEXTURES) {
            // Try to load the primary manifest
            MANIFEST = MANIFEST_PRIMARY;
            manifestBytes = loadManifestBytes();
        }

        if (manifestBytes == null) {
            Log.e(TAG, "Can't load manifest.txt");
            CELLULAR_ALLOWED = cellularAllowedSave;
            return;
        }

        CELLULAR_ALLOWED = cellularAllowedSave;

        loadManifest(false);
    }

    /**
     * Rebuilds the queue, the lookup table, the live-segment table and the counters from
     * manifestBytes. Line kinds: an optional "secure" line; "live TOKEN" or "optional TOKEN"
     * segment headers; "name md5" entries; and size lines ending in "." that give the byte length
     * of the entry just before them. Any other line breaks the link between an entry and a
     * following size line.
     */
    public void loadManifest(boolean loadingLocalManifest) {
        // Holding the LiveSegments class lock keeps the segment table consistent while it is
        // cleared and refilled.
        synchronized (LiveSegments.class) {
            Log.d(TAG, "loadManifest() started");

            long tm0 = Lepton.getTimeMicros();
            liveSegmentsLoaded = 0; // Number of loaded live liveSegments
            liveSegmentsCount = 0; // Total number of live liveSegments
            requiredLoaded = 0; // Number of loaded required files
            requiredCount = 0; // Total number of required files
            manifestArray = new Vector<ContentManagerFile>();
            manifestHashtable = new Hashtable<String, ContentManagerFile>();
            geometryBins = new HashSet<String>();
            String previousLiveSegmentToken = null; // Token of current live
            // segment
            ContentManagerFile previousCMFile = null;

            boolean secureManifest = false;

            if (Lepton.SIMULATE_CONTENT_CHANGES) {
                Lepton.SIMULATE_ERROR_ON_DOWNLOAD = new Vector<String>();
            }

            LiveSegments.clearFileTable();

            HashSet<String> liveSegments = new HashSet<String>();
            int i1 = 0; // Start of the current line
            int i2 = 0;
            Log.d(TAG, "manifestBytes.length=" + manifestBytes.length);
            // Only text ending in '\n' is processed, so a last line without a trailing newline is
            // ignored.
            for (int i = 0; i < manifestBytes.length; i++) {
                // Backslashes are normalised in the buffer itself, so the saved manifest and later
                // lines use forward slashes.
                if (manifestBytes[i] == '\\') {
                    manifestBytes[i] = '/';
                    continue;
                }
                if (manifestBytes[i] != '\n') {
                    continue;
                }

                i2 = i;
                String str = new String(manifestBytes, i1, i2 - i1);
                i1 = i2 + 1;

                // Secure marking applies only to the cloud root outside QA. It affects optional
                // segments declared after this line.
                if (isSecure(str)) {
                    secureManifest = true;
                    continue;
                }

                // The segment token is the text after the last space of the header line.
                int lastSpace = str.lastIndexOf(" ");
                if (lastSpace != -1 && isLive(str)) {
                    // Live segment starts
                    if (Lepton.IGNORE_LIVE_SEGMENTS) {
                        Log.e(TAG,
                                "Live segment " + str
                                        + " ignored upon app's request");
                        continue;
                    }

                    // Before a new segment begins, the previous one gets a status update unless it
                    // is skipped (-1). The last segment gets its final update after the loop.
                    if (previousLiveSegmentToken != null) {
                        float status = LiveSegments
                                .getSegmentStatus(previousLiveSegmentToken);
                        if (status != -1) {
                            LiveSegments.updateSegmentStatus(
                                    previousLiveSegmentToken, false, false);
                        }
                    }

                    previousLiveSegmentToken = str.substring(lastSpace + 1);

                    liveSegments.add(previousLiveSegmentToken);

                    // A segment already known keeps its status, so a reparse does not reset
                    // download progress.
                    if (LiveSegments.isSegmentDefined(previousLiveSegmentToken)) {
                        continue;
                    }

                    // Optional segments get status -1, which means they are not downloaded.
                    // Required segments get 0, or 1 in viewer and INSTART_MODE.
                    if (isOptional(str)) {
                        Log.d(TAG, "Segment is optional "
                                + previousLiveSegmentToken);
                        LiveSegments.setSegmentStatus(previousLiveSegmentToken, -1,
                                false, false); // Do not download
                                                   // optional
                                                   // segments
                        if (secureManifest) {
                            Log.d(TAG, "Secure segment in manifest: "
                                    + previousLiveSegmentToken);
                            LiveSegments.setSegmentSecure(previousLiveSegmentToken,
                                    true);
                        }
                    } else {
                        if (!(Lepton.LEPTON_VIEWER || Lepton.INSTART_MODE)) {
                            LiveSegments.setSegmentStatus(previousLiveSegmentToken,
                                    0, false, false);
                        } else {
                            LiveSegments.setSegmentStatus(previousLiveSegmentToken,
                                    1, false, false);
                        }
                    }

                    continue;
                }
                // A size line belongs only to the entry just before it. Parsing "12345." as a
                // float gives 12345, and the int cast truncates it.
                if (str.endsWith(".") && previousCMFile != null) { // Size line
                    float fileLength = Float.parseFloat(str);
                    previousCMFile.fileLengthFromManifest = (int) fileLength;
                    if (previousCMFile.loaded) {
                        previousCMFile.fileLength = previousCMFile.fileLengthFromManifest;
                    }
                    continue;
                }
                // endsWithMD5 rejects headers and free text, and clearing previousCMFile makes a
                // stray size line after them do nothing.
                if (!endsWithMD5(str)) {
                    previousCMFile = null;
                    continue;
                }

                // Splits at the last space, so filenames may contain spaces while the MD5 cannot.
                String filename = str.substring(0, lastSpace);
                String md5 = str.substring(lastSpace + 1);

                ContentManagerFile cmFile = new ContentManagerFile(filename,
                        md5, previousLiveSegmentToken);

                // Test-only simulation: for remote parses it randomly deletes about one in five
                // marker files in live segments and may queue those files for a simulated download
                // error.
                if (Lepton.SIMULATE_CONTENT_CHANGES) {
                    if (!loadingLocalManifest && previousLiveSegmentToken != null) {
                        float dice = new Random().nextFloat();
                        if (dice > 0.8f) {
                            Log.w(TAG,
                                    "***** SIMULATE_CONTENT_CHANGES: Delete file "
                                            + md5name(filename, md5));
                            new File(APP_DIR, md5name(filename, md5)).delete();
                            if (Lepton.SIMULATE_ERRONEOUS_FILES && dice > 0.8) {
                                Lepton.SIMULATE_ERROR_ON_DOWNLOAD
                                        .add(filename);
                                Log.w(TAG,
                                        "***** Simulate error on download for "
                                                + filename);
                            }
                        }
                    }
                }

                // A file counts as loaded when its empty "md5*name" marker exists. In viewer or
                // INSTART_MODE outside CONTAINERVR, fileExists returns true for any name
                // containing "*", so every entry parsed in that mode is marked loaded.
                cmFile.loaded = fileExists(md5name(filename, md5));

                // Entries whose names start with "delete" are dropped from the queue.
                boolean delete = filename.startsWith("delete");

                // Within one directory the first geometry .bin wins. A geometry_raw.bin arriving
                // after a geometry.bin removes the earlier one from the queue, the table and its
                // segment. A later geometry.bin, or any other .bin in a directory already
                // recorded, is dropped.
                if (filename.endsWith(".bin")) {
                    if (filename.endsWith("geometry_raw.bin")) {
                        // A second geometry_raw.bin in the same directory is kept, but still
                        // removes any geometry.bin listed there.
                        if (!geometryBins.contains(path(filename))) {
                            geometryBins.add(path(filename));
                        } else { // Delete "geometry.bin"
                            for (int j = 0; j < manifestArray.size(); j++) {
                                ContentManagerFile cmFile1 = manifestArray
                                        .elementAt(j);
                                if (!cmFile1.filename.endsWith("geometry.bin")) {
                                    continue;
                                }
                                if (path(cmFile1.filename)
                                        .equals(path(filename))) {
                                    manifestArray.remove(j);
                                    manifestHashtable.remove(cmFile1.filename);
                                    if (previousLiveSegmentToken != null) {
                                        LiveSegments.removeFile(
                                                previousLiveSegmentToken,
                                                cmFile1.filename);
                                    }
                                    break;
                                }
                            }
                        }
                    } else if (filename.endsWith("geometry.bin")) {
                        if (!geometryBins.contains(path(filename))) {
                            geometryBins.add(path(filename));
                        } else {
                            delete = true;
                        }

                    } else if (!filename.endsWith("geometry_raw.bin")
                            && geometryBins.contains(path(filename))) {

                        delete = true;
                    }

                }
                // For a dropped entry, previousCMFile becomes null so its size line is ignored.
                if (delete) {
                    cmFile = null;
                } else {
                    if (previousLiveSegmentToken != null) {
                        LiveSegments.addFile(previousLiveSegmentToken, cmFile);
                    }

                    manifestArray.add(cmFile);

                    manifestHashtable.put(cmFile.filename, cmFile);
                }
                // Lets a following size line attach its length to this entry.
                previousCMFile = cmFile;
            }

            // The last segment's status update uses true as its third argument, where segment
            // changes inside the loop pass false.
            if (!Lepton.IGNORE_LIVE_SEGMENTS) {
                if (previousLiveSegmentToken != null) {
                    float status = LiveSegments
                            .getSegmentStatus(previousLiveSegmentToken);
                    if (status != -1) {
                        LiveSegments.updateSegmentStatus(
                                previousLiveSegmentToken, false, true);
                    }
                }
            }
            // Removes segments from the table that this manifest no longer mentions.
            LiveSegments.cleanUp(liveSegments);

            // Recomputes every counter for the new queue.
            isUpdateComplete();

            Log.d(TAG,
                    "loadManifest() ended time=" + (Lepton.getTimeMicros() - tm0));
        }
    }

    /**
     * Returns the directory part of a name without a trailing separator, or "" for a top-level
     * name. Example: "a/b/c.bin" gives "a/b".
     */
    private String path(String fileName) {
        int i = fileName.lastIndexOf(File.separator);
        if (i == -1) {
            return "";
        }
        return fileName.substring(0, i);
    }

    public void printManifestArray() {
        for (int i = 0; i < manifestArray.size(); i++) {
            ContentManagerFile cmFile = manifestArray.elementAt(i);
            Log.d(TAG, cmFile.filename + " " + cmFile.liveSegment + " ld="
                    + cmFile.loaded);
        }
    }

    /**
     * Returns the manifest byte length of a file, or 0 when unknown. A name starting with "http"
     * is cut past BASE_URL and its separator, and leading "../" parts are stripped. Example:
     * "../../tex/a.ktx" is looked up as "tex/a.ktx". Callers treat 0 as unknown length.
     */
    public int fileLengthFromManifest(String filename) {
        if (manifestHashtable == null) {
            return 0;
        }

        if (filename.startsWith("http")) {
            filename = filename.substring(BASE_URL.length() + 1); // Strip BASE_URL
        }

        while (filename.startsWith("../")) {
            filename = filename.substring(3);
        }

        ContentManagerFile cmFile = manifestHashtable.get(filename);
        if (cmFile != null) {
            return cmFile.fileLengthFromManifest;

        } else {
            Log.e(TAG, "fileLengthFrom Manifest " + filename + " is 0");
            return 0;
        }
    }

    /**
     * Convenience forms. Without an explicit count, five attempts are made. With no target
     * filename, the body is returned in memory.
     */
    public byte[] loadURL(String filename) {
        return loadURL(filename, null, null, 5, null, false);
    }

    public byte[] loadURL(String filename, int retryCount) {
        return loadURL(filename, null, null, retryCount, null, false);
    }

    public byte[] loadURL(String url, String filename, String md5,
            int retryCount) {
        return loadURL(url, filename, md5, retryCount, null, false);
    }

    /**
     * Downloads one resource. With filename null the body is returned in memory. Otherwise it is
     * streamed to that file and an empty "md5*filename" marker is written on success. An md5
     * starting with "$$$" marks a download-API request: the URL is used as given, gzip is not
     * decoded, progress events are fired, and the older "$$$" marker is replaced.
     */
    public byte[] loadURL(String url, String filename, String md5,
            int retryCount, ContentManagerFile cmFile, boolean downloadSegment) {
        // MD5 prefixed with "$$$" marks a file requested through the download API
        boolean ignoreMD5 = md5 != null && md5.startsWith("$$$");

        // Files in secure segments are requested through an authentication gateway URL carrying
        // the encoded token, portal and original URL.
        String rawResourceURL = url;
        boolean secureFile = false;
        if (cmFile != null) {
            if (LiveSegments.isSegmentSecure(cmFile.liveSegment)) {
                try {
                    rawResourceURL = "https://auth-gateway.example/secure?token="
                            + URLEncoder.encode(UI.AUTH_TOKEN, "UTF-8")
                            + "&portal="
                            + URLEncoder.encode(UI.AUTH_PORTAL, "UTF-8")
                            + "&url="
                            + URLEncoder.encode(url, "UTF-8");
                    secureFile = true;
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                    e.printStackTrace(System.err);
                }
                Log.d(TAG, "***** Request secure file with URL=" + url);
            }
        }

        String resourceURL = null;
        byte[] responseBytes = null;
        byte[] dstBytes = null;
        boolean dstBytesPresized = false;
        boolean loaded = false;
        // In-memory downloads get an exact buffer when the manifest knows the length. Otherwise a
        // 4 MiB buffer is used and grown later.
        if (filename == null) {
            int fileLength = fileLengthFromManifest(rawResourceURL);
            if (fileLength != 0) {
                dstBytes = new byte[fileLength];

                dstBytesPresized = true;
            } else {
                dstBytes = new byte[4 * 1024 * 1024];
            }
        }

        // Spaces are the only characters encoded here.
        try {
            resourceURL = rawResourceURL.replaceAll(" ", "%20");
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }

        // Manifest resources are resolved against BASE_URL unless they start with "/" (that slash
        // is dropped) or were already wrapped for secure access. Paths with ".." are collapsed by
        // sanitize.
        if (!ignoreMD5) {
            if (resourceURL == null) {
                return null;
            }

            if (resourceURL.startsWith("/")) {
                rawResourceURL = resourceURL.substring(1);
            } else if (!secureFile && (BASE_URL != null)) {
                rawResourceURL = BASE_URL + "/" + resourceURL;
            }

            if (rawResourceURL.contains("..")) {
                resourceURL = sanitize(rawResourceURL); // Build smallest URL
            } else {
                resourceURL = rawResourceURL;
            }
        }

        // The secure URL carries the auth token and is not logged
        String loggedURL = secureFile ? url : resourceURL;

        // exception keeps the last failure message, which is stored on the entry if the download
        // fails.
        String exception = null;
        // Only some failures use up an attempt. A connection loss waits for restoration instead,
        // so a download can outlast its retryCount in time.
        while (retryCount > 0) {
            checkConnectivity();
            if (connectivity == Connectivity.NO_CONNECTIVITY) {
                terminateIfNoConnectivity();
            }
            // On cellular without permission, this thread joins the lost-connection handshake and
            // waits until waitForWorkersToComplete releases it.
            if (connectivity == Connectivity.CELLULAR_CONNECTIVITY) {
                if (!CELLULAR_ALLOWED) {
                    checkAccessibility(true);
                    if (!CELLULAR_ALLOWED) {
                        waitForConnectionRestored();
                    }
                }
            }

            HttpGet httpGet = new HttpGet(resourceURL);
            BasicHttpParams httpParameters = new BasicHttpParams();

            // Viewer and INSTART_MODE use short timeouts because the page waits for each file.
            if (Lepton.LEPTON_VIEWER || Lepton.INSTART_MODE) {
                HttpConnectionParams.setConnectionTimeout(httpParameters,
                        CONNECTION_TIMEOUT / 5);
                HttpConnectionParams.setSoTimeout(httpParameters,
                        CONNECTION_TIMEOUT);
            } else {
                HttpConnectionParams.setConnectionTimeout(httpParameters,
                        CONNECTION_TIMEOUT);
                HttpConnectionParams.setSoTimeout(httpParameters,
                        CONNECTION_TIMEOUT * 6);
            }
            HttpClient client = new DefaultHttpClient(httpParameters);
            HttpParams params = client.getParams();

            params.setParameter("Connection", "Keep-Alive");

            params.setParameter("Accept", "octet-stream");
            params.setParameter("Accept-Encoding", "gzip");
            HttpResponse httpResponse;
            try {

                httpResponse = client.execute(httpGet);
                Header contentEncoding = httpResponse
                        .getFirstHeader("Content-Encoding");

                if (cmFile != null) {
                    cmFile.httpStatusLine = httpResponse.getStatusLine()
                            .toString();
                    cmFile.httpStatusCode = httpResponse.getStatusLine()
                            .getStatusCode();
                }

                InputStream iis;
                // A length of -1 means the server sent no Content-Length. The download API uses
                // this value as its progress denominator.
                long contentLength = httpResponse.getEntity().getContentLength();

                InputStream content = httpResponse.getEntity().getContent();

                // Three ways to read. A gzip-encoded body (not for the download API) is decoded
                // while reading. An in-memory request outside viewer and INSTART_MODE reads
                // exactly Content-Length bytes below, so a body without a length yields nothing.
                // Everything else is read raw.
                if (contentEncoding != null
                        && contentEncoding.getValue().equalsIgnoreCase("gzip")
                        && !ignoreMD5) { // Do not save
                    // MD5-less files
                    // in gzipped form
                    iis = new GZIPInputStream(content);

                } else if (filename == null && !Lepton.LEPTON_VIEWER
                        && !Lepton.INSTART_MODE) {
                    iis = null;
                } else {
                    iis = new DataInputStream(content); // Make it the same as from
                    // file read
                }

                // Covers the in-memory buffer and the streaming-to-disk cases.
                if (iis != null) {
                    if (dstBytes != null) {
                        int read = 1;
                        int len = 0;
                        while (read > 0) {
                            // A buffer that is not presized grows by a factor of about 1.414 when
                            // full. Example: 4 MiB becomes about 5.66 MiB, then about 8 MiB.
                            if (!dstBytesPresized && dstBytes.length - len <= 0) {
                                System.out.println("**** Reallocate data buffer old length="
                                        + dstBytes.length);
                                byte[] newBytes = new byte[(int) (dstBytes.length * 1.414f)];
                                System.arraycopy(dstBytes, 0, newBytes, 0, len);
                                dstBytes = newBytes;
                            }
                            read = iis.read(dstBytes, len, dstBytes.length - len);
                            if (read > 0) {
                                len += read;
                                // In INSTART_MODE, segment downloads pause between reads while
                                // downloadSuspended reports true.
                                while (Lepton.INSTART_MODE && downloadSegment
                                        && downloadSuspended()) {
                                    Log.d(TAG, "Suspended in loadURL");
                                    waitms(1000);
                                }
                            }
                        }
                        Log.w(TAG, filename + " " + len + " bytes");
                        // A presized buffer is returned as is. Otherwise the bytes read are copied
                        // into an exact-length array.
                        if (dstBytesPresized) {
                            responseBytes = dstBytes;
                        } else {
                            responseBytes = new byte[len];
                            System.arraycopy(dstBytes, 0, responseBytes, 0, len);
                        }

                        // In viewer and INSTART_MODE, a body whose size differs from the manifest
                        // length uses up an attempt and is downloaded again instead of being
                        // returned.
                        if (Lepton.LEPTON_VIEWER || Lepton.INSTART_MODE) {
                            iis.close();
                            int llength = fileLengthFromManifest(resourceURL);
                            if (llength != 0) {
                                if (responseBytes.length != llength) {
                                    retryCount--;
                                    Log.w(TAG, "***** " + filename + " "
                                            + responseBytes.length
                                            + " bytes got. Expected size = "
                                            + llength);
                                    continue; // Avoid returning wrong size file
                                }
                            }
                            return responseBytes;
                        }

                        // Verifies the MD5 only when verification is on and the body came from a
                        // manifest entry.
                        if (Lepton.ACTUAL_MD5 && (md5 != null && cmFile != null)) {
                            cmFile.inconsistentMD5 = isMD5Inconsistent(
                                    responseBytes, md5);
                        }
                    } else { // filename != null
                        // -2 tells write() this is a manifest file: count required bytes, show
                        // progress and compute the digest. API downloads pass the real
                        // Content-Length for percent events.
                        long actualLength = ignoreMD5 ? contentLength : -2;
                        int len = write(filename, null, iis, cmFile,
                                downloadSegment, actualLength);
                        // The digest comes from the bytes write() saw while streaming, so
                        // verification needs no second read.
                        if (Lepton.ACTUAL_MD5 && md5 != null && cmFile != null) {
                            if (!ignoreMD5) {
                                cmFile.inconsistentMD5 = !cmFile.actualMD5.equals(md5);
                            }
                        }

                        Log.w(TAG,
                                filename + " " + len + " -> " + contentLength
                                        + " bytes");
                        loaded = true;
                    }

                    iis.close();
                } else if (contentLength > 0) {
                    DataInputStream dis = new DataInputStream(content);
                    int len = (int) contentLength;
                    responseBytes = new byte[len];
                    dis.readFully(responseBytes);
                    dis.close();

                    if (Lepton.LEPTON_VIEWER || Lepton.INSTART_MODE) {
                        return responseBytes;
                    }
                    if (Lepton.ACTUAL_MD5 && md5 != null) {
                        cmFile.inconsistentMD5 = isMD5Inconsistent(responseBytes,
                                md5);
                    }

                    if (filename != null) {
                        write(filename, responseBytes, null, null, downloadSegment);

                        Log.w(TAG, filename + " " + len + " bytes");
                        loaded = true;
                    }
                }
                // Any completed response ends the retry loop, whatever its status code. Status
                // codes are judged after the loop.
                break;
            } catch (ConnectTimeoutException e) {
                exception = e.getMessage();
                Log.e(TAG, "Timeout Exception on loading URL: " + loggedURL
                        + " " + e + " " + e.getMessage());
                // A single-file live restore fails at once and records the reason on the entry.
                if (LIVE_RESTORE_SINGLE_FILE) {
                    cmFile.exception = exception;
                    return null;
                }
                // A timeout while the network is up uses an attempt. Without a network the thread
                // waits for restoration and tries again without using one.
                thisContentManager.checkAccessibility(false);
                if (thisContentManager.accessibility == Accessibility.HAS_INTERNET_ACCESS) {
                    retryCount--;
                } else {
                    waitForConnectionRestored();
                }
            } catch (Exception e) {
                exception = e.getMessage();

                Log.e(TAG, "Exception on loading URL: " + loggedURL + " "
                        + e.getMessage());
                // API downloads report failure to the page with percent -1 and give up.
                if (ignoreMD5) {
                    fireDownloadedEvent(filename, -1, 0);
                    return null;
                }

                e.printStackTrace(System.out);

                if (LIVE_RESTORE_SINGLE_FILE) {
                    cmFile.exception = exception;
                    return null;
                }

                // Socket timeouts and connection-refused or failed-to-connect messages are treated
                // as a lost network: wait, then retry without using an attempt. Any other
                // exception ends the loop.
                if (e instanceof SocketTimeoutException
                        || (e.getMessage() != null
                                && e.getMessage().indexOf("Connection") != -1 && e
                                    .getMessage().indexOf("refused") != -1)
                        || (e.getMessage() != null && e.getMessage().indexOf(
                                "failed to connect") != -1)) {
                    waitForConnectionRestored();
                    continue;
                }

                break;
            }
        }

        // For a manifest entry, any status other than 200 means the saved body is not the real
        // file and no marker is written.
        if (!(cmFile == null ||  cmFile.httpStatusCode == 200)) {
            loaded = false;
        }
        // The empty marker is what later fileExists and loadManifest checks use as the loaded
        // flag. API downloads first delete their older "$$$" marker so one marker per file
        // remains.
        if (loaded) {
            if (ignoreMD5) {
                deleteOldHash(filename);
            }
            try {
                write(md5name(filename, md5), new byte[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (cmFile != null) {
                cmFile.exception = exception;
            }
        }

        return responseBytes;
    }


    /**
     * Writes a byte array to a path relative to APP_DIR, with no progress accounting.
     */
    public static int write(String filename, byte data[]) throws Exception {
        return write(filename, data, null, null, false);
    }

    public static int write(String filename, byte[] data, InputStream iis,
            ContentManagerFile cmFile, boolean downloadSegment) throws Exception {
        return write(filename, data, null, null, false, -2);
    }


    /**
     * Saves data or a stream under APP_DIR, creating parent directories. Paths whose canonical
     * form leaves APP_DIR are rejected. actualLength -2 marks manifest files (progress, MD5
     * digest, segment status). A positive value gives percent events for the download API. The
     * return value is the file's size on disk for streams, or the array length otherwise.
     */
    public static int write(String filename, byte[] data, InputStream iis,
            ContentManagerFile cmFile, boolean downloadSegment,
            long actualLength) throws Exception {

        // The name is split at the last "/", so "tex/sub/a.ktx" goes into APP_DIR/tex/sub as
        // "a.ktx".
        String name = filename;
        String lastDir = APP_DIR;
        int index = filename.lastIndexOf("/");
        if (index != -1) {
            name = filename.substring(index + 1);
            lastDir = APP_DIR + "/" + filename.substring(0, index);
        }

        File file = new File(lastDir, name);
        // The check runs before any directory or file is created, so an escaping name leaves
        // nothing behind.
        if (!isInsideAppDir(file)) {
            throw new IOException("Path outside application directory: "
                    + filename);
        }
        if (index != -1) {
            new File(lastDir).mkdirs();
        }
        if (cmFile != null) {
            cmFile.digest = MessageDigest.getInstance("MD5");
        }

        file.createNewFile();

        // The file is made readable by all users, not just the owner.
        file.setReadable(true, false);

        long numberReadTotal = 0;
        FileOutputStream fos = new FileOutputStream(file);
        GZIPOutputStream gos = null;
        // With KEEP_GZIPPED, manifest .ktx and .bin files are stored gzip-compressed, except names
        // containing "*" such as markers.
        if (Lepton.KEEP_GZIPPED && actualLength == -2) { // Filter non-MD5
            // (html) resources
            String filenameLowercase = name.toLowerCase();
            if (filenameLowercase.endsWith(".ktx")
                    || filenameLowercase.endsWith(".bin")) {
                if (!filenameLowercase.contains("*")) {
                    gos = new GZIPOutputStream(fos);
                }
            }
        }
        if (iis != null) {
            // Segment status is refreshed each time the file passes another 1,572,864 bytes (1.5
            // MiB).
            int nextReportingLen = 1572864;
            int reportedPercent = 0;
            byte[] bytes = new byte[64 * 1024];
            for (;;) {
                if (cmFile != null && cmFile.interrupted) {
                    Log.w(TAG, " File " + cmFile.filename
                            + ". Downloading interrupted");
                    break;
                }

                int number = iis.read(bytes, 0, bytes.length);
                if (number < 0) {
                    break;
                }

                // Through the gzip path, numberReadTotal is not advanced, so percent events and
                // the small-response check only reflect uncompressed writes.
                if (gos != null) { // KEEP_GZIPPED
                    gos.write(bytes, 0, number);
                } else {
                    fos.write(bytes, 0, number); // By default direct write to
                    // file
                    numberReadTotal += number;
                    // Fires an event only when the whole-number percent changes. Example: 130,000
                    // of 2,000,000 bytes is 6%.
                    if (actualLength > 0) {
                        int percent = (int) (numberReadTotal * 100.0f / actualLength);
                        if (percent != reportedPercent) {
                            fireDownloadedEvent(filename, percent,
                                    numberReadTotal);
                            reportedPercent = percent;
                        }
                    }

                }

                if (cmFile != null) {
                    cmFile.fileLength += number;
                }

                // Only manifest files feed the required byte total and the progress display.
                if (actualLength == -2) {
                    requiredLoadedBytes += number;
                    if (!Lepton.INSTART_MODE && !LIVE_RESTORE_SINGLE_FILE) {
                        TerminalError.showProgress();
                    } else {
                        instartLoadedBytes += number;
                        float percent = (float) instartLoadedBytes / instartTotalBytes * 100;

                        // The bar moves only after a gain of more than 0.1 percentage points, or
                        // on the first update while it still reads 0.
                        if ((instartTotalBytes > 0 && percent - instartPercent > .1) || instartPercent == 0) {
                            instartPercent = percent;
                            InstartProgressbar.set(instartPercent);
                        }

                        // In INSTART_MODE, segment downloads wait here in one-second steps while
                        // downloadSuspended is true.
                        while (downloadSegment) {
                            if (downloadSuspended()) {
                                waitms(1000);
                            } else {
                                break;
                            }
                        }
                    }

                    // cmFile.fileLength counts bytes read, including those before this check, so
                    // the 1.5 MiB thresholds follow the network stream, not the compressed file.
                    if (cmFile != null) {
                        if ((cmFile.fileLength > nextReportingLen)) {
                            nextReportingLen += 1572864;
                            LiveSegments.updateSegmentStatus(
                                    cmFile.liveSegment, true, false);
                        }
                    }
                    if (cmFile != null) {
                        cmFile.digest.update(bytes, 0, number);
                    }
                }

            }

            // A short API download may be a server error page rather than the file. Bodies under
            // 1000 bytes that begin with "<html>" or "<?xml", or contain "<Error>", are reported
            // with percent -1.
            if (actualLength != -2 && numberReadTotal < 1000) {
                // Small response may be an error page instead of the file
                byte[] responseBytes = loadFileBytes(filename);
                String head = new String(responseBytes);
                Log.e(TAG, "st = " + head);
                Log.e(TAG,
                        (head.startsWith("<html>") + " "
                                + head.startsWith("<?xml") + " " + head
                                    .contains("<Error>")));
                if (head.startsWith("<html>") || head.startsWith("<?xml")
                        || head.contains("<Error>")) {
                    fireDownloadedEvent(filename, -1, 0);
                }
            }

        } else {
            fos.write(data);
        }

        // Closing the gzip stream also finishes and closes the file stream underneath it.
        if (gos == null) {
            fos.close();
        } else {
            gos.close();
            File gzippedFile = new File(lastDir, name);
            gzippedFile.length();
        }

        // An interrupted download leaves no partial file. A finished one records its MD5 and marks
        // its segment progress as complete.
        if (cmFile != null) {
            if (cmFile.interrupted) {
                file.delete();
            } else {
                cmFile.actualMD5 = digestString(cmFile.digest.digest());
                LiveSegments.updateSegmentStatus(cmFile.liveSegment, true, true);
            }
        }

        return (iis != null) ? (int) file.length() : data.length;
    }

    /**
     * Compares canonical paths with a trailing separator, so symbolic links and ".." are resolved
     * first and a sibling such as "Root0x" is not taken to be inside "Root0".
     */
    private static boolean isInsideAppDir(File file) throws IOException {
        String base = new File(APP_DIR).getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base += File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Joins the handshake described on the CONNECTION_LOST field: adds one to the lost count,
     * waits in one-second steps until a release is available, then takes it.
     */
    private void waitForConnectionRestored() {
        CONNECTION_LOST++; // Number of threads blocked waiting for Internet
        // connection restored
        Log.e(TAG, "********* CONNECTION_LOST=" + CONNECTION_LOST + " *******");
        while (CONNECTION_RESTORED == 0) {
            waitms(1000);
            Log.e(TAG, "*********waitForConnectionRestored  CONNECTION_LOST="
                    + CONNECTION_LOST + " *******");
        }
        CONNECTION_RESTORED--;

    }

    /**
     * Builds the marker name by inserting "md5*" before the last path component. Example:
     * "tex/a.ktx" with md5 "abc" becomes "tex/abc*a.ktx".
     */
    public static String md5name(String filename, String md5) {
        String md5name = null;
        int index = filename.lastIndexOf(File.separator);
        if (index == -1) {
            md5name = md5 + "*" + filename;
        } else {
            index++;
            md5name = filename.substring(0, index) + md5 + "*"
                    + filename.substring(index);
        }
        return md5name;
    }

    /**
     * Returns the server's Last-Modified header for a path under BASE_URL, or null when the header
     * is absent or the request fails. Spaces are encoded only in the last path component. The
     * connect timeout is 3 seconds and the read timeout 20.
     */
    public static String getLastModified(String url) {

        HttpGet httpGet;

        int index = url.lastIndexOf("/") + 1;
        String rawResourceURL = null;
        try {
            rawResourceURL = url.substring(index).replaceAll(" ", "%20");
            rawResourceURL = url.substring(0, index) + rawResourceURL;
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }
        if (rawResourceURL == null) {
            return null;
        }

        // Always resolves against BASE_URL. Full URLs are not accepted here.
        String resourceURL = BASE_URL + "/" + rawResourceURL;
        httpGet = new HttpGet(resourceURL);

        String result = null;
        BasicHttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
        HttpConnectionParams.setSoTimeout(httpParameters, 20000);
        HttpClient client = new DefaultHttpClient(httpParameters);
        HttpParams params = client.getParams();
        params.setParameter("Connection", "Keep-Alive");

        params.setParameter("Cache-Control", "no-cache");

        HttpResponse httpResponse;
        try {
            // Only the headers are read. The body is left unread.
            httpResponse = client.execute(httpGet);
            httpResponse.getAllHeaders();
            Header header = httpResponse.getFirstHeader("Last-Modified");
            if (header != null) {
                result = header.getValue();
            }
        } catch (ConnectTimeoutException e) {
            Log.e(TAG, "Timeout Exception on loading URL: " + resourceURL
                    + " " + e + " " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG,
                    "Exception on loading URL: " + resourceURL + " "
                            + e.getMessage());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Keeps a file if its relative path is a manifest filename, or is the "md5*name" marker of a
     * current entry. Markers of older MD5 values are therefore removed.
     */
    public void eraseUnusedAndModified() {
        Log.d(TAG, "********************* eraseUnused ******************");
        Hashtable<String, String> validNamesHashtable = new Hashtable<String, String>();
        // One map holds both key kinds. Values differ by kind but only the presence of a key is
        // tested.
        for (int i = 0; i < manifestArray.size(); i++) {
            ContentManagerFile cmFile = manifestArray.elementAt(i);
            validNamesHashtable.put(cmFile.filename, cmFile.md5);
            validNamesHashtable.put(md5name(cmFile.filename, cmFile.md5),
                    cmFile.filename);
        }

        eraseUnusedAndModified(new File(APP_DIR), validNamesHashtable);
        Log.d(TAG, "********************* END OF eraseUnused ******************");
    }

    /**
     * Walks APP_DIR recursively, deleting unlisted files and removing directories left empty.
     * Names equal to MANIFEST, or starting with "$$$", are kept in every directory.
     */
    private void eraseUnusedAndModified(File file,
            Hashtable<String, String> validNamesHashtable) {
        Vector<String> modifiedFiles = new Vector<String>();
        // A null listing means the path is not a readable directory, and nothing is done.
        File dir[] = file.listFiles();
        if (dir == null) {
            return;
        }
        // Delete unused files
        for (int i = 0; i < dir.length; i++) {
            File f = dir[i];
            if (f.isDirectory()) {
                eraseUnusedAndModified(f, validNamesHashtable);
                File dirArray[] = f.listFiles();
                if (dirArray.length == 0) {
                    Log.d(TAG, "DELETE DIR " + f.getPath());
                    f.delete();
                }
            } else {
                if (f.getName().equals(MANIFEST) || f.getName().startsWith("$$$")) {
                    continue;
                }

                // The path relative to APP_DIR. Example: APP_DIR/tex/a.ktx gives "tex/a.ktx", the
                // form the map keys use.
                String fname = f.getPath().substring(APP_DIR.length() + 1);
                String foundFileName = validNamesHashtable.get(fname);
                // A deleted name containing "*" was an outdated marker. Its file name is
                // remembered so the content it described can be found below.
                if (foundFileName == null) {
                    f.delete();
                    if (fname.contains("*")) {
                        modifiedFiles.add(fname);
                    }
                }
            }
        }
        // With INSTART_ENABLED, a listed content file is also deleted when a stale marker for the
        // same base name was just removed in this directory. Example: deleting "tex/old*a.ktx"
        // also deletes "tex/a.ktx" so it is downloaded again.
        if (Lepton.INSTART_ENABLED) {
            dir = file.listFiles();
            for (int i = 0; i < dir.length; i++) {
                File f = dir[i];
                if (f.isDirectory()) {
                    continue;
                }
                if (f.getName().equals(MANIFEST) || f.getName().startsWith("$$$")) {
                    continue;
                }

                String fname = f.getPath().substring(APP_DIR.length() + 1);
                int index = fname.lastIndexOf(File.separator);
                String filename = fname.substring(index + 1);
                if (fname.contains("*")) {
                    continue;
                }
                String foundFileName = validNamesHashtable.get(fname);
                if (foundFileName == null) {
                    continue;
                }

                // Compares the text after "*" in the stale marker with the content file's base
                // name.
                for (int j = 0; j < modifiedFiles.size(); j++) {
                    String mfname = modifiedFiles.elementAt(j);
                    index = mfname.indexOf("*");
                    String filenameNew = mfname.substring(index + 1);
                    if (filename.equals(filenameNew)) {
                        Log.d(TAG, "DELETE modified " + fname);
                        f.delete();
                        break; // Continue with outer loop
                    }
                }
            }
        }
    }

    /**
     * Strips BASE_URL and one separator. The argument must start with BASE_URL.
     */
    public static String urlToFilename(String url) {
        return url.substring(BASE_URL.length() + 1);
    }

    /**
     * Opens a file only when the manifest marks it loaded. It returns null for unknown or
     * unfinished files and for open errors.
     */
    public static FileInputStream getFileInputStream(String filename) {
        try {
            if (fileExistsAndComplete(filename)) {
                return new FileInputStream(new File(APP_DIR, filename));
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /**
     * Collapses ".." against earlier segments. A ".." with nothing before it is dropped, but if
     * nothing was collapsed at all the original string is returned. Examples: "a/b/../c" gives
     * "a/c", "../x" stays "../x", and "../a/../b" gives "b".
     */
    public static String sanitizeFilename(String filename) {
        if (filename.indexOf("..") == -1) {
            return filename;
        }
        Log.w(TAG, "sanitizeFilename " + filename);
        String parts[] = filename.split("/");
        Vector<String> vector = new Vector<String>();
        int count = 0;
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].equals("..")) {
                if (vector.size() > 0) {
                    vector.removeElementAt(vector.size() - 1);
                    count++;
                }
            } else {
                vector.add(parts[i]);
            }
        }

        // Returning the original keeps names with only leading ".." unchanged.
        if (count == 0) {
            return filename;
        }

        StringBuffer sb = new StringBuffer();
        sb.append(vector.elementAt(0));
        for (int i = 1; i < vector.size(); i++) {
            sb.append("/");
            sb.append(vector.elementAt(i));
        }
        Log.w(TAG, "sanitizeFilename returns " + sb.toString());
        return sb.toString();
    }

    /**
     * Reads straight from disk, without the cache and without network fallback.
     */
    public static byte[] loadFileBytes(String filename) {
        return loadFileBytes(filename, false);
    }

    /**
     * In cache mode it tries the viewer cache, then the disk, then the network. The disk copy is
     * accepted only when its length equals the manifest length, so a file absent from the manifest
     * (length 0) is never taken from disk here. Disk mode reads the file and transparently
     * un-gzips files saved with KEEP_GZIPPED. Errors return null.
     */
    public static byte[] loadFileBytes(String filename, boolean fromCache) {
        String rawFilename = sanitizeFilename(filename);
        // Names still containing ".." after sanitizeFilename but not starting with it are
        // collapsed again by sanitize.
        if (rawFilename.contains("..") && !rawFilename.startsWith("..")) {
            rawFilename = sanitize(rawFilename);
        }

        byte responseBytes[] = null;
        if (fromCache) {
            String fromWhere = "cache";
            byte[] storedBytes = null;
            if (viewerCache != null) {
                storedBytes = viewerCache.get(rawFilename);
            }

            // The disk copy may be partial while a download is still running, and the length
            // comparison filters that out.
            if (storedBytes == null) {
                fromWhere = "drive";
                storedBytes = loadFileBytes(rawFilename, false);

                if (storedBytes != null
                        && storedBytes.length != thisContentManager
                                .fileLengthFromManifest(rawFilename)) {
                    Log.e(TAG,
                            "------------------------------ Tried to load incomplete file");
                } else {
                    responseBytes = storedBytes;
                }
            } else {
                responseBytes = storedBytes;
            }

            // For progressive textures, "t/a.ktx" is first tried as "t/a.jpeg", with three
            // attempts each.
            if (responseBytes == null) {
                // Try the low resolution JPEG first for progressive textures
                boolean progressive = Lepton.PROGRESSIVE_TEXTURES
                        && Lepton.IS_PROGRESSIVE_UPDATE == 0
                        && rawFilename.endsWith(".ktx");
                String filename2;
                if (progressive) {
                    filename2 = rawFilename.substring(0, rawFilename.length() - 4) + ".jpeg";
                } else {
                    filename2 = rawFilename;
                }
                responseBytes = thisContentManager.loadURL(filename2, 3);
                boolean loResLoaded = false;
                // A missing low-resolution response, one shorter than 10 bytes, or one whose bytes
                // 6 to 9 do not match the expected signature falls back to downloading the full
                // .ktx.
                if (progressive
                        && (responseBytes == null || responseBytes.length < 10
                                || responseBytes[6] != 74 || responseBytes[7] != 70
                                || responseBytes[8] != 73 || responseBytes[9] != 70)) {
                    Log.d(TAG, "Lo-res JPEG not found: " + filename2);
                    responseBytes = thisContentManager.loadURL(rawFilename,
                            3);
                } else {
                    loResLoaded = progressive;
                }

                // A low-resolution image is not cached under the .ktx name, so later calls still
                // fetch the full texture.
                if (!loResLoaded) {
                    if (viewerCache != null && responseBytes != null) {
                        viewerCache.put(rawFilename, responseBytes);
                    }
                }
            } else {
                Log.d(TAG, "**** Substitute from " + fromWhere + " "
                        + rawFilename);
            }
            return responseBytes;
        } else {
            // Disk mode.
            File file = new File(APP_DIR, rawFilename);
            // In INSTART_MODE, files over 16 MiB are not returned, to avoid running out of memory.
            if (Lepton.INSTART_MODE && file.length() > 16L * 1024 * 1024) {

                Log.d(TAG,
                        "Ignore too long file "
                                + rawFilename
                                + " for substitution in Instart Mode. Can cause OutOfMemory exception.");
                return null;
            }
            try {

                // When background decompression is enabled, FileDecompressor may already hold the
                // data.
                if (Lepton.KEEP_GZIPPED && Lepton.KEEP_GZIPPED_IN_PAR && !Lepton.INSTART_MODE) {
                    responseBytes = FileDecompressor.getData(rawFilename);
                    if (responseBytes != null) {
                        return responseBytes;
                    }
                }

                FileInputStream dataInputStream = new FileInputStream(file);
                responseBytes = new byte[(int) file.length()];
                // Reads the first two bytes to tell gzip-stored files from plain ones.
                if (Lepton.KEEP_GZIPPED) {
                    Lepton.getTime();
                    dataInputStream.read(responseBytes, 0, 2);
                    // A gzip header means the file was stored compressed. Any pending background
                    // decompression of it is finished and removed before it is inflated here.
                    if (responseBytes[0] == 31 && responseBytes[1] == -117) {
                        if (Lepton.KEEP_GZIPPED_IN_PAR && !Lepton.INSTART_MODE) {
                            FileDecompressor.decompressAll(rawFilename);
                            synchronized (FileDecompressor.TAG) {
                                FileDecompressor.remove(rawFilename);
                            }
                        }
                        GZIPInputStream giis = new GZIPInputStream(
                                new BufferedInputStream(new FileInputStream(file)));
                        // The manifest length sizes the output exactly. Unknown files get a 16 MiB
                        // buffer.
                        int dataLength = thisContentManager
                                .fileLengthFromManifest(rawFilename);

                        boolean lengthFixed;
                        if (dataLength != 0) {
                            lengthFixed = true;
                        } else {
                            lengthFixed = false;
                            dataLength = 16 * 1024 * 1024; // File not in
                            // manifest therefore
                            // its exact length is unknown
                        }

                        // Reading stops when the stream returns -1 or when the buffer is exactly
                        // full.
                        byte dstBytes[] = new byte[dataLength];
                        int read = 1;
                        int len = 0;
                        while (read > 0) {
                            int remaining = dataLength - len;
                            read = giis.read(dstBytes, len, remaining);
                            if (read == 0 && remaining == 0) {
                                break; // Buffer is full
                            }
                            len += read;
                        }
                        // A manifest-sized buffer is returned whole.
                        if (lengthFixed) {
                            responseBytes = dstBytes;
                        } else {
                            // len is one less than the data length after end of stream
                            responseBytes = new byte[len + 1];
                            System.arraycopy(dstBytes, 0, responseBytes, 0,
                                    responseBytes.length);
                        }
                        giis.close();
                    } else {
                        dataInputStream.read(responseBytes, 2,
                                (int) file.length() - 2);
                    }

                } else {
                    dataInputStream.read(responseBytes);
                }
                dataInputStream.close();
            } catch (Exception e) {
                String eMessage = e.getMessage();
                if (eMessage != null && !eMessage.contains("ENOENT")) {
                    Log.e(TAG, "Exception on loading file: " + eMessage);
                }
            }
        }

        return responseBytes;
    }

    /**
     * Collapses ".." segments and joins the rest with File.separator. A ".." must always have an
     * earlier segment to remove, and loadFileBytes only calls this for names that do not start
     * with "..". Example: "a/b/../c" gives "a/c".
     */
    public static String sanitize(String relative) {
        Log.w(TAG, "Sanitize: " + relative);
        String parts[] = relative.split("/");
        Vector<String> vector = new Vector<String>();
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].equals("..")) {
                vector.removeElementAt(vector.size() - 1);
            } else {
                vector.add(parts[i]);
            }
        }

        String ret = vector.elementAt(0);
        for (int i = 1; i < vector.size(); i++) {
            ret += File.separator + vector.elementAt(i);
        }

        Log.w(TAG, "Sanitized: " + ret);
        return ret;
    }

    /**
     * Deletes the content under APP_DIR and resets counters, queue and state so the next run
     * starts as a fresh install. manifestHashtable is left as it was.
     */
    public void eraseAll() {
        Log.d(TAG, "********************* eraseAll ******************");
        eraseAll(new File(APP_DIR));
        liveSegmentsLoaded = 0; // Number of loaded live segments
        liveSegmentsCount = 0; // Total number of live segments
        requiredLoaded = 0; // Number of loaded required files
        requiredCount = 0; // Total number of required files
        manifestArray = null;
        currentState = State.INITIAL;

        Log.d(TAG, "********************* END OF eraseAll ******************");
    }

    /**
     * Recursive delete that keeps "$$$" bookkeeping files, except in CONTAINERVR mode where
     * everything goes, and removes directories left empty.
     */
    public void eraseAll(File file) {
        File dir[] = file.listFiles();
        if (dir == null) {
            return;
        }
        for (int i = 0; i < dir.length; i++) {
            File f = dir[i];
            if (f.isDirectory()) {
                eraseAll(f);
                File dirArray[] = f.listFiles();
                if (dirArray.length == 0) {
                    Log.d(TAG, "DELETE DIR " + f.getPath());
                    f.delete();
                }
            } else {
                if (Lepton.CONTAINERVR || !f.getName().startsWith("$$$")) {
                    f.delete();
                }
            }
        }
    }

    /**
     * Adds one live-phase worker in the first empty or finished slot, but only while fewer than
     * four threads are active in the group.
     */
    public void startExtraWorker() {
        if (threadGroup.activeCount() < WORKERS_COUNT) {
            for (int i = 0; i < WORKERS_COUNT; i++) {
                if (workers[i] == null || workers[i].ended) {
                    workers[i] = new DownloadWorker(threadGroup, false);
                    return;
                }
            }
        }
    }

    /**
     * Optional segment headers also count as live headers, and loadManifest uses isOptional to
     * tell them apart.
     */
    public static boolean isLive(String line) {
        return line != null
                && (line.startsWith("live ") || line.startsWith("optional "));
    }

    public static boolean isOptional(String line) {
        return line != null && line.startsWith("optional ");
    }

    /**
     * Recognised only when the root is the cloud URL and the build is not QA. Matching ignores
     * case.
     */
    public static boolean isSecure(String line) {
        return !Lepton.isLeptonQA() && BASE_URL.equals(BASE_CLOUD_URL)
                && line != null && line.equalsIgnoreCase("secure");
    }

    /**
     * Accepts a line as a file entry when it is longer than 10 characters and its last nine
     * characters are hex digits or a carriage return. Segment headers never qualify. Example:
     * "readme.txt" has length 10 and is rejected.
     */
    public static boolean endsWithMD5(String safeLine) {
        if (safeLine.startsWith("optional ") || safeLine.startsWith("live ")) {
            return false;
        }

        safeLine = safeLine.replace("\\", "/");

        int len = safeLine.length();
        // Ensures the nine-character window below stays inside the string.
        if (len <= 10) {
            return false;
        }

        // Checks positions len-1 down to len-9, only the end of the MD5.
        for (int i = len - 1; i > len - 10; i--) {
            char c = safeLine.charAt(i);
            if (!((c == '\r') || (c >= '0' && c <= '9') || (c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f'))) {
                return false;
            }
        }
        return true;
    }

    public static void printAllContent() {
        printAllContent(false);
    }

    /**
     * Logs the tree of the whole private files directory, all RootN directories included, with
     * optional file sizes.
     */
    public static void printAllContent(boolean dirsOnly) {
        Log.d(TAG, "********************* ALL LOCAL DIRECTORIES ******************");
        printDir(new File(Lepton.context.getFilesDir().getAbsolutePath()), "", 0,
                dirsOnly);
        Log.d(TAG,
                "********************* END OF LOCAL DIRECTORIES ******************");
    }

    public static void printContent() {
        printContent(false);
    }

    public static void printContent(boolean dirsOnly) {
        Log.d(TAG, "********************* LOCAL DIRECTORY " + ROOT_DIR
                + " ******************");

        Log.d(TAG, "********************* LOCAL DIRECTORY " + APP_DIR
                + " ******************");

        printDir(new File(APP_DIR), ROOT_DIR, 0, dirsOnly);
        Log.d(TAG,
                "********************* END OF LOCAL DIRECTORY ******************");
    }

    /**
     * Indents files by two spaces per level, using prefixes of blanks.
     */
    private static void printDir(File file, String prefix, int offset,
            boolean dirsOnly) {
        File dir[] = file.listFiles();
        for (int i = 0; i < dir.length; i++) {
            File f = dir[i];
            if (f.isDirectory()) {
                String pathname = prefix + "/" + f.getName();
                Log.d(TAG, pathname);
                printDir(f, pathname, offset + 2, dirsOnly);
            } else {
                if (!dirsOnly) {
                    Log.d(TAG,
                            blanks.substring(0, offset) + f.getName() + " "
                                    + f.length() + " bytes");
                }

            }
        }
    }

    /**
     * Binding is not supported. The service is controlled through start commands and static calls.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Builds and shows a non-cancelable dialog with DOWNLOAD_MESSAGE on the UI thread. The
     * visibility check is made on the calling thread before posting.
     */
    public static void showDialog() {
        if (alertDialog != null && alertDialog.isShowing()) {
            return;
        }
        Lepton.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        Lepton.activity);
                builder.setTitle("").setMessage(DOWNLOAD_MESSAGE)
                        .setCancelable(false);
                alertDialog = builder.create();
                alertDialog.show();
            }
        });
    }

    /**
     * Dismissal runs on the UI thread and checks the field again there, since it may have been
     * cleared after posting.
     */
    public static void hideDialog() {
        if (alertDialog == null) {
            return;
        }
        Lepton.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (alertDialog == null) {
                    return;
                }
                alertDialog.dismiss();
                alertDialog = null;
            }
        });
    }

    /**
     * Shared by showDialog and hideDialog, which read and write it inside UI-thread runnables.
     */
    private static AlertDialog alertDialog;

    /**
     * Null on either side gives false, so a missing saved value never matches.
     */
    public static boolean eq(byte b1[], byte b2[]) { // Byte-wise array equality
        if (b1 == null || b2 == null) {
            return false;
        }
        if (b1.length != b2.length) {
            return false;
        }
        for (int i = 0; i < b1.length; i++) {
            if (b1[i] != b2[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Handles a page request whose parts are an encoded filename, a URL and a hash at indices 1 to
     * 3. An existing "$$$hash*name" marker is reported as 100% with the saved file's length.
     * Otherwise it reports 0% and starts a background download unless the hash or URL is
     * "undefined".
     */
    public static void downloadAPI(String[] split) {
        Log.d(TAG,
                "downloadAPI filename=" + split[1] + " url=" + split[2]
                        + " md5=" + split[3]);
        try {
            split[1] = URLDecoder.decode(split[1], "UTF-8");
            Log.d(TAG, "downloadAPI DECODED filename=" + split[1]);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

        String filename = split[1];
        String url = split[2];
        String hash = split[3];
        // With an undefined hash, the plain filename itself is the existence check.
        String actualFile = hash.equals("undefined") ? filename : md5name(
                filename, "$$$" + hash);

        Log.d(TAG, "check " + actualFile);

        if (fileExists(actualFile)) {
            Log.d(TAG, " File " + filename + " exists!");
            fireDownloadedEvent(filename, 100, new File(APP_DIR, filename)
                    .length());
            return;
        }
        fireDownloadedEvent(filename, 0, 0);
        // Only the 0% event is sent when nothing can be fetched.
        if (hash.equals("undefined") || url.equals("undefined")) {
            return;
        }
        new DownloadAPIWorker(split);
    }

    /**
     * Event text has the form downloaded(name,percent,length). A percent of -1 signals failure.
     */
    public static void fireDownloadedEvent(String filename, int percent,
            long fileLength) {
        String fireEvent = "downloaded(" + filename + "," + percent + ","
                + fileLength + ")";
        Log.d(TAG, fireEvent);
        UI.fireEvent(fireEvent);
    }

    /**
     * Deletes the first "$$$" marker in the file's directory whose text after "*" equals the base
     * name. Example: for "docs/a.pdf" it removes "docs/$$$old*a.pdf".
     */
    public static void deleteOldHash(String filename) {
        int index = filename.lastIndexOf(File.separator);
        String lastDir;
        if (index != -1) {
            lastDir = APP_DIR + File.separator + filename.substring(0, index);
            index++;
            filename = filename.substring(index);
        } else {
            lastDir = APP_DIR;
        }

        Log.d(TAG, "deleteOldHash dir=" + lastDir + " fname=" + filename);

        File dir[] = new File(lastDir).listFiles();
        if (dir == null) {
            return;
        }
        for (int i = 0; i < dir.length; i++) {
            File f = dir[i];
            if (f.isDirectory()) {
                continue;
            }
            String fileName = f.getName();
            // Only download-API markers start with "$$$", so manifest markers are never touched.
            if (!fileName.startsWith("$$$")) {
                continue;
            }

            index = fileName.indexOf("*");
            String filenameNew = fileName.substring(index + 1);
            if (!filenameNew.equals(filename)) {
                continue;
            }

            Log.d(TAG, "delete old hash code " + fileName);

            f.delete();
            break;
        }
    }

    /**
     * Background check started by checkForIncrementalUpdate. It runs the HTTP Last-Modified
     * comparison off the caller's thread and only posts an event, never downloading. Viewer mode
     * skips it.
     */
    static class CheckForIncrementalUpdate extends Thread {
        @Override
        public void run() {
            if (Lepton.LEPTON_VIEWER) {
                return;
            }
            Log.w(TAG, "CheckForIncrementalUpdate");

            thisContentManager.checkAccessibility(false); // Check if has
            // Internet
            // access
            if (thisContentManager.accessibility == Accessibility.NO_INTERNET_ACCESS) {
                return;
            }
            if (thisContentManager.isUpdateAvailable()) {
                thisContentManager.postUpdateAvailable();
            }
        }
    }

    /**
     * Raises the updateAvailable event from a separate thread.
     */
    static class PostUpdateAvailable extends Thread {
        @Override
        public void run() {
            Log.w(TAG, "PostUpdateAvailable");

            thisContentManager.postUpdateAvailable();
        }

    }

    /**
     * Runs one download-API request on a low-priority thread that starts as soon as the object is
     * built.
     */
    private static class DownloadAPIWorker implements Runnable {
        String filename;
        String url;
        String hash;
        public Thread thread;

        DownloadAPIWorker(String[] params) {
            filename = params[1];
            url = params[2];
            // The "$$$" prefix is what makes loadURL treat this as a download-API request.
            hash = "$$$" + params[3];

            thread = new Thread(this);
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }

        @Override
        public void run() {
            thisContentManager.loadURL(url, filename, hash, 3);

        }
    }

    /**
     * Worker that walks the shared queue, claims unloaded entries and downloads them one at a time
     * through loadURL. In the required phase it skips live-segment entries.
     */
    private static class DownloadWorker implements Runnable {
        /**
         * ended becomes true when run() returns, which lets startExtraWorker reuse the slot.
         */
        private boolean ended;
        public Thread thread;
        private int passes = 0;
        private boolean downloadRequired;
        /**
         * Set by the priority methods from other threads, so it is volatile.
         */
        private volatile boolean restart = false;

        DownloadWorker(ThreadGroup threadGroup, boolean required) {
            downloadRequired = required;
            thread = new Thread(threadGroup, this);
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }

        /**
         * Walks the queue again as long as a restart was requested during the previous walk.
         * Otherwise one walk ends the thread.
         */
        @Override
        public void run() {
            ended = false;
            Log.e(TAG, "Worker started ");
            for (;;) {
                restart = false;
                download(thisContentManager.manifestArray);
                if (!restart) {
                    break;
                }
            }
            Log.e(TAG, "Worker ended ");
            ended = true;
        }

        public void restart() {
            restart = true;
        }

        /**
         * Each step claims at most one entry under the queue lock. The loaded, loading and error
         * flags then record the outcome for every worker to see.
         */
        private void download(Vector<ContentManagerFile> array) {
            for (int i = 0; i < array.size(); i++) {
                // A restart goes back to index 0, so entries just moved to the front are taken
                // next.
                if (restart) {
                    restart = false;
                    i = 0;
                }

                // In the live phase the worker idles while segments are paused, unless in
                // INSTART_MODE or running in the background.
                while (!Lepton.INSTART_MODE && !downloadRequired
                        && LIVE_SEGMENTS_STOPPED && !Lepton.RUNNING_IN_BACKGROUND) {
                    if (STOP_THREADS) {
                        return;
                    }
                    waitms(1000);
                }
                if (STOP_THREADS) {
                    return;
                }

                // In INSTART_MODE, downloads wait while the renderer loads a model or soon after a
                // priority request or a progressive texture update.
                while (downloadSuspended()) {
                    Log.d(TAG, "Downloading suspended");
                    waitms(1000);
                }

                ContentManagerFile cmFile;
                // Marking the entry as loading inside the lock keeps two workers from taking the
                // same entry.
                synchronized (array) {
                    // A restart requested meanwhile skips the claim, and the next iteration resets
                    // the scan.
                    if (restart) {
                        continue;
                    }
                    cmFile = array.elementAt(i);
                    if (cmFile.loaded) {
                        continue;
                    }
                    if (cmFile.loading) {
                        continue;
                    }
                    if (cmFile.isBlacklisted()) {
                        continue; // Do not load blacklisted file
                    }

                    if (cmFile.interrupted) {
                        continue;
                    }

                    // Entries that have already failed three retries are no longer picked.
                    if (cmFile.error && cmFile.retryCount >= 3) {
                        continue;
                    }

                    // During the required phase only entries outside live segments are taken.
                    if (downloadRequired && cmFile.liveSegment != null) {
                        continue; // Only required files while downloading
                        // required files
                    }
                    if (!restart) {
                        cmFile.loading = true;
                    }
                }

                // Each pick of an entry already in error counts one retry.
                if (cmFile.error) {
                    cmFile.retryCount++;
                }

                // Test-only: simulated errors rename the entry so its download fails.
                if (!(Lepton.PRODUCTION)
                        && Lepton.SIMULATE_ERROR_ON_DOWNLOAD != null) {
                    for (int j1 = 0; j1 < Lepton.SIMULATE_ERROR_ON_DOWNLOAD
                            .size(); j1++) {
                        if (cmFile.filename.equals(Lepton.SIMULATE_ERROR_ON_DOWNLOAD
                                .elementAt(j1))) {
                            Log.e(TAG,
                                    "***** SIMULATED_ERROR_ON_DOWNLOAD for file "
                                            + cmFile.filename);
                            cmFile.filename += ".sim";
                        }
                    }
                }

                // In INSTART_MODE without access, the worker ends after prompting, and
                // waitForWorkersToComplete sees the group shrink.
                if (Lepton.INSTART_MODE
                        && thisContentManager.accessibility != Accessibility.HAS_INTERNET_ACCESS) {
                    thisContentManager.terminateIfNoConnectivity();
                    Log.e(TAG,
                            "***** Downloading thread ended due to no Internet access");
                    return;
                }

                // Downloads to the entry's own name with three attempts. The entry is passed so
                // status code, MD5 and interruption are recorded on it.
                thisContentManager.loadURL(cmFile.filename, cmFile.filename,
                        cmFile.md5, 3, cmFile, true);
                if (STOP_THREADS) {
                    return;
                }
                // Interrupted entries are reset to pending without counting an error. Status 200
                // counts as loaded. Any other status marks an error for later retries.
                if (cmFile.interrupted) {
                    cmFile.loaded = false;
                    cmFile.loading = false;
                    cmFile.error = false;
                } else if (cmFile.httpStatusCode == 200) {
                    cmFile.loaded = true;
                    cmFile.loading = false;
                    cmFile.error = false;
                    cmFile.retryCount = 0;
                    // Counter updates share the queue lock with the claiming code.
                    synchronized (array) {
                        if (downloadRequired) {
                            requiredLoaded++;
                            if (!Lepton.INSTART_MODE || Lepton.CONTAINERVR) {
                                TerminalError.showProgress();
                            }
                        } else {
                            liveSegmentsLoaded++;
                        }
                    }
                } else {
                    cmFile.loading = false;
                    cmFile.error = true;
                }
            }

            passes++;

        }
    }

    /**
     * True only in INSTART_MODE, while a model is loading, within one time unit of the last
     * priority request, or within five of the start of a progressive texture update.
     */
    private static boolean downloadSuspended() {
        double now = Lepton.getTime();
        boolean suspend = Lepton.INSTART_MODE
                && (LeptonRenderer.MODEL_LOADING
                        || now - lastLoadResourceTime < 1 || (now - LeptonTexture.progressiveUpdateStartTime < 5));
        return suspend;
    }

}
