/*
 * Sets up the app process at startup: it initializes analytics, records a version string and
 * whether the build counts as a release build from its signing certificate, then gathers the
 * device phone number, country code and first email-like account name and hands them to a new
 * client thread that other code fetches through getClientThread. Static helpers post a single
 * reusable notification that opens the main activity and report whether a network is connected,
 * and a static add-devices listener is shared across the app.
 */
package com.mitenia.nexturn;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.StrictMode;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.mitenia.nexturn.activities.AylaMainActivity;
import com.mitenia.nexturn.analytics.Analytics;
import com.mitenia.nexturn.common.Utils;
import com.mitenia.nexturn.listeners.AddDevicesListener;
import com.mitenia.nexturn.server.AylaClientThread;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public class AylaApplication extends Application {
    public final static String APP_TAG = "nexTurn";
    private static final String LOG_TAG = AylaApplication.class.getSimpleName();
    public static final int NOTIFICATION_ID = 1;
    public static int SPLASH_TIME_OUT = 3000;

    /**
     * Stays null until onCreate reads the package info; it has the form "versionName
     * (versionCode)", e.g. "2.1 (34)".
     */
    public static String CURRENT_VERSION;
    /**
     * Keeps its default of true if the certificate cannot be parsed or the package lookup fails.
     */
    public static boolean IS_RELEASE = true;

    /**
     * Only read at the end of onCreate, so it must be set before the application is created to
     * have any effect.
     */
    public static boolean ENABLE_STRICT_MODE = false;

    /**
     * One listener for the whole process; each set replaces the previous one, and it is null until
     * set.
     */
    private static AddDevicesListener sAddDevicesListener;
    public static void setAddDevicesListener( AddDevicesListener listener ) {
        sAddDevicesListener = listener;
    }
    public static AddDevicesListener getAddDevicesListener() {
        return sAddDevicesListener;
    }

    private AylaClientThread mClientThread = null;
    /**
     * Gets every account whose name contains "@", while the type list below only gets the first
     * such account's type.
     */
    private List<Account> mAllowedAccounts = new ArrayList<Account>();
    private List<String> mAllowedAccountTypes = new ArrayList<String>();

    public void onCreate(){
        super.onCreate();

        // Analytics is initialized first because every later step logs through it.
        Analytics.initialize( this );

        PackageManager pm = getPackageManager();
        PackageInfo pInfo;
        try {
            pInfo = pm.getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName + " (" + pInfo.versionCode + ")";
            CURRENT_VERSION = version;
            Analytics.logInfo(LOG_TAG, "version: " + version);

            // A second lookup with GET_SIGNATURES is needed because the first one, with flags 0,
            // does not fill in signatures.
            PackageInfo packageInfo = pm
                    .getPackageInfo(this.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;

            // A debug-signed build carries "Debug" in its certificate subject
            CertificateFactory cf = null;
            InputStream certStream = null;
            try {
                cf = CertificateFactory.getInstance("X509");
                // Only the first signing certificate is examined.
                certStream = new ByteArrayInputStream(signatures[0].toByteArray());
                X509Certificate c = (X509Certificate) cf.generateCertificate(certStream);
                IS_RELEASE  = (!c.getSubjectDN().toString().contains("Debug"));
                Analytics.logInfo(LOG_TAG, "version: release = " + IS_RELEASE);
            } catch (CertificateException e) {
                e.printStackTrace();
            } finally {
                try {
                    // Closed in finally so the stream is released even when certificate parsing
                    // throws.
                    if (certStream != null) certStream.close();
                } catch (IOException ioe) {
                    // nothing
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // On this path CURRENT_VERSION stays null and IS_RELEASE keeps its default.
            Analytics.logInfo(LOG_TAG, "version: " + e.getLocalizedMessage());
        }

        TelephonyManager tManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        tManager.getDeviceId();
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        String phoneNumber = telephonyManager.getLine1Number();
        String countryCode = null;
        // A null or empty line number becomes "" and countryCode stays null; otherwise
        // Utils.parsePhoneNumber splits it into number and country code.
        if (TextUtils.isEmpty(phoneNumber))
            phoneNumber = "";
        else{
            Utils.PhoneNumberParts phoneParts = Utils.parsePhoneNumber(phoneNumber);
            phoneNumber = phoneParts.phoneNumber;
            countryCode = phoneParts.countryCode;
        }

        int phoneType = telephonyManager.getPhoneType();
        switch (phoneType) {
            case (TelephonyManager.PHONE_TYPE_CDMA):
                break;
            case (TelephonyManager.PHONE_TYPE_GSM):
                break;
            case (TelephonyManager.PHONE_TYPE_NONE):
                break;
            default:
        }

        String emailAddress = "";
        AccountManager am = AccountManager.get(this);
        Account[] accounts = am.getAccounts();
        for (Account account : accounts) {
            if (account.name.contains("@")) {
                mAllowedAccounts.add(account);
                if (TextUtils.isEmpty(emailAddress)) {
                    emailAddress = account.name;
                    if (!mAllowedAccountTypes.contains(account.type)) {
                        mAllowedAccountTypes.add(account.type);
                    }
                }
            }
        }

        // The stored "user_name" preference is looked up with the account-derived address passed
        // as the fallback value.
        emailAddress = Utils.getPreferencesString(this, "user_name", emailAddress);

        // Created only after the phone number, country code and email are all settled, since they
        // are passed in here.
        mClientThread = AylaClientThread.newInstance(this, phoneNumber, countryCode, emailAddress);

        if (ENABLE_STRICT_MODE) {
            // Both policies use penaltyDeath, so any detected violation on the main thread or in
            // the VM kills the process.
            StrictMode.setThreadPolicy(new
                    StrictMode.ThreadPolicy.Builder().detectAll().detectNetwork()
                    .penaltyLog().penaltyDeath().build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll()
                    .detectLeakedSqlLiteObjects().detectLeakedClosableObjects().penaltyLog()
                    .penaltyDeath().build());
        }

    }

    /**
     * Returns null if called before onCreate has run.
     */
    public AylaClientThread getClientThread() {
        return mClientThread;
    }

    public static void sendNotification(Context ctx, String msg) {
        NotificationManager mNM = (NotificationManager) ctx
                .getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(ctx, AylaMainActivity.class);
        // Request code 0 and flags 0, so every call yields an equivalent PendingIntent for the
        // same activity.
        PendingIntent pi = PendingIntent.getActivity(ctx, 0, intent, 0);

        // NOTIFICATION_ID is fixed, so each call replaces the previously shown notification
        // instead of adding another.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(ctx)
                        .setSmallIcon(R.drawable.ic_notification_icon)
                        .setContentTitle(ctx.getText(R.string.app_name))
                        .setContentText(msg);
        mBuilder.setContentIntent(pi);

        // Builds the notification and issues it.
        mNM.notify(NOTIFICATION_ID, mBuilder.getNotification());
    }

    public static boolean isConnected(Context ctx) {
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives null, which yields false.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }
}
