package com.mitenia.nexturn.server;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.mitenia.nexturn.R;
import com.mitenia.nexturn.activities.AylaMainActivity;
import com.mitenia.nexturn.analytics.Analytics;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Date;

/**
 * Push Notification Intent Service
 */
public class GcmIntentService extends IntentService {

    public static final String TAG = "nexTurn_Android";
    public static final String PREFS_NAME = "AylaNotifPrefs";
    public static final int NOTIFICATION_ID = 1;

    private static final int PRIORITY_MAX = 0;

    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;

    /**
     * Constructor
     */
    public GcmIntentService() {
        super("GcmIntentService");
    }

    /*
     * (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you
        // received in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // Any other or unrecognized message type falls through and is ignored; the wake lock is
        // still released below.
        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type. Since it is likely that GCM will be
             * extended in the future with new message types, just ignore any
             * message types you're not interested in, or that you don't
             * recognize.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                sendNotification("Send error: " + extras.toString(), null, 0);
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                sendNotification("Deleted messages on server: " + extras.toString(), null, 0);
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                String message = extras.getString("message");

                // The message is saved before posting so its index can go into the tap intent;
                // saved indexes start at 1, which lets sendNotification tell saved messages from
                // errors.
                long index = saveNotification(message);

                String sound = extras.getString("sound");
                sendNotification(message, sound, index);
                Analytics.logInfo(TAG, "not: " + extras.toString());
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Save notification locally so in future, if application is opened, local notification can be retrieved
     * @param msg the notification text
     * @return the index under which the notification was saved
     */
    private long saveNotification(String msg) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        // INDEX holds the last index used, so a first message is saved as 1 and the next as 2.
        long index = settings.getLong("INDEX", 0);
        index++;
        Date now = new Date();
        Analytics.logInfo(TAG, "not: " + index + ", " + now.getTime() + ", [" + msg + "]");

        SharedPreferences.Editor editor = settings.edit();
        editor.putString("MSG_"+index, msg);
        editor.putLong("DATE_"+index, now.getTime());
        editor.putLong("INDEX", index);
        // commit() writes synchronously, so the entry exists before the notification that points
        // to it is posted.
        editor.commit();
        return index;
    }

    /**
     * Put the message into a notification and post it.
     */
    private void sendNotification(String msg, String sound, long index) {
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Uri soundUri = null;
        // A null sound leaves soundUri null and the builder's DEFAULT_SOUND flag plays the default
        // tone; "none" plays nothing.
        if (sound != null && !sound.equals("none")) {
            if (sound.equals("default")) {
                soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            } else if (sound.equals("alarm")) {
                soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            } else {
                // Any other name is played by PushNotification itself; only when that returns
                // false does the default notification tone get used.
                boolean playedSound = PushNotification.playSound(sound);
                if (!playedSound) { // file doesn't exists in sounds directory
                    soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION); // use default ring tone for now
                }
            }
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_notification_icon)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setLights(Color.RED, 500, 500)
                .setContentText(msg).setAutoCancel(true)
                .setDefaults(sound == null ? (Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE) : Notification.DEFAULT_VIBRATE);

        if (soundUri != null) {
            mBuilder.setSound(soundUri);
        }
        // PRIORITY_MAX is 0 here, which NotificationCompat treats as default priority, not
        // maximum.
        mBuilder.setPriority(PRIORITY_MAX);

        // Error and deleted-message notifications pass index 0 and so get no tap action.
        if (index > 0) {
            // Creates an explicit intent for an Activity in your app
            Intent resultIntent = new Intent(this, AylaMainActivity.class);
            resultIntent.setAction(Intent.ACTION_VIEW);
            resultIntent.putExtra("msg", msg);
            resultIntent.putExtra("msg_index", index);

            // Using the index as the request code keeps each message's PendingIntent distinct, so
            // FLAG_UPDATE_CURRENT does not overwrite the extras of another message's intent. The
            // cast truncates once the index goes past Integer.MAX_VALUE.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, (int) index, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(resultPendingIntent);
        }

        // A fixed ID means each new notification replaces the one on screen instead of stacking;
        // older messages can still be read back from preferences.
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
}
