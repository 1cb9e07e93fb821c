package com.mitenia.nexturn.server;

import android.content.Context;
import android.media.MediaPlayer;

import com.mitenia.aaml.MiteNia;
import com.mitenia.aaml.AylaSystemUtils;
import com.mitenia.nexturn.analytics.Analytics;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Registration with the push-messaging service and the sounds of pushed messages. The
 * registration id goes into the push application triggers and the push datum, so the service
 * can send this app instance the messages that GcmIntentService shows.
 */
public class PushNotification {
    private static final String LOG_TAG = PushNotification.class.getSimpleName();

    /**
     * Null until the registration has finished.
     */
    public static String registrationId;

    /**
     * The application context, from MiteNia.init, which runs before init is called.
     */
    private static Context sContext;

    /**
     * Registers in the background; init runs while the application is being created, and a
     * registration may take a network round trip.
     */
    public void init(final String senderId, final String userName, final String appId) {
        // Set before the thread starts, so the registration thread sees the context.
        sContext = MiteNia.appContext;
        AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "I", LOG_TAG, "user", userName, "init");

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // register blocks on a network round trip, which is why it runs on its own
                    // thread.
                    String id = GoogleCloudMessaging.getInstance(sContext).register(senderId);
                    registrationId = id;
                    AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "I", LOG_TAG, "appId", appId, "registered");
                } catch (Exception e) {
                    // A failed registration is only logged; registrationId stays null, so
                    // checkPlayServices keeps returning false.
                    AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "E", LOG_TAG, "register", e.getLocalizedMessage(), "init");
                }
            }
        }, "PushRegistration").start();
    }

    /**
     * Whether pushed messages can reach this app instance: the push client is there and this
     * instance is registered with it.
     */
    public static boolean checkPlayServices() {
        // False before init has run and until the registration thread has stored an id.
        boolean available = (sContext != null) && (registrationId != null);
        if (!available) {
            Analytics.logWarning(LOG_TAG, "push: not registered for push messages");
        }
        return available;
    }

    /**
     * Plays the app's own sound of that name (a raw resource). False when the app has no such
     * sound, so the caller can fall back to a system tone.
     */
    public static boolean playSound(String soundName) {
        if (sContext == null) {
            return false;
        }
        int id = sContext.getResources().getIdentifier(soundName, "raw", sContext.getPackageName());
        // getIdentifier returns 0 when the app has no raw resource of that name.
        if (id == 0) {
            return false;
        }
        // create returns null when the player cannot be prepared.
        MediaPlayer player = MediaPlayer.create(sContext, id);
        if (player == null) {
            return false;
        }
        // Each call makes a new player, and it releases itself when the sound ends, so callers
        // need not keep it.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        player.start();
        return true;
    }
}
