/*
 * Wraps Android text-to-speech in a check-then-create sequence: checkTextToSpeech starts the
 * engine's voice-data check for a result, the activity passes that result code to
 * createTextToSpeechInstance, and onInit then sets the locale once the engine is ready. The engine
 * lives in a static field, so the static speak method and cleanUp act on whichever instance was
 * created last.
 */
package com.solsazo.common;

import android.app.Activity;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.Locale;

public class TextToSpeechHelper implements TextToSpeech.OnInitListener
{
    /**
     * Shared by all instances and null until createTextToSpeechInstance gets a passing result, so
     * speak before then does nothing.
     */
    private static TextToSpeech TTS;
    private Activity activity;
    private Locale locale;

    public TextToSpeechHelper(Activity activity, Locale locale)
    {
        this.activity = activity;
        this.locale = locale;
    }

    public void checkTextToSpeech(int requestCode)
    {
        Intent intent = new Intent();
        intent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
        activity.startActivityForResult(intent, requestCode);
    }
    
    public void createTextToSpeechInstance(int resultCode)
    {
        if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) 
        {
            // success, create the TTS instance
            TTS = new TextToSpeech(activity, this);
        } 
        else 
        {
            // missing data, install it
            Intent installIntent = new Intent();
            installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
            activity.startActivity(installIntent);
        }
    }
    
    public static void speak(String speech)
    {
        if (TTS != null)
        {
            // QUEUE_FLUSH drops any utterance still playing or queued, so each call replaces the
            // previous speech.
            TTS.speak(speech, TextToSpeech.QUEUE_FLUSH, null);
        }
    }
    
    @Override
    public void onInit(int status) 
    {       
        if (status == TextToSpeech.SUCCESS)
        {
            int result = TTS.setLanguage(locale);
            
            if (result == TextToSpeech.LANG_MISSING_DATA
                    || result == TextToSpeech.LANG_NOT_SUPPORTED) 
            {
               // Language data is missing or the language is not supported.
               Log.e("", "Language is not available.");
            } 
        } 
        else
        {
            // Initialization failed.
            Log.e("", "Could not initialize TextToSpeech.");
        }
    }
    
    public void cleanUp()
    {
        if (TTS != null)
        {
            // Stops any speech first, then releases the engine; the static field still holds the
            // released instance afterwards.
            TTS.stop();
            TTS.shutdown();
        }
    }
}
