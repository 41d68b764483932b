// Part of the host under Robolectric, standing in for the device's speech engine: Robolectric's
// TextToSpeech never speaks; this one speaks each text for 60 ms a character on the device's clock,
// after what is queued before it, until it is stopped.
package com.brivorio.android.lepton.vce3d;

import android.os.Bundle;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

@Implements(TextToSpeech.class)
public class ShadowSpeechEngine extends ShadowTextToSpeech
{
    private long speakingUntil;

    @Implementation
    @Override
    protected int speak(CharSequence text, int queueMode, Bundle params, String utteranceId)
    {
        long now = SystemClock.uptimeMillis();
        long start = queueMode == TextToSpeech.QUEUE_ADD ? Math.max(now, speakingUntil) : now;
        speakingUntil = start + 60L * text.length();
        return super.speak(text, queueMode, params, utteranceId);
    }

    @Implementation
    protected boolean isSpeaking()
    {
        return SystemClock.uptimeMillis() < speakingUntil;
    }

    @Implementation
    @Override
    protected int stop()
    {
        speakingUntil = 0;
        return super.stop();
    }
}
