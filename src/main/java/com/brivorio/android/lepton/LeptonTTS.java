package com.brivorio.android.lepton;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import java.util.List;

/**
 * One static TextToSpeech engine is shared by all instances. The JavaScript onend handler runs
 * when checkForCompletion polling sees speech stop, not from onDone.
 */
public class LeptonTTS extends UtteranceProgressListener implements TextToSpeech.OnInitListener, Runnable
 {
	private static String TAG = "TTS";
	public static TextToSpeech tts;
	public static boolean ttsOK = false; 
	public static String onend;
	private static int utterance;
	private static boolean starting = false;
	private static boolean started = false;
	private AudioTrack track = null;
	private static String currentUtteranceID;
	private static int firstUtterance;   // earlier utterances are flushed by an override
	private static LeptonTTS thisLeptonTTS;

	LeptonTTS(Context context)
	{
		Log.e(TAG, "Create LeptonTTS " + context);
		// Once an engine has initialized, later instances keep it and do not replace
		// thisLeptonTTS.
		if (ttsOK) return;
		if (Lepton.OCULUS_DEVICE)
		{
			// Only this branch names an engine and registers the progress listener, so the
			// onBeginSynthesis and onAudioAvailable callbacks below are wired up only here.
			tts = new TextToSpeech(context, this, "com.google.android.tts");
			tts.setOnUtteranceProgressListener(this);
		}
		else
		{
			tts = new TextToSpeech(context, this);
		}
		thisLeptonTTS = this;
		List<TextToSpeech.EngineInfo> engines;
		engines = tts.getEngines();
		Log.e(TAG, "LeptonTTS created. " + engines.size() + " TTS engines available.");
		for (TextToSpeech.EngineInfo engine : engines)
		{
			Log.e(TAG, "TTS engine: '"+engine.label+"' name:"+engine.name);
		}
	}
	
	// Also called by UI on every page load, which drops the API
	public static void installTTSAPI()
	{
			if (ttsOK && UI.webView!=null)
			{ 	// JavaScript API for TTS
				UI.execute("function canSpeak() { return true; }");
				UI.execute("function abortSpeech() { leptontts.abortSpeech(); }");
				// onend.toString() sends the function's source text; speak() makes a call of the
				// function out of it.
				UI.execute("function sayText( text, onend ) { leptontts.sayText(text,onend.toString()); }");
				Log.w(TAG,"LeptonTTS API installed");
			}
	}

	public void run()
	{
		try {
			// ttsOK is set later by onInit, so this waits before checking. If init has not
			// succeeded after one second, the JavaScript API waits for the next page load.
			Thread.sleep(1000);
			installTTSAPI();
		} catch (InterruptedException e) {
			System.err.println(e);
		}
	}
	
 	public static void shutdown()
	{
  		// tts is cleared whether or not it was set.
  		if (tts!=null)	tts.shutdown(); tts = null;
   		ttsOK = false;
   		Log.e(TAG,"LeptonTTS shutdown");
   	}

 	public static void speak(String txt, String onendArg, Boolean override)
	{
		if (ttsOK)
		{
			// An override cuts off speech that is still playing, so that speech's handler runs
			// now, before onend is replaced.
			if (override && started && tts.isSpeaking())
			{
				Log.e(TAG,"LeptonTTS calls onend handler: " + onend);
				UI.execute(onend);
			}

			// Get a function name for onend; an anonymous or arrow function is called from its source
			int nameEnd = onendArg.indexOf("(");
			onend = onendArg.startsWith("function ") && nameEnd > 9 ? onendArg.substring(9, nameEnd).trim() + "()" : "(" + onendArg + ")()";
			Log.e(TAG,"LeptonTTS speak: "+txt);

			// Generate unique utteranceID
			if (override) firstUtterance = utterance;
			currentUtteranceID = "ID" + utterance++;

			if (override)
				tts.speak(txt, TextToSpeech.QUEUE_FLUSH, null, currentUtteranceID);
			else		
				tts.speak(txt, TextToSpeech.QUEUE_ADD, null, currentUtteranceID);
			
			// isSpeaking() may still be false right after speak(), so completion is not tested
			// until speaking has been seen.
			starting = true;
		}
	}
	
	/**
	 * Called repeatedly. starting becomes started once the engine reports speaking, and onend
	 * fires once when it stops.
	 */
	public static void checkForCompletion()
	{
		if (tts==null || !ttsOK) return;
		if (starting && tts.isSpeaking())
		{
			started=true; starting=false;  // speech actually starting
		}
		if (started && !tts.isSpeaking())
		{
			Log.e(TAG,"LeptonTTS calls onend handler: " + onend);
			UI.execute(onend);
			started=false;
		}
	}
	
 	public static void interrupt()
	{
		if (ttsOK && tts!=null && tts.isSpeaking())
		{
			tts.stop();
			started = false; // checkForCompletion must not call onend again
			Log.e(TAG,"LeptonTTS calls onend handler: " + onend);
			UI.execute(onend);
		}
	}

	
	// InitListener method
	public void onInit(int status)  
	{
		Log.e(TAG,"LeptonTTS onInit status="+status);
		if (status == TextToSpeech.SUCCESS)
		{
			ttsOK = true;
			Log.w(TAG,"LeptonTTS initialized successfully");
		}
		else
		{
			Log.e(TAG,"LeptonTTS initialization failed");
 			ttsOK = false;
		}
	}
	
	////////////// methods for UtteranceProgressListener ///////////////
	
    public void onRangeStart(String utteranceId, int start, int end, int frame)
    {
    }
      
    public void onBeginSynthesis(String utteranceId, int sampleRateInHz, int audioFormat, int channelCount)
    {
        Log.w(TAG,"***** onBeginSynthesis format="+audioFormat+"  channels="+channelCount);
 		if (audioFormat == AudioFormat.ENCODING_PCM_8BIT)
			Log.w(TAG,"***** onBeginSynthesis format=AudioFormat#ENCODING_PCM_8BIT");
 		if (audioFormat == AudioFormat.ENCODING_PCM_16BIT)
			Log.w(TAG,"***** onBeginSynthesis format=AudioFormat#ENCODING_PCM_16BIT");
 		if (audioFormat == AudioFormat.ENCODING_PCM_FLOAT)
			Log.w(TAG,"***** onBeginSynthesis format=AudioFormat#ENCODING_PCM_FLOAT");
		int bufferSize = AudioTrack.getMinBufferSize( sampleRateInHz, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // One AudioTrack is reused for every utterance; the synthesis of an override flushes
        // whatever is still buffered, while queued utterances follow what is buffered.
        if (track == null) 
        {
            track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRateInHz, AudioFormat.CHANNEL_OUT_MONO, audioFormat, bufferSize, AudioTrack.MODE_STREAM);
            track.play();
           	Log.w(TAG,"***** AudioTrack created");
        }
       	else
       	{
		    if (track != null && Integer.parseInt(utteranceId.substring(2)) == firstUtterance)  track.flush();
       	}
    }
        
	public void onAudioAvailable(String utteranceId, byte[] audio) 
 	{
		// Audio from an utterance superseded by an override is discarded and the track flushed;
		// utterances queued after it are written.
		if (Integer.parseInt(utteranceId.substring(2)) < firstUtterance)
		{
		    if (track != null)  track.flush();
			return;
		}
	    track.write(audio, 0, audio.length);
    }

	public void onDone(String utteranceId)
	{
 		Log.w(TAG,"***** onDone");
    }

	public void onError(String utteranceId, int errorCode)
	{
		Log.w(TAG,"***** onError "+errorCode);
	}

	public void onError(String utteranceId)
	{
		Log.w(TAG,"***** onError ");
   }

	public void onStart(String utteranceId)
	{
    }

	public void onStop(String utteranceId, boolean interrupted)
	{
    }
	    
}
