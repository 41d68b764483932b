/*
 * Saves the current GL frame as a JPEG in the public Pictures folder and asks the media scanner to
 * index it. capture gives vibration and sound feedback, then readPixelBuffer fills the shared
 * LeptonRenderer.PIXEL_BUFFER from the framebuffer in Bitmap pixel layout. capture wraps that
 * buffer in a Bitmap, compresses it to a file and hands the file to addPicToGallery. Because it
 * calls glReadPixels, capture has to run on the thread that holds the current GL context.
 */
package com.brivorio.android.lepton;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.Environment;
import android.os.Vibrator;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.IntBuffer;
import java.util.Date;

public class Screenshot {
	static String TAG = "Lepton";

	/**
	 * num is appended after the time stamp, so two captures within the same second get distinct
	 * names when given different numbers.
	 */
	public static void capture(int num) {
		Vibrator v = (Vibrator) Lepton.context.getSystemService(Context.VIBRATOR_SERVICE);
		// vibrate
		long milliseconds = 100;
		v.vibrate(milliseconds);
		
		Lepton.shootSound();

		int glWidth = LeptonRenderer.framebufferWidth;
		int glHeight = LeptonRenderer.framebufferHeight;

		readPixelBuffer(glWidth, glHeight);

		// The bitmap covers the full width×height buffer, including the rows below the read area
		// that readPixelBuffer does not write.
		Bitmap screenShot = Bitmap.createBitmap(LeptonRenderer.PIXEL_BUFFER, glWidth, glHeight, Bitmap.Config.ARGB_8888);

		Date dt = new Date();
		
		// The date fields are joined with no separators or zero padding.
		String filename = "AR_"+ dt.getYear()+ dt.getMonth()+dt.getDay() +"_"+dt.getHours()+dt.getMinutes()+dt.getSeconds()+"."+num+".jpg";
		
		// storing captured picture in phone's gallery
        File storageLocation = Environment.getExternalStoragePublicDirectory(
        		Environment.DIRECTORY_PICTURES);

        File file = new File(storageLocation, filename);

        // A failure while writing is only printed; the path is still logged and broadcast to the
        // scanner afterwards.
        try{
        FileOutputStream fileOutputStream = new FileOutputStream(file);
        screenShot.compress(Bitmap.CompressFormat.JPEG,  
                95, fileOutputStream);   
        fileOutputStream.close();
        Log.d(TAG, "JPEG compressed "+file.length()+" bytes");
        } 
        catch (Exception ex) {  
            System.err.println(ex);  
        }  
        String url = file.getAbsolutePath();

		Log.d(TAG, "Screenshot captured "+url);
		
		Uri uriFilePath = Uri.fromFile(file);
		addPicToGallery(Lepton.activity, uriFilePath); 
	}

	/**
	 * Fills PIXEL_BUFFER with width*height ARGB pixels but reads only the lower
	 * height−TOOLBAR_HEIGHT rows of the framebuffer.
	 */
	private static void readPixelBuffer(int width, int height) {
		double t = Lepton.getTime();
		// The shared buffer is reused across captures and reallocated only when the framebuffer
		// size changes.
		if (LeptonRenderer.PIXEL_BUFFER == null || LeptonRenderer.PIXEL_BUFFER.length != width * height) {
			LeptonRenderer.PIXEL_BUFFER = new int[width*height];
		}
		int[] pixelBufferSrc = new int[width*(height-LeptonRenderer.TOOLBAR_HEIGHT)];
		GLES20.glReadPixels(0, 0, width, height-LeptonRenderer.TOOLBAR_HEIGHT, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, IntBuffer.wrap(pixelBufferSrc));
		// flip vertically and swap the red and blue channels for the bitmap
		for(int h = 0; h < height-LeptonRenderer.TOOLBAR_HEIGHT; h++) {
			for(int w = 0; w < width; w++) {
				// GL returns rows bottom-up, so output row h takes source row
				// (height−TOOLBAR_HEIGHT−1−h); e.g. with height 800 and toolbar 100, row 0 comes
				// from source row 699, and output rows 700–799 are not written.
				int pix = pixelBufferSrc[(height-h-1-LeptonRenderer.TOOLBAR_HEIGHT) * width + w];
				int red = (pix >> 16) & 0xff;
				int blue = pix & 0xff;
				int green = (pix >> 8) & 0xff;
				int alpha = 0xff;
				// Moves bits 16–23 to bits 0–7 and bits 0–7 to bits 16–23, keeps the green byte
				// and forces alpha to 0xff so the bitmap is opaque.
				int rgb =  (alpha << 24) | (green << 8) | (blue << 16) | red;
				LeptonRenderer.PIXEL_BUFFER[h * width + w] = rgb;
			}
		}
		 t = Lepton.getTime() - t;
		 Log.w(TAG, "readPixelBuffer time="+t);
	}

    /**
     * The scan broadcast makes the gallery index the file that was just written.
     */
    public static void addPicToGallery(Context context, Uri photoUri) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(photoUri);
        context.sendBroadcast(mediaScanIntent);
    }	
	
	/**
	 * Rearranges PIXEL_BUFFER in place for a Surface rotation; any other value leaves it
	 * unchanged. For 90 and 270 the result has width rows of height pixels, so the two dimensions
	 * swap.
	 */
	private static void rotatePixelBuffer(int width, int height, int screen_rotation) {
		int[] pixelBufferCopy = new int[width*height];
		// Works from a copy because writing in place would overwrite source pixels that are still
		// to be read.
		System.arraycopy(LeptonRenderer.PIXEL_BUFFER, 0, pixelBufferCopy, 0, width*height);
		if (screen_rotation == Surface.ROTATION_180) {
			for(int h = 0; h < height; h++) {
				for(int w = 0; w < width; w++) {
					// At 180 degrees, output (0,0) takes the source's last pixel at (height−1,
					// width−1).
					LeptonRenderer.PIXEL_BUFFER[h * width + w] = pixelBufferCopy[(height - h - 1) * width + (width - w - 1)];
				}
			}
		}
		else if (screen_rotation == Surface.ROTATION_270) {
			for(int h = 0; h < width; h++) {
				for(int w = 0; w < height; w++) {
					// At 270, output row h, column w takes source row w, column width−1−h, so
					// output row 0 is the source's rightmost column read top to bottom.
					LeptonRenderer.PIXEL_BUFFER[h * height + w] = pixelBufferCopy[w * width + (width - h - 1)];
				}
			}
		}
		else if (screen_rotation == Surface.ROTATION_90) {
			for(int h = 0; h < width; h++) {
				for(int w = 0; w < height; w++) {
					// At 90, output row h, column w takes source row height−1−w, column h, so
					// output row 0 is the source's leftmost column read bottom to top.
					LeptonRenderer.PIXEL_BUFFER[h * height + w] = pixelBufferCopy[(height - w - 1) * width + h];
				}
			}
		}

	}
}
