package com.mitenia.nexturn.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;

import com.mitenia.aaml.AylaSchedule;
import com.mitenia.nexturn.analytics.Analytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers shared by the screens and the server classes: preferences, phone numbers,
 * hashing, bitmaps and the cache of device background images, the soft keyboard and dates.
 */
public class Utils {
    private static final String LOG_TAG = Utils.class.getSimpleName();

    /**
     * Dates from the service, e.g. "2015-03-09T17:22:05Z", always in UTC.
     */
    private static final String AYLA_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    private static final String AYLA_DATE_FORMAT_MILLIS = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * Schedule start dates and times, e.g. "2015-03-09" and "17:22:05".
     */
    private static final String SCHEDULE_DATE_FORMAT = "yyyy-MM-dd";
    private static final String SCHEDULE_TIME_FORMAT = "HH:mm:ss";

    /**
     * Digits of a national number in the numbering plan the app is made for (country code 1).
     */
    private static final int NATIONAL_NUMBER_LENGTH = 10;

    public static class PhoneNumberParts {
        public String phoneNumber;
        public String countryCode;
    }

    // ----------------------------------------------------------------------------------------
    // Preferences: the app's default shared preferences, which AylaClientThread also reads.
    // ----------------------------------------------------------------------------------------

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getPreferencesString(Context context, String key, String defValue) {
        return getPreferences(context).getString(key, defValue);
    }

    public static void setPreferencesString(Context context, String key, String value) {
        // commit writes synchronously, so the value is stored before this returns.
        getPreferences(context).edit().putString(key, value).commit();
    }

    public static int getPreferencesInt(Context context, String key, int defValue) {
        return getPreferences(context).getInt(key, defValue);
    }

    public static void setPreferencesInt(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).commit();
    }

    public static boolean getPreferencesBoolean(Context context, String key, boolean defValue) {
        return getPreferences(context).getBoolean(key, defValue);
    }

    public static void setPreferencesBoolean(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).commit();
    }

    // ----------------------------------------------------------------------------------------
    // Phone numbers and hashes
    // ----------------------------------------------------------------------------------------

    /**
     * Keeps the digits only; null stays null.
     */
    public static String stripNonNumeric(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c >= '0' && c <= '9') {
                digits.append(c);
            }
        }
        return digits.toString();
    }

    /**
     * Splits a number into its country code and its national digits. "+44 20 7946 0018" gives
     * "44" and "2079460018"; "1 (408) 555-0100" gives "1" and "4085550100"; a number without a
     * country code, e.g. "408-555-0100", gives a null country code and "4085550100".
     */
    public static PhoneNumberParts parsePhoneNumber(String number) {
        PhoneNumberParts parts = new PhoneNumberParts();
        if (number == null) {
            // Null input leaves both fields null.
            return parts;
        }
        String digits = stripNonNumeric(number);
        // The plus sign is checked on the raw text because stripNonNumeric removes it. With a
        // plus, everything before the last 10 digits is the country code, e.g. "442079460018"
        // gives "44".
        if (number.trim().startsWith("+") && digits.length() > NATIONAL_NUMBER_LENGTH) {
            parts.countryCode = digits.substring(0, digits.length() - NATIONAL_NUMBER_LENGTH);
            parts.phoneNumber = digits.substring(digits.length() - NATIONAL_NUMBER_LENGTH);
        } else if (digits.length() == NATIONAL_NUMBER_LENGTH + 1 && digits.startsWith("1")) {
            parts.countryCode = "1";
            parts.phoneNumber = digits.substring(1);
        } else {
            // Any other number keeps all its digits and a null country code, including one with a
            // plus and 10 digits or fewer.
            parts.phoneNumber = digits;
        }
        return parts;
    }

    /**
     * SHA-1 of the UTF-8 bytes, as 40 lower-case hex digits.
     */
    public static String sha1(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] hash = digest.digest(value.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                // Masking gives 0..255 and %02x pads to two digits, e.g. 10 becomes "0a", so the
                // result is always 40 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            Analytics.logError(LOG_TAG, "sha1: " + e.getLocalizedMessage());
            return null;
        }
    }

    // ----------------------------------------------------------------------------------------
    // Bitmaps and the image cache
    // ----------------------------------------------------------------------------------------

    public static int dipsToPixels(Resources res, int dips) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips,
                res.getDisplayMetrics());
    }

    /**
     * Returns a blurred copy of the bitmap: three passes of a box blur of the given radius in
     * each direction, which come close to a gaussian blur. The bitmap passed in is not changed.
     */
    public static Bitmap fastblur(Bitmap source, int radius) {
        // Working on a mutable ARGB_8888 copy leaves the caller's bitmap untouched; a radius below
        // 1 returns the plain copy.
        Bitmap bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
        if (radius < 1) {
            return bitmap;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        int[] buffer = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // Each pass blurs rows from pixels into buffer, then columns from buffer back into pixels,
        // so after every pass the result is in pixels, which is what setPixels reads below.
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, buffer, w, h, radius, true);
            boxBlur(buffer, pixels, w, h, radius, false);
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * One box-blur pass along rows (horizontal) or columns, with a running sum per channel. Edge
     * pixels are repeated beyond the border.
     */
    private static void boxBlur(int[] in, int[] out, int w, int h, int radius, boolean horizontal) {
        int lines = horizontal ? h : w;
        int length = horizontal ? w : h;
        int step = horizontal ? 1 : w;
        // The window always holds radius * 2 + 1 samples, e.g. 5 for radius 2, because edge pixels
        // are repeated rather than dropped.
        int window = radius * 2 + 1;
        for (int line = 0; line < lines; line++) {
            int start = horizontal ? line * w : line;
            int a = 0, r = 0, g = 0, b = 0;
            // Primes the running sum for the first output pixel; indexes before the start clamp to
            // the first pixel.
            for (int i = -radius; i <= radius; i++) {
                int p = in[start + clamp(i, length) * step];
                // Unsigned shift keeps alpha in 0..255; a signed shift would make it negative for
                // alpha 128 and above.
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                // Each sum is at most window * 255, so every quotient stays within 0..255 and fits
                // its channel. Integer division rounds down.
                out[start + i * step] = ((a / window) << 24) | ((r / window) << 16)
                        | ((g / window) << 8) | (b / window);
                // Slides the window by one: drops the pixel leaving at i - radius and adds the one
                // entering at i + radius + 1, both clamped to the line.
                int pOut = in[start + clamp(i - radius, length) * step];
                int pIn = in[start + clamp(i + radius + 1, length) * step];
                a += (pIn >>> 24) - (pOut >>> 24);
                r += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
                g += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
                b += (pIn & 0xff) - (pOut & 0xff);
            }
        }
    }

    private static int clamp(int i, int length) {
        // Indexes outside 0..length - 1 map to the nearest edge pixel.
        return i < 0 ? 0 : (i >= length ? length - 1 : i);
    }

    /**
     * Writes the bytes to a file of that name in the app's cache folder.
     */
    public static void cacheImageBlobWrite(Context context, String name, byte[] data) {
        File file = new File(context.getCacheDir(), name);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(data);
        } catch (IOException e) {
            Analytics.logError(LOG_TAG, "cache: write " + name + " failed " + e.getLocalizedMessage());
        } finally {
            if (out != null) {
                try {
                    // Closed in finally so the file handle is released even when the write fails.
                    out.close();
                } catch (IOException e) {
                    // nothing
                }
            }
        }
    }

    /**
     * Decodes the cached file of that name, or null when there is none.
     */
    public static Bitmap cacheImageBlobRead(Context context, String name) {
        File file = new File(context.getCacheDir(), name);
        if (!file.exists()) {
            return null;
        }
        // decodeFile gives null when the file cannot be decoded as an image.
        return BitmapFactory.decodeFile(file.getPath());
    }

    // ----------------------------------------------------------------------------------------
    // Views and the soft keyboard
    // ----------------------------------------------------------------------------------------

    public static void hideSoftKeyboard(Fragment fragment) {
        // getActivity is null while the fragment is detached, and getView is null before the view
        // is created; the overload below then does nothing.
        hideSoftKeyboard(fragment.getActivity(), fragment.getView());
    }

    public static void hideSoftKeyboard(Activity activity) {
        // getCurrentFocus is null when no view has focus.
        hideSoftKeyboard(activity, activity.getCurrentFocus());
    }

    public static void hideSoftKeyboard(Activity activity, View view) {
        if (activity == null || view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * The view itself or the nearest view above it with the given id, or null.
     */
    public static View getAncestorWithId(View view, int id) {
        View current = view;
        while (current != null) {
            if (current.getId() == id) {
                return current;
            }
            ViewParent parent = current.getParent();
            // The top view's parent is not a View, which ends the walk.
            current = (parent instanceof View) ? (View) parent : null;
        }
        return null;
    }

    // ----------------------------------------------------------------------------------------
    // Dates
    // ----------------------------------------------------------------------------------------

    private static SimpleDateFormat utcFormat(String pattern) {
        // A new instance per call, since SimpleDateFormat is not thread-safe. Locale.US keeps
        // digits and separators fixed whatever the device locale.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        // The quoted 'Z' is a literal, so only this time zone makes the text read and write as
        // UTC.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * Parses a date from the service. A value that is not such a date gives the start of 1970, so
     * lists sorted by date still sort.
     */
    public static Date parseAylaDate(String aylaDate) {
        if (!TextUtils.isEmpty(aylaDate)) {
            // The plain form is tried first; a string with milliseconds fails it at the "." and is
            // then read by the second form.
            for (String pattern : new String[] {AYLA_DATE_FORMAT, AYLA_DATE_FORMAT_MILLIS}) {
                try {
                    return utcFormat(pattern).parse(aylaDate);
                } catch (ParseException e) {
                    // try the next form
                }
            }
            Analytics.logWarning(LOG_TAG, "date: cannot parse [" + aylaDate + "]");
        }
        return new Date(0);
    }

    /**
     * A date in the service's form, as parseAylaDate reads it.
     */
    public static String getAylaDateString(Date date) {
        // Milliseconds are dropped.
        return utcFormat(AYLA_DATE_FORMAT).format(date);
    }

    /**
     * A date from the service as short local date and time, e.g. "3/9/15 5:22 PM".
     */
    public static String shortFormat(String aylaDate) {
        // Uses the device locale and time zone.
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                .format(parseAylaDate(aylaDate));
    }

    /**
     * A date from the service as medium local date and time, e.g. "Mar 9, 2015 5:22:05 PM".
     */
    public static String mediumFormat(String aylaDate) {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM)
                .format(parseAylaDate(aylaDate));
    }

    public static String getUtcDateString(Date date) {
        return utcFormat(SCHEDULE_DATE_FORMAT).format(date);
    }

    public static String getUtcTimeString(Date date) {
        return utcFormat(SCHEDULE_TIME_FORMAT).format(date);
    }

    /**
     * The moment a schedule starts, read from its start date and start time: in UTC when the
     * schedule says so, else in local time. A schedule with no start date starts today. Null when
     * it has no start time or the values cannot be read.
     */
    public static Date getStartFromSchedule(AylaSchedule schedule) {
        if (schedule == null || TextUtils.isEmpty(schedule.startTimeEachDay)) {
            return null;
        }
        // Locale.US so the digits are read the same whatever the device locale.
        SimpleDateFormat format = new SimpleDateFormat(SCHEDULE_DATE_FORMAT + " " + SCHEDULE_TIME_FORMAT, Locale.US);
        TimeZone zone = Boolean.TRUE.equals(schedule.utc) ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault();
        format.setTimeZone(zone);
        String date = schedule.startDate;
        if (TextUtils.isEmpty(date)) {
            SimpleDateFormat today = new SimpleDateFormat(SCHEDULE_DATE_FORMAT, Locale.US);
            // Today is taken in the schedule's zone, so it can differ from the local date. At
            // 17:00 on 9 March in UTC-8, a UTC schedule starts on "2015-03-10".
            today.setTimeZone(zone);
            date = today.format(new Date());
        }
        try {
            return format.parse(date + " " + schedule.startTimeEachDay);
        } catch (ParseException e) {
            Analytics.logWarning(LOG_TAG, "schd: cannot read start [" + date + "] [" + schedule.startTimeEachDay + "]");
            return null;
        }
    }
}
