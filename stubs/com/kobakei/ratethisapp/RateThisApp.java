/*
 * Counts starts in shared preferences, keeping the first start's time, and shows the prompt only
 * once both thresholds are met: with Config(3, 5) that means the fifth start, at least three days
 * after the first. "Rate now" and "no thanks" set a flag that ends all further prompting; "later"
 * restarts the day count and sets the starts back to zero.
 */
package com.kobakei.ratethisapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Stand-in for the rate-this-app prompt library: init(Config) sets the prompt, onCreate(Context)
 * counts a start (the first start's time is kept), showRateDialogIfNeeded(Context) shows the
 * prompt once both the days and the starts of the Config are reached. "Rate now" opens the app's
 * store page and "no thanks" stop the asking; "later" counts days and starts again from zero.
 */
public class RateThisApp {
    private static final String PREFS = "rate_prompt";
    private static final String FIRST_START = "first_start";
    private static final String STARTS = "starts";
    private static final String DONE = "done";
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private static Config config;

    /**
     * The prompt's thresholds and the string resources of its five texts.
     */
    public static class Config {
        private final int days;
        private final int starts;
        private int title;
        private int message;
        private int rateNow;
        private int noThanks;
        private int later;

        public Config(int days, int starts) {
            this.days = days;
            this.starts = starts;
        }

        public void setTitle(int title) {
            this.title = title;
        }

        public void setMessage(int message) {
            this.message = message;
        }

        public void setYesButtonText(int rateNow) {
            this.rateNow = rateNow;
        }

        public void setNoButtonText(int noThanks) {
            this.noThanks = noThanks;
        }

        public void setCancelButtonText(int later) {
            this.later = later;
        }
    }

    public static void init(Config rateConfig) {
        config = rateConfig;
    }

    public static void onCreate(Context context) {
        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        if (!prefs.contains(FIRST_START)) editor.putLong(FIRST_START, System.currentTimeMillis());
        editor.putInt(STARTS, prefs.getInt(STARTS, 0) + 1).apply();
    }

    public static void showRateDialogIfNeeded(final Context context) {
        final SharedPreferences prefs = prefs(context);
        if (prefs.getBoolean(DONE, false)
                || prefs.getInt(STARTS, 0) < config.starts
                || System.currentTimeMillis() - prefs.getLong(FIRST_START, System.currentTimeMillis())
                < config.days * DAY_MS) {
            return;
        }

        new AlertDialog.Builder(context)
                .setTitle(config.title)
                .setMessage(config.message)
                .setPositiveButton(config.rateNow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + context.getPackageName())));
                        prefs.edit().putBoolean(DONE, true).apply();
                    }
                })
                .setNegativeButton(config.noThanks, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(DONE, true).apply();
                    }
                })
                .setNeutralButton(config.later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putLong(FIRST_START, System.currentTimeMillis())
                                .putInt(STARTS, 0).apply();
                    }
                })
                .show();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
