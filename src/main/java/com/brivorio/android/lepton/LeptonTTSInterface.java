/*
 * Bridges page JavaScript to LeptonTTS: sayText always speaks as an override that flushes queued
 * speech, and abortSpeech interrupts it.
 */
package com.brivorio.android.lepton;

import android.webkit.JavascriptInterface;

public class LeptonTTSInterface
{
  	private static String TAG = "Lepton";

	public LeptonTTSInterface() {
	}
	
	@JavascriptInterface
	public void sayText( String text, String onEnd )
	{
		LeptonTTS.speak(text, onEnd, true);
	}
	
	@JavascriptInterface
	public void abortSpeech()
	{
		LeptonTTS.interrupt();
	}

}
