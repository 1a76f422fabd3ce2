/*
 * Handles each incoming GCM push for a department. Per-department preferences decide the volume,
 * stream and vibration, the phone vibrates a pattern built from the department ID, and an alert
 * sound plays. A push flagged is_voip_push only plays the VirtualPager sound. Any other push also
 * posts a silent dispatch notification routed to RegistrationIntentService, may launch
 * VirtualPagerActivity, broadcasts PUSH_RECEIVED with the push data, and sends a delivery report
 * over a socket. The static sound list and the sound-to-intent map are shared with stopAllSounds.
 */
package com.velvavia.VirtualPager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.velvavia.WhosResponding.R;
import com.velvavia.WhosResponding.VirtualPagerActivity;
import com.google.android.gms.gcm.GcmListenerService;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class VPGcmListenerService extends GcmListenerService {

	public static final String INTENT_ACTION_PUSH_RECEIVED = "com.velvavia.VirtualPager.PUSH_RECEIVED";

	/**
	 * Set on each message so the static stopAllSounds has a context to broadcast with.
	 */
	private static Context _context;
    private static String TAG = "com.velvavia.VPGCMLS";
    /**
     * Every MediaPlayer started and not yet cleared; stopAllSounds empties it, which makes any
     * cached player below count as stale so it gets rebuilt.
     */
    private static final CopyOnWriteArrayList<MediaPlayer> allSounds = new CopyOnWriteArrayList<>();
    /**
     * Maps an alert sound to the PUSH_RECEIVED intent waiting for it to finish; the entry is
     * removed on completion or when all sounds are stopped.
     */
    private static ConcurrentHashMap<MediaPlayer, Intent> soundIntentMap = new ConcurrentHashMap<MediaPlayer, Intent>();
    /**
     * Per-instance cache of players keyed by the push's sound name, reused only while still
     * present in allSounds.
     */
    private HashMap<String, MediaPlayer> alertSoundMap = new HashMap<String, MediaPlayer>();
    private MediaPlayer vpagerAlertSound;
	private Socket deliveryReportSocket;
    private Vibrator vibrator;
    private Notification lastNotification;

    /**
     * Stops every tracked player and, for each one whose push broadcast was still waiting on
     * completion, stores and sends that intent now, so cutting a sound short still delivers its
     * push; then both shared collections are emptied.
     */
    public static void stopAllSounds() {
        for (MediaPlayer mp : allSounds) {
            if (mp != null) {
                mp.stop();
                Intent pushIntent = soundIntentMap.get(mp);
                if (pushIntent != null) {
                    VirtualPager.setPushIntent(pushIntent);
                    _context.sendBroadcast(pushIntent);
                }
            }
        }
        allSounds.clear();
        soundIntentMap.clear();
    }

    @Override
    public void onMessageReceived(String from, Bundle data) {
        _context = getApplicationContext();
        if (vibrator == null) {
            vibrator = (Vibrator) getApplicationContext().getSystemService(VIBRATOR_SERVICE);
        }
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(_context);
        SharedPreferences virtualPagerActivityPreferences = _context.getSharedPreferences("VirtualPagerActivity", MODE_PRIVATE);
        SharedPreferences mainActivityPreferences = _context.getSharedPreferences("MainActivity", MODE_PRIVATE);
        Resources resources = _context.getResources();

        // Settings JSON from the VirtualPagerActivity preferences, falling back to MainActivity's,
        // or null if neither holds it.
        String appSettings = virtualPagerActivityPreferences.getString("app_settings", mainActivityPreferences.getString("app_settings", null));

        int soundStream;

        // departmentID arrives as a string, and a missing or non-numeric value throws here.
        int departmentID = Integer.parseInt((String) data.get("departmentID"));
        boolean isDevelopment = Boolean.parseBoolean((String) data.get("isDevelopment"));
        // Keys are per department and prefixed with dev_ for development pushes, e.g. department
        // 12 in development reads dev_override_volume_for_12.
        boolean overrideVolume = sharedPreferences.getBoolean((isDevelopment ? "dev_" : "") + "override_volume_for_" + departmentID, false);
        int alertVolume = sharedPreferences.getInt((isDevelopment ? "dev_" : "") + "alert_volume_for_" + departmentID, 100);
        // The mere presence of overrideUserDeviceVolume forces the override and raises the volume
        // to at least 80 percent: a stored 50 becomes 80, and a stored 95 stays 95.
        if (data.get("overrideUserDeviceVolume") != null) {
            alertVolume = Math.max(alertVolume, 80);
            overrideVolume = true;
        }

        // With the override, sounds use the alarm stream; otherwise they use the notification
        // stream.
        if (overrideVolume) soundStream = AudioManager.STREAM_ALARM;
        else soundStream = AudioManager.STREAM_NOTIFICATION;

        boolean shouldMute = sharedPreferences.getBoolean("appMuted", false);
        boolean shouldVibrate = sharedPreferences.getBoolean("vibrate_for_" + departmentID, true);
        // Vibration happens only when it is enabled for the department and the app is not muted.
        if (shouldVibrate && !shouldMute) shouldVibrate = true;
        else shouldVibrate = false;
        long vibePattern[] = new long[16];

        Log.d(TAG, String.format("shouldVibrate = %s, appMuted = %s", shouldVibrate, shouldMute));

        if (shouldVibrate) {
            // Pattern encodes the department ID bits: a pulse for each even bit that is 0
            for (int i = 0, j = 1; i < 16; i += 2, j += 2) {
                // In Android's pattern format even slots are pauses and odd slots vibrations, so
                // every push gives 8 pulses of 100 ms, and bit i of the ID for even i from 0 to 14
                // sets the pause before a pulse to 100 ms when it is 0 and to none when it is 1;
                // e.g. ID 5 sets bits 0 and 2, so the first two pulses have no pause before them.
                vibePattern[i] = (departmentID >> i & 1) == 0 ? 100 : 0;
                vibePattern[j] = 100;
            }

            AudioAttributes aa = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // A repeat index of -1 plays the pattern once.
                vibrator.vibrate(VibrationEffect.createWaveform (vibePattern, -1), aa);
            } else {
                vibrator.vibrate(vibePattern, -1, aa);
            }
        }

        if (overrideVolume) {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            // Volume is a percentage of the stream's maximum index, e.g. 80 percent of a maximum
            // of 7 gives (int) 5.6 = 5.
            audioManager.setStreamVolume(soundStream,
                    (int) (((float) alertVolume / 100) * audioManager.getStreamMaxVolume(soundStream)), 0);
        }

        // is_voip_push arrives as a string, and a missing value gives false.
        if (Boolean.valueOf(data.getString("is_voip_push"))) {
            if (!shouldMute) {
                // A new player is built when none exists yet or when stopAllSounds has cleared the
                // old one from allSounds; otherwise the prepared player is started again.
                if (vpagerAlertSound == null || !allSounds.contains(vpagerAlertSound)) {
                    vpagerAlertSound = new MediaPlayer();
                    allSounds.add(vpagerAlertSound);
                    vpagerAlertSound.setAudioStreamType(soundStream);
                    try {
                        // The name in the vpagerSound preference, by default vpager_alert1, is
                        // resolved to a raw resource ID to build the resource URI.
                        Uri s = Uri.parse("android.resource://" + this.getPackageName() + "/raw/"
                                + resources.getIdentifier(sharedPreferences.getString("vpagerSound", "vpager_alert1"), "raw", this.getPackageName()));
                        vpagerAlertSound.setDataSource(this, s);
                        vpagerAlertSound.prepare();
                    } catch (IOException e) {
                        Log.wtf(TAG, "VirtualPager alert sound missing", e);
                    }
                }
                vpagerAlertSound.start();
            }
        } else {
            // The notification gets a silent tone and an empty vibration, so the audible alert is
            // only the MediaPlayer below on soundStream.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

            Uri silentTone = Uri.parse("android.resource://" + this.getPackageName() + "/raw/"
                    + resources.getIdentifier("silent", "raw", _context.getPackageName()));

            builder.setSmallIcon(R.mipmap.ic_launcher);
            builder.setContentTitle(data.getString("title"));
            builder.setContentText(data.getString("body"));
            builder.setLights(Color.argb(255, 255, 128, 0), 50, 100);
            builder.setSound(silentTone);
            builder.setTicker(data.getString("body"));
            builder.setVibrate(new long[]{0});
            builder.setChannelId("dispatch");

            MediaPlayer alertSound = null;
            if (!shouldMute) {
                String soundName = data.getString("sound");
                MediaPlayer mp = alertSoundMap.get(soundName);
                // Same reuse rule as the VoIP sound, keyed by sound name.
                if (mp == null || !allSounds.contains(mp)) {
                    mp = new MediaPlayer();
                    allSounds.add(mp);
                    mp.setAudioStreamType(soundStream);
                    try {
                        Uri s = Uri.parse("android.resource://" + this.getPackageName() + "/raw/" + resources.getIdentifier(soundName, "raw", _context.getPackageName()));
                        mp.setDataSource(this, s);
                        mp.prepare();
                    } catch (IOException e) {
                        Log.wtf(TAG, "Alert sound not found", e);
                    }
                    alertSoundMap.put(soundName, mp);
                }
                alertSound = mp;
                try {
                    mp.start();
                } catch (IllegalStateException e) {
                    Log.e(TAG, "Alert sound unavailable", e);
                }
            }

            // Tap and dismissal both go to RegistrationIntentService, which stops all alert sounds
            // first.
            Intent nIntent = new Intent(_context, RegistrationIntentService.class);
            nIntent.setAction(RegistrationIntentService.ACTION_NTF_CLICKED);
            nIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Intent deleteIntent = new Intent(_context, RegistrationIntentService.class);
            deleteIntent.setAction(RegistrationIntentService.ACTION_NTF_DELETED);

            // Both PendingIntents use request code 0 but stay distinct because their actions
            // differ.
            builder.setContentIntent(PendingIntent.getService(_context, 0, nIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT));
            builder.setDeleteIntent(PendingIntent.getService(_context, 0, deleteIntent,
                    PendingIntent.FLAG_ONE_SHOT));
            builder.setAutoCancel(true);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // From O onward the channel, not the builder, sets sound and vibration, so it gets the
            // same silent tone and empty pattern.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationChannel mChannel = new NotificationChannel(
                        "dispatch", "Dispatch Alerts",
                        NotificationManager.IMPORTANCE_HIGH);
                mChannel.setSound(silentTone, new AudioAttributes.Builder()
                        .setLegacyStreamType(AudioManager.STREAM_ALARM)
                        .build());
                mChannel.setVibrationPattern(new long[]{0});
                mChannel.enableLights(true);
                notificationManager.createNotificationChannel(mChannel);
            }
            // The fixed ID 1001 makes each new dispatch replace the previous notification.
            notificationManager.notify(1001, builder.build());

            JSONObject appSettingsJSON = null;

            // Malformed settings JSON is ignored and treated like absent settings, which leaves
            // all three flags below false.
            if (appSettings != null)
                try {
                    appSettingsJSON = new JSONObject(appSettings);
                } catch (JSONException e) {
                }

            boolean shouldActivateHttpAudio = appSettingsJSON != null
                    ? appSettingsJSON.optBoolean("virtualPagerActivateRadioStream_" + departmentID, false)
                    : false;
            boolean shouldAutoPlayAudio = appSettingsJSON != null
                    ? appSettingsJSON.optBoolean("autoPlayAudioMsg_" + departmentID, false)
                    : false;

            boolean shouldSpeakPush = appSettingsJSON != null && appSettingsJSON.has("ttsForDepartments")
                    ? appSettingsJSON.optJSONObject("ttsForDepartments").optBoolean(Integer.toString(departmentID), false)
                    : false;

            // Opens VirtualPagerActivity only when the app is not already started and the
            // department has its stream, auto-play or speech setting on.
            if (!VirtualPager.appIsStarted() && (shouldActivateHttpAudio || shouldAutoPlayAudio || shouldSpeakPush)) {
                Intent i = new Intent(getApplicationContext(), VirtualPagerActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(i);
            }

            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Any ringer mode other than normal, such as vibrate or silent, is reported as
            // hardwareMute in the broadcast data.
            boolean hardwareMuted = audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
            data.putBoolean("hardwareMute", hardwareMuted);

            Intent i = new Intent();
            i.setAction(INTENT_ACTION_PUSH_RECEIVED);
            i.putExtras(data);
            // With a sound playing, the broadcast waits for it to complete or for stopAllSounds to
            // send it early, and the map entry is how stopAllSounds finds it; when muted there is
            // no sound, so it goes out at once.
            if (!shouldMute) {
                final MediaPlayer capturedAlertSound = alertSound;
                alertSound.setOnCompletionListener(mp -> {
                    // Removing the entry first keeps a later stopAllSounds from sending the same
                    // intent again.
                    soundIntentMap.remove(capturedAlertSound);
                    VirtualPager.setPushIntent(i);
                    sendBroadcast(i);
                });
                soundIntentMap.put(alertSound, i);
            } else {
                VirtualPager.setPushIntent(i);
                sendBroadcast(i);
            }

            // The token is fetched again from InstanceID, not read from gcmtoken.txt, and null
            // means no report is sent.
            String gcmRegToken = readGcmToken();
            if (gcmRegToken != null) {
                try {
                    // The report goes to the push's hostName on TCP port 10313, and any I/O
                    // failure is silently dropped.
                    this.deliveryReportSocket = new Socket(data.getString("hostName"), 10313);
                    ByteBuffer bb = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
                    OutputStream os = this.deliveryReportSocket.getOutputStream();
                    byte[] token = gcmRegToken.getBytes();
                    // Delivery report: marker byte, token length, token, notification ID
                    bb.put((byte) 0xAA);
                    // The frame is one marker byte, a one-byte token length, the token bytes and a
                    // 4-byte ID, all inside the 512-byte buffer.
                    bb.put((byte) token.length);
                    bb.put(token);
                    // notificationID is parsed from its string form and written as a little-endian
                    // int.
                    bb.putInt(Integer.parseInt(data.getString("notificationID")));
                    ((Buffer) bb).flip();
                    // After flip the limit equals the bytes written, so only the frame is sent and
                    // not the whole 512-byte array.
                    os.write(bb.array(), bb.arrayOffset(), bb.limit());
                    this.deliveryReportSocket.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Asks InstanceID for the token with the same sender and scope as RegistrationIntentService,
     * returning null on an I/O failure.
     */
    private String readGcmToken() {
        String gcmRegistrationToken = null;
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            gcmRegistrationToken = instanceID.getToken("YOUR_GCM_SENDER_ID",
                    "GCM", null);
        } catch (IOException e) {
        }
        return gcmRegistrationToken;
    }
}
