/*
 * Installs itself as the process-wide default uncaught-exception handler and keeps the previous
 * handler so that a crash passes on to it after being logged. Static helpers send messages through
 * a single instance to AylaSystemUtils' saved log, each tagged with a one-letter level code.
 * Verbose and debug lines are dropped in release builds. initialize must run before any helper
 * that goes through writeLine, because those helpers call getInstance(). The console helpers and
 * log write straight to logcat instead.
 */
package com.mitenia.nexturn.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.mitenia.aaml.AylaSystemUtils;
import com.mitenia.nexturn.AylaApplication;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;

 public class Analytics implements Thread.UncaughtExceptionHandler {
    private static final String LOG_TAG = "Analytics";
    private static final boolean USE_GOOGLE_ANALYTICS = false;

    /**
     * Singleton, assigned in the constructor; initialize builds it only when it is absent, so
     * repeat calls return the first instance and install the handler only once.
     */
    private static Analytics sInstance;

    private GoogleAnalytics mGaInstance;
    private Tracker mGaTracker;
    public static boolean hasGoogleAnalytics() {
        return USE_GOOGLE_ANALYTICS;
    }
    /**
     * Handler that was the default before this one; uncaughtException hands the crash on to it.
     */
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private static String PREFIX = "";

    public static Analytics initialize(Application context) {
        if (sInstance == null) {
            sInstance = new Analytics(context);
        }
        return sInstance;
    }

    /**
     * Unwraps to the application context so the singleton keeps no reference to an Activity.
     */
    public static Analytics initialize(Context context) {
        if (sInstance == null) {
            sInstance = new Analytics((Application) context.getApplicationContext());
        }
        return sInstance;
    }

    public static void setInstallReferrer(HashMap<String, String> referrerMap) {
    }

    public static void sendView(Object obj) {
        String screenName = obj.getClass().getSimpleName();
    }

    public static void activityStart(Activity activity) {
        Log.v("Analytics", "analytics: activityStart");
        sendView(activity);
    }

    public static void activityStop(Activity activity) {
        Log.v("Analytics", "analytics: activityStop");
    }

    /**
     * Goes straight to logcat at debug level, bypassing writeLine, so the message is neither saved
     * nor filtered in release builds.
     */
    public static void log(String tag, String msg, Object... params) {
        String logMsg = String.format(msg, params);
        Log.d(tag, logMsg);
    }

    /**
     * Saves the message followed by the full stack trace at Error level.
     */
    public static void sendException(String logTag, String message, Exception e, boolean fatal) {
        logError(logTag, message + ": " + throwableToString(e));
    }

    public static void sendEvent(String category, String action, String label, long value) {
    }

    /**
     * Chain: sendButtonEvent and sendMenuDrawerEvent call this with their own action, which calls
     * sendEvent with the category "ui_action"; the overloads without a value pass 0.
     */
    public static void sendUIActionEvent(String action, String label, long value) {
        sendEvent("ui_action", action, label, value);
    }

    public static void sendButtonEvent(String label, long value) {
        sendUIActionEvent("button_press", label, value);
    }

    public static void sendButtonEvent(String label) {
        sendUIActionEvent("button_press", label, 0L);
    }

    public static void sendMenuDrawerEvent(String label) {
        sendUIActionEvent("menudrawer_select", label, 0L);
    }



    public static Analytics getInstance() {
        return sInstance;
    }

    private Analytics(Application context) {
        // Assigning sInstance here makes getInstance usable as soon as construction finishes.
        sInstance = this;
        initializeInternal(context);
    }

    private void initializeInternal(Application context) {
        // The old handler must be read before it is replaced, or the chain would point back at
        // this object.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);

    }

    /**
     * printStackTrace writes the whole trace, causes included, into an in-memory string.
     */
    private static String throwableToString(Throwable t) {
        Writer result = new StringWriter();
        PrintWriter printWriter = new PrintWriter(result);
        t.printStackTrace(printWriter);
        String stacktrace = result.toString();
        printWriter.close();
        return stacktrace;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        Log.e(LOG_TAG, "Analytics: ### uncaughtException : " + e.getMessage());
        // The tracker send runs only when hasGoogleAnalytics returns true.
        if (hasGoogleAnalytics()) {
            sInstance.mGaTracker.send(MapBuilder.createException("uncaughtException : " + throwableToString(e), true).build());
        }
        writeLine(LogLevel.CriticalTerminating, LOG_TAG, throwableToString(e));
        // The previous handler, which on a phone ends the process, runs once the crash is logged.
        mDefaultHandler.uncaughtException(thread, e);
    }

    /**
     * Ordered from most to least severe; intLogMessage maps each level to a single letter.
     */
    public static enum LogLevel {
        CriticalTerminating,            // Uncaught exception
        Critical,                       // Critical error
        Error,                          // Error
        Warning,                        // Warning
        Fail,                           // Fail
        Pass,                           // Pass
        Info,                           // Informational messages
        Verbose,                        // Detailed messages, not included in release builds
        Debug;                          // Full debug messages, not included in release builds
    }

    public static void logError(String tag, String msg) {
        writeLine(LogLevel.Error, tag, msg);
    }

    public static void logError(String tag, String msg, Object... args) {
        writeLine(LogLevel.Error, tag, String.format(msg, args));
    }

    public static void logWarning(String tag, String msg) {
        writeLine(LogLevel.Warning, tag, msg);
    }

    public static void logWarning(String tag, String msg, Object... args) {
        writeLine(LogLevel.Warning, tag, String.format(msg, args));
    }

    public static void logInfo(String tag, String msg) {
        writeLine(LogLevel.Info, tag, msg);
    }

    public static void logInfo(String tag, String msg, Object... args) {
        writeLine(LogLevel.Info, tag, String.format(msg, args));
    }

    public static void logVerbose(String tag, String msg) {
        writeLine(LogLevel.Verbose, tag, msg);
    }

    public static void logVerbose(String tag, String msg, Object... args) {
        writeLine(LogLevel.Verbose, tag, String.format(msg, args));
    }

    public static void logDebug(String tag, String msg) {
        writeLine(LogLevel.Debug, tag, msg);
    }

    public static void logDebug(String tag, String msg, Object... args) {
        writeLine(LogLevel.Debug, tag, String.format(msg, args));
    }

    public static void logPass(String tag, String msg) {
        writeLine(LogLevel.Pass, tag, msg);
    }

    public static void logPass(String tag, String msg, Object... args) {
        writeLine(LogLevel.Pass, tag, String.format(msg, args));
    }

    public static void logFail(String tag, String msg) {
        writeLine(LogLevel.Fail, tag, msg);
    }

    public static void logFail(String tag, String msg, Object... args) {
        writeLine(LogLevel.Fail, tag, String.format(msg, args));
    }

    /**
     * Requires initialize to have run, since getInstance returns the instance created there.
     */
    public static void writeLine(LogLevel level, String tag, String message) {
        getInstance().intLogMessage(level, tag, message);
    }

    public static void writeLine(LogLevel level, String tag, String format, Object... args) {
        // A null format gives an empty message, and args are then ignored.
        String message = format == null ? "" : String.format(format, args);
        getInstance().intLogMessage(level, tag, message);
    }

    /**
     * For example, logWarning("Net", "timeout") saves "W, Net, timeout". Verbose and Debug return
     * before saving when IS_RELEASE is set.
     */
    private void intLogMessage(LogLevel level, String tag, String message) {
        String sTag = "?";
        switch (level) {
            case CriticalTerminating:   sTag = "T"; break;
            case Critical:              sTag = "C"; break;
            case Error:                 sTag = "E"; break;
            case Warning:               sTag = "W"; break;
            case Fail:                  sTag = "F"; break;
            case Pass:                  sTag = "P"; break;
            case Info:                  sTag = "I"; break;
            case Verbose:
                if (AylaApplication.IS_RELEASE) {
                    return;
                }
                sTag = "V";
                break;
            case Debug:
                if (AylaApplication.IS_RELEASE) {
                    return;
                }
                sTag = "D";
                break;
            default:
                break;
        }

        // Write to the log
        AylaSystemUtils.saveToLog("%s, %s, %s", sTag, tag, message);
    }

    /**
     * Writes to logcat at info level with PREFIX prepended, never to the saved log and regardless
     * of release mode.
     */
    public static void consoleWriteLine(String tag, String message) {
        Log.i(tag, PREFIX + message);
    }

    public static void consoleWriteLine(String tag, String format, Object... args) {
        Log.i(tag, PREFIX + String.format(format, args));
    }

}
