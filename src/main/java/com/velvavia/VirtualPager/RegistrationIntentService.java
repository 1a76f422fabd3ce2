/*
 * Handles three kinds of intents on the IntentService worker thread. A notification tap stops
 * every alert sound and opens VirtualPagerActivity, and a notification dismissal only stops the
 * sounds. Any other intent fetches a GCM registration token, writes it to the private file
 * gcmtoken.txt, broadcasts it with action GCM_REGISTERED and stops the service. On Android O and
 * later it calls startForeground with a low-importance channel, both in onCreate and in each
 * onStartCommand.
 */
package com.velvavia.VirtualPager;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.velvavia.WhosResponding.VirtualPagerActivity;
import com.google.android.gms.iid.InstanceID;

import java.io.FileOutputStream;
import java.io.IOException;

public class RegistrationIntentService extends IntentService {

	private static final String TAG = "VirtualPager";
    /**
     * These actions are set on the PendingIntents that VPGcmListenerService attaches to dispatch
     * notifications.
     */
    public static final String ACTION_NTF_CLICKED = "com.velvavia.WhosResponding.NTF_CLICKED";
    public static final String ACTION_NTF_DELETED = "com.velvavia.WhosResponding.NTF_DELETED";

	public RegistrationIntentService() {
		super(TAG);
	}

    @Override
    public void onCreate() {
        super.onCreate();
        this.startInForeground();
    }

    private void startInForeground() {
        // Channels exist only from Android O onward, so earlier versions skip the whole step.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(
                    "wr-app", "App Status Notifications",
                    NotificationManager.IMPORTANCE_LOW);
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.createNotificationChannel(mChannel);

            Notification notification = new Notification.Builder(this, mChannel.getId())
                    .setContentTitle("")
                    .setContentText("").build();

            startForeground(0, notification);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startInForeground();
        super.onStartCommand(intent, flags, startId);
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // just to resume it.
        return Service.START_NOT_STICKY;
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		// The action can be null, as when VPInstanceIDListenerService starts this service on a
		// token refresh, so it is checked before each comparison.
		String action = intent.getAction();
		if (action != null && action.equals(ACTION_NTF_CLICKED)) {
            // Stopping the sounds also sends any push-received broadcast that was still waiting on
            // a sound.
            VPGcmListenerService.stopAllSounds();
            Intent i = new Intent(this, VirtualPagerActivity.class);
            // NEW_TASK is required to start an activity from a non-activity context.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(i);
		}
        else if (action != null && action.equals(ACTION_NTF_DELETED)) {
            VPGcmListenerService.stopAllSounds();
        }
		else {
            try {
                InstanceID instanceID = InstanceID.getInstance(this);
                String token = instanceID.getToken("YOUR_GCM_SENDER_ID",
                        "GCM", null);
                Log.i(TAG, "Got GCM registration token: " + token);

                FileOutputStream fos = null;
                try {
                    fos = openFileOutput("gcmtoken.txt", Context.MODE_PRIVATE);
                    fos.write(token.getBytes());
                } catch (IOException e) {
                    // A save failure is only logged, and the token is still broadcast below.
                    Log.e(TAG, "Failed to save GCM registration token");
                } finally {
                    if (fos != null) {
                        // An IOException from close jumps to the outer catch, so no broadcast is
                        // sent and stopSelf is not called.
                        fos.close();
                    }
                }

                Intent registrationComplete = new Intent();
                registrationComplete.setAction("com.velvavia.VirtualPager.GCM_REGISTERED");
                registrationComplete.putExtra("token", token);
                sendBroadcast(registrationComplete);
                stopSelf();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
	}
}
