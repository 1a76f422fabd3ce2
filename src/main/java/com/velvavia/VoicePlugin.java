/*
 * Gives Cordova JavaScript access to Android text-to-speech through the actions say, shutUp and
 * getAvailableVoicesForLanguage. The engine is created in pluginInitialize and finishes
 * initializing asynchronously. A say request that arrives before then is parked in sayWhenReady
 * and spoken from the init callback. Both paths synchronize on the plugin, so a request cannot
 * fall between the ready check and the flag being set.
 */
package com.velvavia;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class VoicePlugin extends CordovaPlugin {

    public static final String ACTION_SAY = "say";
    public static final String ACTION_SHUT_UP = "shutUp";
    public static final String ACTION_GET_AVAILABLE_VOICES_FOR_LANGUAGE = "getAvailableVoicesForLanguage";
    private TextToSpeech tts;
    /**
     * Set once by the init callback, whatever status it reports.
     */
    private boolean ttsReady;
    /**
     * Arguments of the latest say request received before init: text, language, rate, pitch, wait
     * flag, media-stream flag and callback.
     */
    private Object[] sayWhenReady;

    @Override
    public void pluginInitialize() {
        tts = new TextToSpeech(cordova.getActivity().getApplicationContext(), new TextToSpeech.OnInitListener() {
            public void onInit(int status) {
                synchronized (VoicePlugin.this) {
                    ttsReady = true;
                    if (VoicePlugin.this.sayWhenReady != null) {
                        say(VoicePlugin.this.sayWhenReady);
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        tts.shutdown();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals(ACTION_SAY)) {
            String text = args.getString(0);
            String language = args.getString(1);
            float speechRate = (float) args.getDouble(2);
            float pitch = (float) args.getDouble(3);
            boolean waitUntilFinished = args.getBoolean(4);
            boolean useMediaStream = args.getBoolean(5);
            // The order here must match the indexes that say reads.
            final Object[] sayAtts = {text, language, speechRate, pitch, waitUntilFinished, useMediaStream, callbackContext};

            // Until the TTS engine is initialized, only the most recent request is kept
            synchronized (this) { if (ttsReady) say(sayAtts); else this.sayWhenReady = sayAtts; }
            // Success is reported once the request is spoken or parked, before speech starts, and
            // say sends another OK result to the same callback.
            callbackContext.success();
        } else if (action.equals(ACTION_SHUT_UP)) {
            tts.stop();
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
        } else if (action.equals(ACTION_GET_AVAILABLE_VOICES_FOR_LANGUAGE)) {
            JSONArray voices = new JSONArray();
            // A voice matches only when its locale's string form equals the argument exactly, e.g.
            // en_CA.
            for (Voice voice : tts.getVoices()) {
                if (voice.getLocale().toString().equals(args.getString(0))) voices.put(voice.getName());
            }
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, voices));
        } else {
            // Returning false tells Cordova the action is unknown.
            return false;
        }
        return true;
    }

    private void say(Object[] sayAtts) {
        String text = (String) sayAtts[0];
        String language = (String) sayAtts[1];
        float speechRate = (Float) sayAtts[2];
        float pitch = (Float) sayAtts[3];
        boolean waitUntilFinished = (Boolean) sayAtts[4];
        boolean useMediaStream = (Boolean) sayAtts[5];
        // The alarm-stream attributes are not reset here, so they stay on the engine for later
        // requests.
        if (useMediaStream) {
            tts.setAudioAttributes(new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setLegacyStreamType(AudioManager.STREAM_ALARM)
                    .build());
        }
        CallbackContext callbackContext = (CallbackContext) sayAtts[6];

        tts.setPitch(pitch);
        // The rate is raised to the fourth power: 1.5 gives about 5.06, 0.5 gives 0.0625, and 1
        // stays at normal speed.
        tts.setSpeechRate(speechRate * speechRate * speechRate * speechRate);
        // Only en_CA and fr_CA change the language, and any other code keeps the engine's current
        // language.
        if (language.equals("en_CA")) {
            tts.setLanguage(Locale.CANADA);
        }
        if (language.equals("fr_CA")) {
            tts.setLanguage(Locale.CANADA_FRENCH);
        }
        // With waitUntilFinished the text queues behind current speech; otherwise it cuts off
        // whatever is playing.
        tts.speak(text, waitUntilFinished ? TextToSpeech.QUEUE_ADD : TextToSpeech.QUEUE_FLUSH, null);

        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
    }

}
