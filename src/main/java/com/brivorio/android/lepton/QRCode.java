package com.brivorio.android.lepton;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Started by scan(); each scan result ends the activity and is reported to the UI as a "QR(text)"
 * event.
 */
public class QRCode extends Activity implements ZXingScannerView.ResultHandler {
	private ZXingScannerView mScannerView;

	@Override
	public void onCreate(Bundle state) {
	    super.onCreate(state);
		Log.w("Lepton", "QRCode activity created");
	    mScannerView = new ZXingScannerView(this);   // Programmatically initialize the scanner view
	    setContentView(mScannerView);                // Set the scanner view as the content view
	}

	@Override
	public void onResume() {
	    super.onResume();
	    // The handler and camera are set up on every resume and the camera is stopped on pause, so
	    // it is only held while visible.
	    mScannerView.setResultHandler(this); // Register ourselves as a handler for scan results.
	    mScannerView.startCamera();          // Start camera on resume
		Log.w("Lepton", "QRCode activity resumed");
	}

	@Override
	public void onPause() {
	    super.onPause();
	    mScannerView.stopCamera();           // Stop camera on pause
		Log.w("Lepton", "QRCode activity paused");
	}

	@Override
	public void handleResult(Result rawResult) {
	    Log.w("Lepton", "QR Code " + rawResult.getText()); // Prints Scan Results

		Intent resultIntent = new Intent();
		resultIntent.putExtra("0", rawResult.getText());

		setResult(Activity.RESULT_OK, resultIntent);
		finish();

		// finish() does not stop this method, so the event still fires after the activity is asked
		// to close.
		UI.fireEvent("QR(" + rawResult.getText() + ")");
	}

	public static void scan() {
		Log.w("Lepton", "QR Scanner started");
		Intent myIntent = new Intent(Lepton.activity, QRCode.class);
		Lepton.activity.startActivity(myIntent);
	}
}
