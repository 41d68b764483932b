package com.brivorio.android.lepton;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * Background pass that gzips .ktx and .bin files (and .astc.pvr when enabled) in place under the
 * app directory.
 */
public class RetroactiveCompression implements Runnable {

	private byte[] buffer = new byte[4 * 1024 * 1024];

	/**
	 * Static, so stop() reaches the running instance; run() resets the counters.
	 */
	private static int compressedKTX, compressedBIN, totalKTX, totalBIN;
	private static volatile boolean stopped;

	private void compressDir(File startDir, String dirName) {
		File[] files = startDir.listFiles();
		for (int i = 0; i < files.length; i++) {
			if (stopped) return;
			File fileEntry = files[i];
			if (fileEntry.isDirectory()) {
				compressDir(fileEntry, dirName + "/" + fileEntry.getName());
				if (stopped) return;
			} else {
				String name = fileEntry.getName().toLowerCase();
				if (name.endsWith(".ktx") || name.endsWith(".bin") || (Lepton.KEEP_GZIPPED_ASTC && name.endsWith(".astc.pvr"))) {
					if (name.contains("*")) continue;

					try {
						DataInputStream in = new DataInputStream(new FileInputStream(fileEntry));
						in.read(buffer, 0, 2);
						// Gzip data starts with bytes 31, 139; such files are skipped, so
						// rerunning after an interrupted pass only compresses what is left.
						// Files shorter than those two bytes are skipped as well.
						if (fileEntry.length() < 2 || (buffer[0] == 31 && buffer[1] == (byte)139)) {
							in.close();
							continue;  // Already compressed
						}

						int length = (int)fileEntry.length();
						// Grows the buffer to the file length plus 1 MiB; it never shrinks during
						// the run.
						if (length > buffer.length) {
							// Keep the two bytes already read from the file
							byte[] newBuffer = new byte[length + 1024 * 1024];
							newBuffer[0] = buffer[0];
							newBuffer[1] = buffer[1];
							buffer = newBuffer;
							Log.d(TAG, "Reallocate compression buffer to " + buffer.length);
						}
						in.readFully(buffer, 2, length - 2);
						in.close();

						// Last stop check before writing; once writing starts, the file is finished.
						// The gzipped data goes to a side file that then replaces the original, so
						// a failed write leaves the original whole.
						if (stopped) return;
						File gzippedFile = new File(fileEntry.getPath() + ".part");
						GZIPOutputStream out = new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(gzippedFile)));
						out.write(buffer, 0, length);
						out.close();
						gzippedFile.renameTo(fileEntry);
						Log.d(TAG, "Compressed " + dirName + File.separator + fileEntry.getName() + " new length=" + fileEntry.length());

						if (name.endsWith(".ktx")) {
							totalKTX += length;
							compressedKTX += fileEntry.length();
						}
						if (name.endsWith(".bin")) {
							totalBIN += length;
							compressedBIN += fileEntry.length();
						}
					} catch (IOException e) {
						e.printStackTrace(System.err);
					}
				}
			}
		}
	}

	@Override
	public void run() {
		stopped = false;
		compressedKTX = compressedBIN = totalKTX = totalBIN = 0;
		compressDir(new File(ContentManagerQS.APP_DIR), ContentManagerQS.ROOT_DIR);
		// A ratio prints NaN when no file of that type was compressed.
		Log.d(TAG, "Retroactive compression ended KTX compression ratio=" + (float)compressedKTX / (float)totalKTX + " BIN compression ratio=" + (float)compressedBIN / (float)totalBIN);
		// The marker is written only after a full pass, so a stopped run is repeated by the next
		// compressAll().
		if (stopped) return;

		try {
			ContentManagerQS.write(ContentManagerQS.RETRO_COMPRESSION_FILE, "compressed".getBytes());
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
	}

	public static void compressAll() {
		if (!Lepton.KEEP_GZIPPED) return;
		if (ContentManagerQS.loadFileBytes(ContentManagerQS.RETRO_COMPRESSION_FILE) != null) {
			Log.d(TAG, "Retroactive compression skipped, nothing to do.");
			return;
		}
		RetroactiveCompression rc = new RetroactiveCompression();
		Thread t = new Thread(rc);
		t.start();
	}

	public static void stop() {
		stopped = true;
	}

	static private String TAG = "Lepton";
}
