/*
 * Loads an interstitial ad and shows it at most once every N calls to showAd. N is 8 when the
 * socket profile's gender is "female" and 3 otherwise, including when there is no activity or no
 * profile. A new ad is requested at construction and again each time one closes. When an ad is
 * shown, the caller's callback is held until the ad closes; otherwise it runs at once. shown is
 * true from the moment a show is scheduled until the close.
 */
package com.galvilio.strangers.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.galvilio.strangers.App;

import logging.core.AppLog;

import org.json.JSONObject;

public class InterstitialAdManager {
    private InterstitialAd interstitialAd;
    private Activity activity;
    /**
     * Number of showAd calls since an ad was last shown.
     */
    private int adCounter = 0;
    private Runnable pendingCallback;
    public boolean shown;

    public InterstitialAdManager(Activity activity) {
        this.activity = activity;

        interstitialAd = new InterstitialAd(this.activity);
        interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                AppLog.log("Closed interstitial ad");
                shown = false;
                loadAd();

                // This runs the callback stored by the last showAd call that displayed an ad.
                if (pendingCallback != null) {
                    pendingCallback.run();
                }
            }

            @Override
            public void onAdOpened() {
                AppLog.log("Opened interstitial ad");
                shown = true;
            }
        });

        loadAd();
    }

    private void loadAd() {
        // The load request is posted to the activity's UI thread, so loadAd can be called from any
        // thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                interstitialAd.loadAd(App.adRequest);
            }
        });
    }

    public boolean showAd(final Runnable callback) {
        JSONObject profile;
        int adInterval;
        if (activity == null) {
            adInterval = 3;
        } else if ((profile = ((App)activity.getApplication()).getChatSocket().getProfile()) != null &&
                profile.optString("gender", "unknown").equals("female")) {
            adInterval = 8;
        } else {
            adInterval = 3;
        }

        adCounter++;
        // Both conditions must hold. With an interval of 3 and a loaded ad, calls 1 and 2 run the
        // callback and return false, and call 3 resets the counter and shows the ad. If the ad
        // isn't loaded yet, the counter keeps rising, so the first call after it loads shows it.
        if (interstitialAd.isLoaded() && adCounter >= adInterval) {
            AppLog.log("Showing interstitial ad");
            adCounter = 0;
            shown = true;
            pendingCallback = callback;
            Handler handler = new Handler(Looper.getMainLooper());
            // The ad is shown after a 2000 ms delay on the main looper. The method returns true
            // right away, and shown is already true during the wait.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    interstitialAd.show();
                }
            }, 2000);

            return true;
        } else {
            AppLog.log("User not ready for interstitial ad");
            if (callback != null) {
                callback.run();
            }

            return false;
        }
    }

    public void release() {
    }
}
