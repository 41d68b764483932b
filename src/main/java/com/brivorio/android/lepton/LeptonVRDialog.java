/*
 * Draws a text line or a list of menu items into a power-of-two bitmap and shows it as one VR
 * image, built by LeptonVRImage.createVRImage from the shared imagePars array under the fixed name
 * dialogName. createVRDialog and createVRMenu store the new image in the static dialog field.
 * setVRDialogMessage, setPercent and showFPS later redraw its bitmap, and dismissVRDialog deletes
 * the image by name and clears dialog. When Lepton.CONTAINERVR is set, the text goes to Lepton's
 * ContainerVR display instead and no image is built.
 */
package com.brivorio.android.lepton;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;

import java.util.Hashtable;

public class LeptonVRDialog {

	private static String TAG = "Lepton";
	/**
	 * Image built by the last createVRDialog or createVRMenu call; setVRDialogMessage, setPercent,
	 * renderVRDialog, dismissVRDialog and showFPS do nothing while it is null.
	 */
	public static LeptonVRImage dialog;
	/**
	 * Time of the last setPercent redraw on Lepton.getTime's clock; together with prevPercent it
	 * throttles those redraws.
	 */
	private static double lastTime;
	private static float prevPercent;
	private static LeptonVRImage fpsDialog;
	private static int[] texID = {-1};
	/**
	 * Every image built here carries this name, so dismissVRDialog and showFPS reach it through
	 * LeptonVRImage by name rather than through the dialog field.
	 */
	public static String dialogName = "$$$VRDialog";
	/**
	 * Positional parameters for LeptonVRImage.createVRImage. Indices 4, 5 and 9 are rewritten on
	 * every create. Index 1 is set to "menu" by createVRMenu and back to "hud" by createVRDialog.
	 */
	private static String[] imagePars = {"undefined","hud",dialogName,dialogName,"undefined","undefined","camera","0.0","0.0","undefined","undefined","undefined","undefined","undefined","undefined","undefined","undefined","undefined","true"};
	/**
	 * Font size of the last create, reused when setVRDialogMessage and setPercent redraw the
	 * bitmap.
	 */
	public static int fontSize;
	/**
	 * Text of the last createVRDialog, which setPercent puts before the percentage; createVRMenu
	 * leaves it unchanged.
	 */
	public static String message;

	public static String getMessage()
	{
		return message;
	}

	/**
	 * Colour components run from 0 to 1 and are scaled by (int)(c*255), so 0.5 gives 127. The
	 * bitmap is the text's bounding box plus 5 pixels of padding per side, then passed through
	 * LeptonMaterial.powerOfTwo; a 180x30 box gives 190x40 before that step.
	 */
	public static Bitmap createBitmap(float bkgr, float bkgg, float bkgb, float colr, float colg, float colb, String message, String font, int fontSize)
	{
       Typeface tf = Typeface.create(font, Typeface.NORMAL);
        
        Paint textPaint = new Paint( Paint.ANTI_ALIAS_FLAG );
        textPaint.setTypeface(tf);
        textPaint.setTextSize(fontSize);
        textPaint.setARGB( 255, (int)(colr*255.0f),(int)(colg*255.0f), (int)(colb*255.0f));
        	
        int p = 5;
        float textWidth = textPaint.measureText(message);
        Rect bounds = new Rect();
        textPaint.getTextBounds(message, 0, message.length(), bounds);
        int iw = bounds.width() + 2*p;
        int ih = bounds.height() + 2*p;
        
        // Increase to next power of two
        int w = LeptonMaterial.powerOfTwo(iw);
        int h = LeptonMaterial.powerOfTwo(ih);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        canvas.drawARGB( 255, (int)(bkgr*255.0f),(int)(bkgg*255.0f), (int)(bkgb*255.0f));
        
        // x and y are the margins that centre the bounding box. drawText places the baseline at
        // h-y, so glyph parts below the baseline extend into the bottom margin.
        int x = (w-bounds.width())/2;
        int y = (h-bounds.height())/2;
        canvas.drawText(message, 0, message.length(), x, h-y, textPaint);

        return bitmap;
	}
	
	public static LeptonVRImage createVRDialog(float bkgr, float bkgg, float bkgb, float colr, float colg, float colb, String message, String font, int fontSize)
	{
		Log.d(TAG,"createVRDialog for text:'"+message+"'");
 		// Returns null here, so callers must accept a null result while ContainerVR is active.
 		if (Lepton.CONTAINERVR) { Lepton.showInContainerVR(message); return null; }
 		
 		Bitmap bitmap = createBitmap(bkgr, bkgg, bkgb, colr, colg, colb, message, font,fontSize);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        imagePars[1]="hud";
        // Without a model, width, height and the value at index 9 are pixel counts. With a model
        // they are divided by MODEL.mm, so mm = 2 turns a 256-pixel width into "128.0".
        if (Lepton.MODEL==null)
        {
        	imagePars[4] = Integer.toString(w);
        	imagePars[5] = Integer.toString(h);
        	imagePars[9] = "500";
        }
        else
        {
        	float mm = Lepton.MODEL.mm;
        	imagePars[4] = Float.toString(w/mm);
        	imagePars[5] = Float.toString(h/mm);
        	imagePars[9] = Float.toString(500/mm);
        }

		dialog = LeptonVRImage.createVRImage(imagePars);
		dialog.VRDialog = true;
		dialog.setVRImageBitmap(bitmap);
		dialog.followTheta = true;
		LeptonVRDialog.message = message;
		LeptonVRDialog.fontSize = fontSize;
		return dialog;
	}

	/**
	 * Sizes every line by the bounds of the widest item plus 15 pixels of padding per side, then
	 * stacks one line per item. items must hold at least one entry, since the height is divided by
	 * its count.
	 */
	public static Bitmap createBitmapMenu(float bkgr, float bkgg, float bkgb, float colr, float colg, float colb, String[] items, String font, int fontSize)
	{
       Typeface tf = Typeface.create(font, Typeface.NORMAL);
        
        Paint textPaint = new Paint( Paint.ANTI_ALIAS_FLAG );
        textPaint.setTypeface(tf);
        textPaint.setTextSize(fontSize);
        textPaint.setARGB( 255, (int)(colr*255.0f),(int)(colg*255.0f), (int)(colb*255.0f));
        	
        int p = 15;

        Rect maxBounds = new Rect();
        int maxWidth = 0;
        for (int item=0; item<items.length; item++)
        {
	        Rect bounds1 = new Rect();
	        textPaint.getTextBounds(items[item], 0, items[item].length(), bounds1);
	        // Only width picks maxBounds, so the line height comes from the widest item, not from
	        // the tallest.
	        if (bounds1.width()>maxWidth)
	        {
	        	maxBounds = bounds1;
	        	maxWidth = bounds1.width();
	        }
        }
        for (int item=0; item<items.length; item++)
        {
        	Log.w(TAG, item+": Item:"+items[item]+" length="+items[item].length());
        }

        int nrItems = items.length;
        int iw = maxBounds.width() + 2*p;
        int ih = maxBounds.height() + 2*p;
        
        // Increase to next power of two
        int w = LeptonMaterial.powerOfTwo(iw);
        // Worked example: three items whose widest box is 30 high give ih = 60 and a height of 180
        // before powerOfTwo.
        int h = LeptonMaterial.powerOfTwo(ih*nrItems);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        canvas.drawARGB( 255, (int)(bkgr*255.0f),(int)(bkgg*255.0f), (int)(bkgb*255.0f));
        String message;
        int x = (w-maxBounds.width())/2;
        int y = (h/nrItems-maxBounds.height())/2;
        int yOffset = 0;
        // Integer division: a 256-pixel bitmap with three items gives lineHeight 85, leaving one
        // unused row at the top.
        int lineHeight = h/nrItems;
        for (int item=0; item<items.length; item++)
        {
	        message = items[item];
	        // yOffset grows with each item, so item 0 is drawn on the bottom line and later items
	        // above it. With h = 256, lineHeight 85 and y = 27, the baselines are 229, 144 and 59.
	        canvas.drawText(message, 0, message.length(), x, h-y-yOffset, textPaint);
	        yOffset += lineHeight;
        }
        return bitmap;
	}
	
	public static LeptonVRImage createVRMenu(float bkgr, float bkgg, float bkgb, float colr, float colg, float colb, String[] items, String font, int fontSize)
	{
 		if (Lepton.CONTAINERVR) { Lepton.showMenuInContainerVR(items); return null; }
 		
 		Bitmap bitmap = createBitmapMenu(bkgr, bkgg, bkgb, colr, colg, colb, items, font,fontSize);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        imagePars[1]="menu";
        if (Lepton.MODEL==null)
        {
        	imagePars[4] = Integer.toString(w);
        	imagePars[5] = Integer.toString(h);
        	imagePars[9] = "500";
        }
        else
        {
        	float mm = Lepton.MODEL.mm;
        	imagePars[4] = Float.toString(w/mm);
        	imagePars[5] = Float.toString(h/mm);
        	imagePars[9] = Float.toString(500/mm);
        }

		dialog = LeptonVRImage.createVRImage(imagePars);
		dialog.VRDialog = true;
		dialog.setVRImageBitmap(bitmap);
		// Unlike a plain dialog, a menu is made active, depth-masked and given a fresh sensor
		// table.
		dialog.active = true;
		dialog.depthMask = true;
		dialog.sensors = new Hashtable<String,LeptonVRImage.Sensor>();
		dialog.followTheta = true;
		
		// One sensor per item, keyed by the item index as a string, spanning 0 to 1 in the first
		// coordinate and a 1/n slice of the second. t starts at 1, so for three items sensor "0"
		// spans 0.667 to 1, "1" spans 0.333 to 0.667 and "2" spans 0 to 0.333.
		float sensorFactor = 1.0f/items.length;
		LeptonVRImage.Sensor sensor;
		float t = 1.0f;
		for (int i=0; i<items.length; i++)
		{
			String sensorName = ""+i;
			Log.w(TAG,"createVRMenu sensorID="+sensorName);
			sensor = new LeptonVRImage.Sensor(dialog,sensorName, 0.0f,t-sensorFactor, 1.0f,t);
			dialog.sensors.put(sensorName,sensor);
			t = t-sensorFactor;
		}

		LeptonVRDialog.fontSize = fontSize;
		return dialog;
	}

	public static void setVRDialogAlpha(float alpha)
	{
		dialog.alpha = alpha;
	}

	public static void setVRDialogMessage(String msg)
	{
 		if (Lepton.CONTAINERVR) { Lepton.showInContainerVR(msg); return; }
 		if (dialog == null) return;
        Log.w(TAG, "setVRDialogMessage: "+msg);
		// Redraws white on black in Arial at the stored fontSize, whatever colours and font the
		// dialog was created with.
		Bitmap bitmap = createBitmap(0,0,0,1,1,1,msg, "Arial",fontSize);
		dialog.setVRImageBitmap(bitmap);
	}

	public static void setPercent(float percentArg)
	{
		if (dialog== null)  return;
		// Truncates to one decimal, so 42.37 becomes 42.3.
		float percent = (int)(percentArg*10)/10.0f;
		// && binds tighter than ||, so a value of exactly 100 bypasses the throttle. Any other
		// value redraws only when the truncated value changed and more than 0.1 has passed since
		// the last redraw.
		if (percentArg == 100 || percent != prevPercent  &&  Lepton.getTime()-lastTime>0.1)
		{
			String percText = message + ": " + percent + "%";
			Bitmap bitmap = createBitmap(0,0,0,1,1,1,percText,"Arial",fontSize);
			dialog.setVRImageBitmap(bitmap);
			prevPercent = percent;
			// A redraw also restores full opacity after any setVRDialogAlpha fade.
			dialog.alpha = 1.0f;
			lastTime = Lepton.getTime();
		}
	}

	public static void renderVRDialog()
	{
		if (dialog==null) return;
		LeptonVRImage.renderImages(true);
	}
	
	public static void dismissVRDialog()
	{
 		if (Lepton.CONTAINERVR) { Lepton.showInContainerVR(""); return; }
 		// On a version mismatch the dialog field stays set and the image is not deleted.
 		if (LeptonRenderer.VERSION_MISMATCH_ERROR) return;
 		if (dialog==null) return;
 		Log.e(TAG, "dismissVRDialog"); 
	 	LeptonVRImage.deleteVRImage(new String[]{"",dialogName});
	 	dialog = null;
	}

	public static void showFPS(int fps)
	{
		// The FPS counter only appears while some dialog is shown.
		if (dialog==null) return;

		String msg = Integer.toString(fps);
		if (fpsDialog==null || fpsDialog.deleted)
		{
			Log.e(TAG,"**************** Create FPS dialog");
			// createVRDialog also stores the FPS image in dialog and overwrites message and
			// fontSize; the image is then moved by name. Later calls only redraw it, at font size
			// 40 rather than 25, until the image is marked deleted.
			fpsDialog = createVRDialog(0,0,0,1,1,1,msg,"Arial",25);
			LeptonVRImage.setVRImagePosition(new String[]{"",dialogName,"150","150","400","undefined","undefined"});
		}
		else
		{
			Bitmap bitmap = createBitmap(0,0,0,1,1,1,msg, "Arial",40);
			fpsDialog.setVRImageBitmap(bitmap);
		}
	}


}
