/*
 * Runs the push path end to end under Robolectric: each test builds an intent, resolves the
 * service the manifest declares for its action, starts it and, for an intent service, drains its
 * worker looper, then inspects shadow notification, vibrator, media player, audio and broadcast
 * state. Registration must write a token to gcmtoken.txt and broadcast it; a dispatch push must
 * vibrate, play the alert sound, post notification 1001, broadcast the push about a second later
 * and report delivery over a loopback socket. Media players are collected in creation order, and
 * the static stopAllSounds runs after each test.
 */
package com.velvavia.VirtualPager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import com.velvavia.WhosResponding.R;
import com.velvavia.WhosResponding.VirtualPagerActivity;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private static final String PUSH_RECEIVED = VPGcmListenerService.INTENT_ACTION_PUSH_RECEIVED;
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
	/**
	 * The alert sound is addressed by resource id in an android.resource URI; tests compare each
	 * player's data source with it.
	 */
	private final DataSource alertSound = DataSource.toDataSource(app,
			Uri.parse("android.resource://" + app.getPackageName() + "/raw/" + R.raw.vpager_alert1));
	private final List<ShadowMediaPlayer> players = new ArrayList<>();

	@Before
	public void setUp() {
		// Registers a 500 ms length with no preparation delay, since the shadow player cannot load
		// a source it has no media info for.
		ShadowMediaPlayer.addMediaInfo(alertSound, new ShadowMediaPlayer.MediaInfo(500, 0));
		// Records each shadow as it is created, so players.get(0) is the first sound the code
		// under test started.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}

	@After
	public void stopSounds() {
		VPGcmListenerService.stopAllSounds();
	}

	// Delivers the intent to the service that the manifest names for it, as the host does,
	// and waits for an intent service's worker
	private Service deliver(Intent intent) throws Exception {
		// setPackage limits resolution to this app, so resolveService returns this app's manifest
		// entry for the intent's action.
		ResolveInfo info = app.getPackageManager().resolveService(intent.setPackage(app.getPackageName()), 0);
		Class<? extends Service> service = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
		// Every delivered intent gets start id 1 on a freshly built service; tests needing one
		// service across starts build it themselves.
		Service started = Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
		// An IntentService handles its intent on a worker looper, so that looper is idled to
		// finish the work before any assertion.
		if (started instanceof IntentService) worker(started).idle();
		return started;
	}

	private ShadowLooper worker(Service service) {
		// mServiceLooper is the framework IntentService's private worker looper field, read by
		// reflection.
		return shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper"));
	}

	/**
	 * Extras come as name/value pairs that override the defaults; an odd count throws
	 * ArrayIndexOutOfBoundsException at extras[i + 1].
	 */
	private Intent push(String... extras) {
		// hostName is the loopback address, where the dispatch test listens for the delivery
		// report.
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("departmentID", "5").putExtra("isDevelopment", "false")
				.putExtra("title", "Structure fire").putExtra("body", "12 Main St")
				.putExtra("sound", "vpager_alert1").putExtra("notificationID", "42")
				.putExtra("hostName", InetAddress.getLoopbackAddress().getHostAddress());
		for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
		return intent;
	}

	/**
	 * Returns the most recent broadcast with that action, or null if none was sent.
	 */
	private Intent lastBroadcast(String action) {
		Intent last = null;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) last = intent;
		}
		return last;
	}

	private Notification alert() throws Exception {
		deliver(push());
		return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1001);
	}

	@Test
	public void registrationSavesAndBroadcastsTheTokenOnItsWorker() throws Exception {
		ServiceController<RegistrationIntentService> registration = Robolectric.buildService(RegistrationIntentService.class).create();
		Service service = registration.get();
		// Pausing the worker before startCommand shows registration runs off the calling thread:
		// no broadcast exists until the worker is released and idled.
		worker(service).pause();
		registration.startCommand(0, 1);
		assertNull(lastBroadcast("com.velvavia.VirtualPager.GCM_REGISTERED"));
		worker(service).unPause();
		worker(service).idle();

		String token = lastBroadcast("com.velvavia.VirtualPager.GCM_REGISTERED").getStringExtra("token");
		// The token must be non-empty, equal to the whole file, and the service must stop itself
		// after the one request.
		assertFalse(token.isEmpty());
		assertEquals(token, new String(app.openFileInput("gcmtoken.txt").readAllBytes()));
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void tokenRefreshRunsRegistrationAgain() throws Exception {
		deliver(new Intent("com.google.android.gms.iid.InstanceID"));
		// A token refresh only has to queue a start of RegistrationIntentService.
		assertEquals(RegistrationIntentService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void dispatchPushAlertsNotifiesBroadcastsAndReportsDelivery() throws Exception {
		// Registering first creates gcmtoken.txt, whose token the delivery report must carry.
		deliver(new Intent(app, RegistrationIntentService.class));
		String token = new String(app.openFileInput("gcmtoken.txt").readAllBytes());
		// Backlog 1 suffices for the single report connection; try-with-resources closes the
		// socket even when an assertion fails.
		try (ServerSocket server = new ServerSocket(10313, 1, InetAddress.getLoopbackAddress())) {
			Notification notification = alert();

			// Compares the exact vibration pattern array passed to the vibrator.
			assertArrayEquals(new long[]{0, 100, 0, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100},
					shadowOf(app.getSystemService(Vibrator.class)).getPattern());
			assertEquals(alertSound, players.get(0).getDataSource());
			assertEquals("dispatch", notification.getChannelId());
			assertEquals("Structure fire", notification.extras.getString(Notification.EXTRA_TITLE));
			assertEquals("12 Main St", notification.extras.getString(Notification.EXTRA_TEXT));
			assertEquals(RegistrationIntentService.ACTION_NTF_CLICKED, shadowOf(notification.contentIntent).getSavedIntent().getAction());
			assertEquals(RegistrationIntentService.ACTION_NTF_DELETED, shadowOf(notification.deleteIntent).getSavedIntent().getAction());

			// The PUSH_RECEIVED broadcast is delayed: absent right after delivery, present once
			// the main looper has advanced one second.
			assertNull(lastBroadcast(PUSH_RECEIVED));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			Intent received = lastBroadcast(PUSH_RECEIVED);
			assertEquals("Structure fire", received.getStringExtra("title"));
			// A default of true makes a missing extra fail the check instead of passing by
			// default.
			assertFalse(received.getBooleanExtra("hardwareMute", true));

			try (Socket report = server.accept()) {
				DataInputStream in = new DataInputStream(report.getInputStream());
				// The report is framed as a 0xAA byte, a one-byte length, that many token bytes,
				// then the notification id as four bytes; reverseBytes turns the big-endian read
				// into little-endian, so 42 arrives as 2A 00 00 00.
				assertEquals(0xAA, in.readUnsignedByte());
				byte[] reported = new byte[in.readUnsignedByte()];
				in.readFully(reported);
				assertEquals(token, new String(reported));
				assertEquals(42, Integer.reverseBytes(in.readInt()));
			}
		}
	}

	@Test
	public void voipPushPlaysThePagerSound() throws Exception {
		deliver(push("is_voip_push", "true"));

		assertEquals(alertSound, players.get(0).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
	}

	@Test
	public void clickingTheNotificationStopsSoundsSendsThePushAndOpensTheApp() throws Exception {
		// Replays the notification's saved content intent into the service that handles the click
		// action.
		deliver(shadowOf(alert().contentIntent).getSavedIntent());

		assertEquals(ShadowMediaPlayer.State.STOPPED, players.get(0).getState());
		assertNotNull(lastBroadcast(PUSH_RECEIVED));
		assertEquals(VirtualPagerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void dismissingTheNotificationStopsSoundsAndSendsThePush() throws Exception {
		deliver(shadowOf(alert().deleteIntent).getSavedIntent());

		assertEquals(ShadowMediaPlayer.State.STOPPED, players.get(0).getState());
		assertNotNull(lastBroadcast(PUSH_RECEIVED));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void soundsStoppedByTheUserPlayAgainOnTheListenersNextPush() throws Exception {
		// One listener instance receives starts 1 to 4, so the effect of the dismissal is seen by
		// the same service.
		ServiceController<VPGcmListenerService> listener = Robolectric.buildService(VPGcmListenerService.class, push()).create().startCommand(0, 1);
		listener.withIntent(push("is_voip_push", "true")).startCommand(0, 2);
		// Dismissing stops the first two sounds; the next two pushes must create new players, four
		// in all, with players 2 and 3 playing.
		deliver(shadowOf(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1001).deleteIntent).getSavedIntent());

		listener.withIntent(push()).startCommand(0, 3);
		listener.withIntent(push("is_voip_push", "true")).startCommand(0, 4);
		assertEquals(4, players.size());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(2).getState());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(3).getState());
	}

	@Test
	public void mutedPushNeitherSoundsNorVibratesAndBroadcastsAtOnce() throws Exception {
		// commit writes synchronously, so the flag is stored before the push is delivered and
		// read.
		preferences.edit().putBoolean("appMuted", true).commit();
		deliver(push());

		assertTrue(players.isEmpty());
		assertFalse(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
		assertNotNull(lastBroadcast(PUSH_RECEIVED));
	}

	@Test
	public void pushStartsTheAppOnlyWhenSettingsAskAndItIsNotRunning() throws Exception {
		// The setting is keyed by the push's departmentID 5 and stored as JSON under the
		// MainActivity preferences.
		app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
				.putString("app_settings", "{\"autoPlayAudioMsg_5\": true}").commit();
		deliver(push());
		assertEquals(VirtualPagerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// Setting up the activity sets VirtualPager's started flag, so the second push must not
		// launch it; destroying it afterwards clears the static flag for other tests.
		ActivityController<VirtualPagerActivity> running = Robolectric.buildActivity(VirtualPagerActivity.class).setup();
		deliver(push());
		assertNull(shadowOf(app).getNextStartedActivity());
		running.pause().stop().destroy();
	}

	@Test
	public void volumeOverrideSetsTheAlarmStream() throws Exception {
		AudioManager audio = app.getSystemService(AudioManager.class);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM);
		preferences.edit().putBoolean("override_volume_for_5", true).putInt("alert_volume_for_5", 50).commit();
		deliver(push());
		// With override on and volume 50 the alarm stream gets half its maximum, e.g. a max of 7
		// gives (int) 3.5 = 3.
		assertEquals((int) (0.5f * max), audio.getStreamVolume(AudioManager.STREAM_ALARM));

		preferences.edit().putBoolean("override_volume_for_5", false).commit();
		// With the stored override off, the push's overrideUserDeviceVolume extra alone sets 80
		// percent of max, e.g. 7 gives (int) 5.6 = 5.
		deliver(push("overrideUserDeviceVolume", "true"));
		assertEquals((int) (0.8f * max), audio.getStreamVolume(AudioManager.STREAM_ALARM));
	}
}
