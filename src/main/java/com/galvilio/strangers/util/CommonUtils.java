/*
 * Static helpers for reading strings and dates from JSON, showing toasts from any thread, and time
 * and unit conversions.
 */
package com.galvilio.strangers.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.widget.Toast;

import java.text.ParseException;
import java.util.Date;

import logging.core.AppLog;
import org.json.JSONObject;

public final class CommonUtils {

    public static String getStringOrEmpty(JSONObject json, String name) {
        // isNull is true for a missing key and for JSON null, so both give an empty string instead
        // of the word null that optString returns for a JSON null.
        return json.isNull(name) ? "" : json.optString(name, "");
    }

    public static String getStringOrDefault(JSONObject json, String name, String defaultValue) {
        return json.isNull(name) ? defaultValue : json.optString(name, defaultValue);
    }

    public static Date getDate(JSONObject json, String name, Date defaultValue) {
        String dateString = json.optString(name, "");

        // A missing or empty value gives defaultValue, but a string that fails to parse gives null
        // from parseDate.
        return dateString == null || dateString.isEmpty() ? defaultValue : parseDate(dateString);
    }

    public static Date parseDate(String value) {
        try {
            // DateParser failures are logged and turned into null rather than thrown.
            return DateParser.parse(value);
        } catch (ParseException e) {
            AppLog.log(e);

            return null;
        }
    }

    /**
     * Posts to the main looper so callers on any thread can show a toast.
     */
    public static void showToast(final Context context, final int messageResId, final int length) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, messageResId, length).show();
            }
        });
    }

    public static long currentTimeSeconds() {
        // Integer division drops the fraction, e.g. 1999 ms gives 1.
        return System.currentTimeMillis() / 1000;
    }

    public static float dpToPx(Context context, float dp) {
        // Scales by screen density, e.g. 10 dp at density 2 gives 20 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    public static void doNothing() {
    }

}
