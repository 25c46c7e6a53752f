/*
 * Keeps the user's match filters (chat kinds, distance, age range) in memory, loading them once in
 * the constructor from the private preferences file "StrangersFilters". Every setter updates its
 * field and writes the same key back with apply(), which stores the change asynchronously, so
 * instances built later read the new value. The distance and age setters skip the write when the
 * value is unchanged.
 */
package com.galvilio.strangers.matching;

import android.content.Context;
import android.content.SharedPreferences;

import com.galvilio.strangers.App;

public class Filters {

    private boolean videoChatEnabled;

    private boolean textChatEnabled;

    private int actualDistance;

    private byte maxAge;

    private byte minAge;

    private App app;

    public Filters(App app) {
        this.app = app;

        SharedPreferences pref = app.getSharedPreferences("StrangersFilters", Context.MODE_PRIVATE);

        videoChatEnabled = pref.getBoolean("filterVideoChatEnabled", true);
        textChatEnabled = pref.getBoolean("filterTextChatEnabled", true);
        // Stored values are clamped only here on load: distance to at least 0, minimum age to at
        // least 16 and maximum age to at most 99; a stored minimum of 10 loads as 16.
        actualDistance = Math.max(0, pref.getInt("filterActualDistance", 0));
        minAge = (byte) Math.max(16, pref.getInt("filterMinAge", 16));
        maxAge = (byte) Math.min(99, pref.getInt("filterMaxAge", 99));
    }

    public boolean isVideoChatEnabled() {
        return videoChatEnabled;
    }

    public void setVideoChatEnabled(boolean videoChatEnabled) {
        this.videoChatEnabled = videoChatEnabled;

        SharedPreferences.Editor editor = app.getSharedPreferences("StrangersFilters", Context.MODE_PRIVATE).edit();

        editor.putBoolean("filterVideoChatEnabled", videoChatEnabled);

        editor.apply();
    }

    public boolean isTextChatEnabled() {
        return textChatEnabled;
    }

    public void setTextChatEnabled(boolean textChatEnabled) {
        this.textChatEnabled = textChatEnabled;

        SharedPreferences.Editor editor = app.getSharedPreferences("StrangersFilters", Context.MODE_PRIVATE).edit();

        editor.putBoolean("filterTextChatEnabled", textChatEnabled);

        editor.apply();
    }

    public int getDistance() {
        return actualDistance;
    }

    public void setDistance(int distance) {
        // Negative distances are ignored entirely, leaving both the field and the stored value as
        // they were.
        if (distance != actualDistance && distance >= 0) {
            actualDistance = distance;

            SharedPreferences.Editor editor = app.getSharedPreferences("StrangersFilters", Context.MODE_PRIVATE).edit();

            // No need to save its default value
            if (distance == 0) {
                // Removing the key makes the constructor fall back to its default of 0, which
                // equals the value being saved.
                editor.remove("filterActualDistance");
            } else {
                editor.putInt("filterActualDistance", distance);
            }

            editor.apply();
        }
    }

    public byte getMinAge() {
        return minAge;
    }

    public void setMinAge(byte minAge) {
        // There is no range check here; the 16 floor is applied only when the value is next
        // loaded.
        if (this.minAge != minAge) {
            this.minAge = minAge;

            SharedPreferences.Editor editor = app.getSharedPreferences("StrangersFilters", Context.MODE_PRIVATE).edit();
            editor.putInt("filterMinAge", minAge);
            editor.apply();
        }
    }

    public byte getMaxAge() {
        return maxAge;
    }

    public void setMaxAge(byte maxAge) {
        if (this.maxAge != maxAge) {
            this.maxAge = maxAge;

            SharedPreferences.Editor editor = app.getSharedPreferences("StrangersFilters", Context.MODE_PRIVATE).edit();
            editor.putInt("filterMaxAge", maxAge);
            editor.apply();
        }
    }

}
