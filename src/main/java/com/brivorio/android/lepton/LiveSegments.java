/*
 * Keeps per-segment download state for live content in static tables shared by all callers: each
 * segment maps to a status string, an optional secure flag, its ContentManagerFile list and a list
 * of URLs read from the manifest. A status of -1 marks a deleted or unknown segment, values in
 * [0,1) a partial download and 1 a complete one. Every change made through setSegmentStatus() is
 * mirrored into the UI as a script assignment and can be persisted with save() and read back with
 * load(). liveRestore() queues segments for a single background worker, run(), which either
 * downloads one file directly or starts a full update.
 */
package com.brivorio.android.lepton;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

public class LiveSegments implements Runnable {
	private static final String TAG = "Lepton";
		
	/**
	 * Both files live in ContentManagerQS.APP_DIR and hold alternating lines: a segment name, then
	 * its value.
	 */
	private final static String LIVE_SEGMENTS_FILE = "$$$livesegments.txt";
	private final static String SECURE_SEGMENTS_FILE = "$$$securesegments.txt";
	
	/**
	 * Maps each segment to URL strings; filled only by buildFiles() from the manifest text.
	 */
	private static Hashtable<String,Vector<String>> fileTable;
	/**
	 * Maps each segment to the files whose lengths drive updateSegmentStatus(); filled by
	 * addFile() and emptied by clearFileTable().
	 */
	private static Hashtable<String,Vector<ContentManagerFile>> cmfileTable;
	/**
	 * Statuses are stored as Float.toString text, so setSegmentStatus() detects a change by
	 * comparing strings.
	 */
	private static Hashtable<String,String> liveSegmentsTable;
	private static Hashtable<String,String> secureSegmentsTable;
	/**
	 * Earliest Lepton.getTime() value at which the worker may act; volatile because liveRestore()
	 * writes it while run() polls it on another thread.
	 */
	private static volatile double START_UPDATE_AT = 0;
	/**
	 * Non-null while a restore worker exists, so repeated liveRestore() calls reuse one thread
	 * instead of starting more.
	 */
	private static Thread startUpdateThread = null;
	private static Vector<String> segmentsToRestore = new Vector<String>();
	
	static {
		fileTable = new Hashtable<String,Vector<String>>(100);
		cmfileTable = new Hashtable<String,Vector<ContentManagerFile>>(100);
		liveSegmentsTable = new Hashtable<String,String>();
		secureSegmentsTable = new Hashtable<String,String>();
	}
	
	/**
	 * Overwrites both files on each call; if writing the first file throws, the exception is
	 * printed and the second file is not written.
	 */
	public static synchronized void save() {
		ContentManagerQS.setCurrentDir();
		try {
			File file;
			PrintWriter pw;

			file = new File(ContentManagerQS.APP_DIR,LIVE_SEGMENTS_FILE);
			pw = new PrintWriter(file);
			for (String s : liveSegmentsTable.keySet()) {
				pw.println(s);
				pw.println(liveSegmentsTable.get(s));
			}
			pw.close();
			
			file = new File(ContentManagerQS.APP_DIR,SECURE_SEGMENTS_FILE);
			pw = new PrintWriter(file);
			for (String s : secureSegmentsTable.keySet()) {
				pw.println(s);
				pw.println(secureSegmentsTable.get(s));
			}
			pw.close();
			
		} catch (IOException e) {
			System.err.println(e);
			e.printStackTrace(System.err);
	    }
	}
	
	public static synchronized void load() {
		ContentManagerQS.setCurrentDir();

		{
			File file;
			BufferedReader br;
			String key;
			String value;

			file = new File(ContentManagerQS.APP_DIR,LIVE_SEGMENTS_FILE);
			// A missing file leaves the in-memory table untouched, while an existing one replaces
			// it completely.
			if (file.exists()) {
				liveSegmentsTable.clear();
				try {
					br = new BufferedReader(new FileReader(file));
			        for (;;) {
			        	key = br.readLine();
			        	if (key == null) break;
			        	// Lines are read in the same key-then-value pairs that save() writes, and
			        	// the loop stops once a key line comes back null at end of file.
			        	value = br.readLine();
			        	liveSegmentsTable.put(key, value);
			        }
		        	br.close();
				} catch (IOException e) {
					System.err.println(e);
					e.printStackTrace(System.err);
				}
			}

			file = new File(ContentManagerQS.APP_DIR,SECURE_SEGMENTS_FILE);
			if (file.exists()) {
				secureSegmentsTable.clear();
				try {
					br = new BufferedReader(new FileReader(file));
			        for (;;) {
			        	key = br.readLine();
			        	if (key == null) break;
			        	value = br.readLine();
			        	secureSegmentsTable.put(key, value);
			        }
		        	br.close();
				} catch (IOException e) {
					System.err.println(e);
					e.printStackTrace(System.err);
				}
			}
		}
	}
	
	/**
	 * Removes every live segment not in the given set. After each removal the scan stops and
	 * starts over with a fresh enumeration, so no enumeration continues across a change to the
	 * table; the loop ends after a pass that removes nothing.
	 */
	public static synchronized void cleanUp(HashSet<String> segments) {
		boolean loop;
		do {
			loop = false;			
			String segment;			
			Enumeration<String> e = liveSegmentsTable.keys();
			while (e.hasMoreElements()) {
				segment = e.nextElement();
				if (!segments.contains(segment)) {
					liveSegmentsTable.remove(segment);
					Log.w(TAG,"Remove live segment " + segment + " from the list");
					loop = true;
					break;
				}
			}
		} while (loop);
	}
	
	public static synchronized void setSegmentStatus(String segment, float status, boolean fire, boolean save) {
		// Null or empty names are ignored. The UI update, event and save only happen when the
		// textual status changes, so repeating the same value does nothing.
		if (segment == null || segment.equals("")) return;
		String oldStatus = liveSegmentsTable.get(segment);
		if (oldStatus == null || !oldStatus.equals(Float.toString(status))) {
			liveSegmentsTable.put(segment, Float.toString(status));
			setSegmentStatusUI(segment, status);
			if (fire) UI.fireEvent("liveUpdate(" + segment + ")");
			if (save) save();
		}
	}
	
	public static synchronized void setSegmentSecure(String segment, boolean secure) {
		if (secure) {
			secureSegmentsTable.put(segment, "true");
		} else {
			secureSegmentsTable.remove(segment);
		}
	}
	
	public static boolean isSegmentSecure(String segment) {
		if (segment == null) return false;
		return secureSegmentsTable.containsKey(segment);
	}
	
	public static void setSegmentStatusUI(String segment, float status) {
		String script = 
				"lepton.liveSegmentStatus['" + segment + "']=" + status + ";";
		if (!Lepton.INSTART_ENABLED) Log.w("Lepton", script);
		UI.execute(script);
	}
	
	public static synchronized void updateSegmentStatus(String segment, boolean fire, boolean save) {
		if (segment == null || segment.equals("")) {
			return;
		}
		Vector<ContentManagerFile> cmfiles = cmfileTable.get(segment);
		float total = 0, loaded = 0;
		// Status is downloaded bytes over manifest bytes, summed across the segment's files: files
		// at 100 of 100 and 0 of 300 bytes give 100/400 = 0.25.
		for (int i = 0; i < cmfiles.size(); i++) {
			ContentManagerFile cmfile = cmfiles.elementAt(i);
			total += (float) cmfile.fileLengthFromManifest;
			loaded += (float) cmfile.fileLength;
		}
		float status = loaded / total;
		// Viewer and instart modes always report a segment as complete.
		if (Lepton.LEPTON_VIEWER || Lepton.INSTART_MODE) status = 1.0f;
		if (!Lepton.INSTART_ENABLED)
			Log.w("Lepton", "liveSegmentStatus['" + segment + "']=" + status);
		setSegmentStatus(segment, status, fire, save);
	}
	
	public static synchronized float getSegmentStatus(String segment) {
		String status = liveSegmentsTable.get(segment);
		// -1 means no status is recorded, which isSegmentBlacklisted() treats the same as a
		// deleted segment.
		if (status == null) return -1.0f;
		return Float.parseFloat(status);
	}
	
	public static synchronized Vector<ContentManagerFile> getFileList(String segment) {
		return cmfileTable.get(segment);
	}
	
	public static synchronized boolean isSegmentDefined(String segment) {
		// True for any recorded status, including -1.
		return liveSegmentsTable.get(segment) != null;
	}
	
	public static synchronized boolean isSegmentBlacklisted(String segment) {
		if (segment == null) return false;
		return getSegmentStatus(segment) == -1.0;
	}
	
	public static synchronized void clearFileTable() {
		cmfileTable.clear();
	}
	
	public static synchronized void addFile(String segment, ContentManagerFile file) {
		Vector<ContentManagerFile> files = cmfileTable.get(segment);
		if (files == null) {
			files = new Vector<ContentManagerFile>();
			cmfileTable.put(segment, files);
		}
		files.add(file);
	}
	
	/**
	 * Removes only the first file with a matching name; an unknown segment does nothing.
	 */
	public static synchronized void removeFile(String segment, String filename) {
		Vector<ContentManagerFile> files = cmfileTable.get(segment);
		if (files == null) return;
		for (int i = 0; i < files.size(); i++) {
			if (files.elementAt(i).filename.equals(filename)) {
				files.remove(i);
				return;
			}
		}
	}
	
	/**
	 * Sends one script that restates every known segment status in the UI. It fires
	 * hasLiveUpdates(true) if any status lies in [0,1), meaning a download is unfinished; viewer
	 * and instart modes always report false.
	 */
	public static synchronized void liveCheck() {
		String status = "";
		String segment;
		boolean updates = false;
		Enumeration<String> e = liveSegmentsTable.keys();
		while (e.hasMoreElements()) {
			segment = e.nextElement();
			float currentStatus = Float.parseFloat(liveSegmentsTable.get(segment));
			status += "\nlepton.liveSegmentStatus['" + segment + "']=" + currentStatus + ";";
			if (currentStatus >= 0.0 && currentStatus < 1.0) {
				updates = true;
			}
		}
		status += "\nlepton.fireEvent(\"hasLiveUpdates(" + ((Lepton.LEPTON_VIEWER || Lepton.INSTART_MODE) ? false : updates) + ")\");"; 
		UI.execute(status);
	}
	
	/**
	 * Splits the manifest on newline bytes, so text after the last newline is never processed. A
	 * line accepted by isLive() opens a new segment named by its text after the last space, and
	 * later lines ending with an MD5 add their text before the last space as a URL of that
	 * segment.
	 */
	public static void buildFiles() {
		byte[] bytes;
		
		bytes = ContentManagerQS.loadFileBytes(ContentManagerQS.MANIFEST);
		if (bytes == null) {
			return;
		}
		
		boolean urlLine = false;
		String segment = null;
		Vector<String> fileList = null;
		String url;
		
	    int count = bytes.length;
	    String line;
	    int start = 0;
	    int s;
	    
	    System.out.println("LiveSegment.buildFiles");
	    
        for (int i = 0; i < count; i++) {
	    	if (bytes[i] == (byte)'\n') {
	    		line = new String(bytes, start, i - start);
	    		
				urlLine = false;

				s = line.lastIndexOf(" ");
				if (s != -1 && ContentManagerQS.isLive(line)) {
					segment = line.substring(s + 1);
					fileList = new Vector<String>();
					fileTable.put(segment, fileList);
					System.out.println(segment);
				}
				
				// Lines before the first live header are skipped because no segment is open yet.
				if (fileList != null && segment != null) {
					urlLine = ContentManagerQS.endsWithMD5(line);
				}

				if (urlLine) {
					url = line.substring(0, s);
					fileList.add(url);
					System.out.println("   " + url);
				}

	    		start = i + 1;
	    	}
	    }
	    
	}
	
	/**
	 * Already-deleted or unknown segments are left alone. Files still loading are interrupted
	 * before deletion, then status -1 is stored, announced and saved.
	 */
	public static synchronized void liveDelete(String segment) {
		Log.d(TAG,"***** liveDelete(" + segment + ")");
		if (getSegmentStatus(segment) == -1.0) return;
		Vector<ContentManagerFile> cmfiles = getFileList(segment);
		ContentManagerFile cmfile;
		for (int i = 0; i < cmfiles.size(); i++) {
			cmfile = cmfiles.elementAt(i);
			if (cmfile.loading) {
				cmfile.interrupt();
			}
			cmfile.delete();
			Log.d(TAG,"liveDelete(): delete " + cmfile.filename);
		}
		setSegmentStatus(segment, -1.0f, true, true);
	}
	
	public static synchronized void liveRestore(String segment) {
		Log.d(TAG,"***** liveRestore(" + segment + ")");
		// While a download runs, the segment is not queued and an extra worker is started instead.
		if (ContentManagerQS.isDownloading()) {
			ContentManagerQS.thisContentManager.startExtraWorker();
			return;
		}
		if (startUpdateThread == null) {
			startUpdateThread = new Thread(new LiveSegments());
			startUpdateThread.start();
		}
		segmentsToRestore.add(segment);
		// Each call pushes the start time 0.3 getTime units later, so restores requested in quick
		// succession are handled together by one pass of run().
		START_UPDATE_AT = Lepton.getTime() + 0.3;
	}
	
	/**
	 * Polls every 100 ms until START_UPDATE_AT has passed, then acts once and exits. It clears the
	 * thread reference and the queue so the next liveRestore() starts a new worker.
	 */
	public void run() {
		while (true) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			if (Lepton.getTime() < START_UPDATE_AT) continue;
			// A single queued segment with exactly one file is downloaded here directly with a
			// progress bar; otherwise all queued segments are set to 0 and handed to a full
			// update.
			if (segmentsToRestore.size() == 1 &&
					cmfileTable.get(segmentsToRestore.firstElement()).size() == 1) {
				ContentManagerQS.thisContentManager.checkConnectivity();
				// Without a connection the restore is dropped and the state is reset before
				// returning, because this path skips the cleanup after the loop.
				if (ContentManagerQS.thisContentManager.connectivity ==
						ContentManagerQS.Connectivity.NO_CONNECTIVITY) {
					TerminalError.showNonTerminal("No connectivity", "Please connect to Internet to download file");
					startUpdateThread = null;
					segmentsToRestore.clear();
					return;
				}
				String segment = segmentsToRestore.firstElement();
				setSegmentStatus(segment, 0.0f, true, true);
				UI.fireEvent("updateInProgress(true)");
				ContentManagerFile file = cmfileTable.get(segment).firstElement();
				Log.d(TAG,"cmfile to restore found " + file.filename + " MD5=" + file.md5);
				ContentManagerQS.instartTotalBytes = file.fileLengthFromManifest;
				ContentManagerQS.instartLoadedBytes = 0;
				ContentManagerQS.instartPercent = 0f;
				ContentManagerQS.LIVE_RESTORE_SINGLE_FILE = true;
				InstartProgressbar.show();
				ContentManagerQS.thisContentManager.loadURL(file.filename, file.filename, file.md5, 3, file, false);
				InstartProgressbar.hide();
				UI.fireEvent("updateInProgress(false)");
				ContentManagerQS.LIVE_RESTORE_SINGLE_FILE = false;
				// The file's stored exception decides the final status: 1 on success, or -1 on
				// failure, which makes the segment count as deleted again.
				if (file.exception == null) {
					setSegmentStatus(segment, 1.0f, true, true);
				} else {
					setSegmentStatus(segment, -1.0f, true, true);
					TerminalError.showWarningAndWait("Error", "Network Error on File Downloading", "OK");
				}
			} else {
				for (int i = 0; i < segmentsToRestore.size(); i++) {
					setSegmentStatus(segmentsToRestore.elementAt(i), 0.0f, true, true);
				}
				ContentManagerQS.UPDATE_INITIATED_BY_LIVERESTORE = true;
				ContentManagerQS.initiateUpdate();
			}
			break;
		}
		startUpdateThread = null;
		segmentsToRestore.clear();
	}
}
