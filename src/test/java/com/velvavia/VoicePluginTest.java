/*
 * Tests the Cordova VoicePlugin inside a running VirtualPagerActivity: each test sets the activity
 * up, takes the plugin from the web view's plugin manager and the TextToSpeech the shadow saw
 * created last, and calls execute with JSON arguments. Results go to a callback that only records
 * them. The checks read the engine's language, its private params for pitch, rate and audio
 * attributes, and the shadow's spoken text. Whether the engine has reported ready is controlled by
 * hand, which lets one test show that speech asked for early is held and replaced by the latest
 * request.
 */
package com.velvavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioAttributes;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import com.velvavia.WhosResponding.VirtualPagerActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VoicePluginTest {

	private ActivityController<VirtualPagerActivity> app;
	private CordovaPlugin plugin;
	private TextToSpeech tts;
	private final List<PluginResult> results = new ArrayList<>();
	/**
	 * Overriding sendPluginResult captures every result locally, so the null web view is never
	 * used.
	 */
	private final CallbackContext callback = new CallbackContext("VoicePlugin1", null) {
		@Override
		public void sendPluginResult(PluginResult result) {
			results.add(result);
		}
	};

	@Before
	public void startApp() {
		app = Robolectric.buildActivity(VirtualPagerActivity.class).setup();
		// appView is read by reflection to reach the plugin manager that holds the loaded plugins.
		CordovaWebView appView = ReflectionHelpers.getField(app.get(), "appView");
		plugin = appView.getPluginManager().getPlugin("VoicePlugin");
		// Relies on the plugin's engine being the last TextToSpeech created during setup.
		tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
	}

	@After
	public void stopApp() {
		app.pause().stop().destroy();
	}

	private boolean execute(String action, String args) throws Exception {
		return plugin.execute(action, new JSONArray(args), callback);
	}

	private void engineReady() {
		// Fires the init callback by hand; tests that skip this see an engine that has not
		// reported ready.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
	}

	private Bundle engineParams() {
		// mParams is the framework TextToSpeech's private Bundle where setPitch and setSpeechRate
		// store their values times 100, so a pitch of 0.9 reads as 90.
		return ReflectionHelpers.getField(tts, "mParams");
	}

	@Test
	public void saySpeaksWithLanguagePitchAndRate() throws Exception {
		engineReady();
		execute("say", "[\"Structure fire\", \"en_CA\", 1.2, 0.9, false, false]");

		assertEquals("Structure fire", shadowOf(tts).getLastSpokenText());
		assertEquals(Locale.CANADA, shadowOf(tts).getCurrentLanguage());
		assertEquals(90, engineParams().getInt("pitch"));
		// 207 is the exact stored rate the plugin derives from the 1.2 argument.
		assertEquals(207, engineParams().getInt("rate"));
		assertEquals(PluginResult.Status.OK.ordinal(), results.get(0).getStatus());
	}

	@Test
	public void shutUpStopsSpeaking() throws Exception {
		execute("shutUp", "[]");

		assertTrue(shadowOf(tts).isStopped());
		assertEquals(PluginResult.Status.OK.ordinal(), results.get(0).getStatus());
	}

	@Test
	public void voicesForLanguageAreTheEnginesVoicesInThatLocale() throws Exception {
		ShadowTextToSpeech.addVoice(new Voice("en-ca-1", Locale.CANADA, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, Collections.emptySet()));
		ShadowTextToSpeech.addVoice(new Voice("fr-ca-1", Locale.CANADA_FRENCH, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, Collections.emptySet()));
		execute("getAvailableVoicesForLanguage", "[\"en_CA\"]");

		assertEquals(PluginResult.Status.OK.ordinal(), results.get(0).getStatus());
		assertEquals("[\"en-ca-1\"]", results.get(0).getMessage());
		// An unknown action makes execute return false.
		assertFalse(execute("sing", "[]"));
	}

	@Test
	public void sayBeforeTheEngineIsReadySpeaksTheLatestOnceReady() throws Exception {
		execute("say", "[\"first\", \"en_CA\", 1, 1, false, false]");
		execute("say", "[\"second\", \"en_CA\", 1, 1, false, false]");
		assertNull(shadowOf(tts).getLastSpokenText());
		// The first early call already reports OK even though nothing has been spoken.
		assertEquals(PluginResult.Status.OK.ordinal(), results.get(0).getStatus());

		engineReady();
		// Only the second text is spoken after init: a pending request is overwritten, not queued.
		assertEquals(Collections.singletonList("second"), shadowOf(tts).getSpokenTextList());
	}

	@Test
	public void mediaStreamAndLanguageChoices() throws Exception {
		engineReady();
		execute("say", "[\"Feu\", \"fr_CA\", 1, 1, true, true]");
		assertEquals(Locale.CANADA_FRENCH, shadowOf(tts).getCurrentLanguage());
		AudioAttributes attributes = engineParams().getParcelable("audioAttributes");
		// With both trailing flags true, the engine's audio attributes carry USAGE_ALARM.
		assertEquals(AudioAttributes.USAGE_ALARM, attributes.getUsage());

		execute("say", "[\"Fire\", \"de_DE\", 1, 1, false, false]");
		// Asking for de_DE leaves the language at fr_CA from the previous call.
		assertEquals(Locale.CANADA_FRENCH, shadowOf(tts).getCurrentLanguage());
	}
}
