/*
 * Base for the app's screens: on create it stores the App object, copies the App's tracker into a
 * static field, and inflates the layout the subclass names through getLayoutResId, installing the
 * layout's toolbar, if any, as the action bar with an up arrow. onResume registers the screen as
 * the App's current activity, marks it resumed and, when a chat socket exists, refreshes its
 * last-activity time; if that socket is disconnected and this is not LaunchActivity, it asks the
 * socket to open the launch screen. onPause and onDestroy clear the current-activity slot only
 * while it still points at this screen. The class also offers helpers for status bar translucency,
 * title visibility, ad banner reload, the disclaimer screen and hiding the keyboard.
 */
package com.galvilio.strangers.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lovepiyuapps.livechat.R;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.galvilio.strangers.App;

import logging.core.AppLog;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Log prefix built from the runtime subclass name, so lifecycle lines read, for example,
     * "$HelpActivity: onResume".
     */
    private final String tag = "$" + getClass().getSimpleName();

    protected App app;

    private Toolbar toolbar;

    /**
     * True from the end of onResume setup until the start of onPause.
     */
    public Boolean resumed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLog.debug(tag + ": onCreate");

        super.onCreate(savedInstanceState);

        this.app = (App) this.getApplication();
        // This static field is shared by all screens and is overwritten from the App on every
        // create.
        App.tracker = app.getTracker();

        // A screen that finished before creating itself, such as MatchActivity without its
        // match, gets no layout.
        if (!isFinishing()) {
            setupLayout();
        }
    }

    @Override
    protected void onPause() {
        AppLog.debug(tag + ": onPause");

        resumed = false;
        releaseIfCurrent();

        super.onPause();
    }

    protected void onDestroy() {
        AppLog.debug(tag + ": onDestroy");

        releaseIfCurrent();

        super.onDestroy();
    }

    /**
     * Clears the App's current activity only when it is this screen. When the user moves between
     * screens, the new screen's onResume runs before the old screen's onDestroy, so an
     * unconditional clear would drop the new screen's registration.
     */
    private void releaseIfCurrent() {
        if (this.equals(this.app.getActiveActivity())) {
            this.app.setCurrentActivity(null);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        AppLog.debug(tag + ": onConfigurationChanged");

        super.onConfigurationChanged(newConfig);
    }

    public void setTranslucentStatusBar(boolean isTranslucent) {

        // FLAG_TRANSLUCENT_STATUS exists only from KitKat (API 19) on, so on older versions this
        // method does nothing.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            if (isTranslucent) {
                window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
    }

    public void setupLayout() {

        setContentView(getLayoutResId());

        // The toolbar is optional: a layout without an R.id.toolbar view skips the action bar
        // setup entirely.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {

            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {

                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    public void setTitleVisible(boolean visible) {
        // Requires the current layout to contain an R.id.titleText view. GONE also frees the
        // view's space, unlike INVISIBLE.
        TextView titleText = (TextView) findViewById(R.id.titleText);

        titleText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onResume() {
        AppLog.debug(tag + ": onResume");

        super.onResume();

        // This runs on every resume, so the App's current activity is the last screen to resume
        // until that screen pauses.
        this.app.setCurrentActivity(this);

        this.resumed = true;
        if (this.app.getChatSocket() != null) {

            this.app.getChatSocket().updateLastActivity();

            // A disconnected socket sends every other screen back to the launch screen.
            // LaunchActivity is excluded so that it does not reopen itself each time it resumes.
            if (!this.app.getChatSocket().isConnected() && !(this instanceof LaunchActivity)) {
                this.app.getChatSocket().openLaunchActivity();
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {

        // Regaining window focus counts as user activity, just as a resume does.
        if (focused) {
            AppLog.debug(tag + ": onWindowFocusChanged: Focus");

            if (this.app.getChatSocket() != null) {
                this.app.getChatSocket().updateLastActivity();
            }
        } else {
            AppLog.debug(tag + ": onWindowFocusChanged: Lost");
        }
        super.onWindowFocusChanged(focused);
    }

    public void reloadAdView() {
        // The body changes the view hierarchy, so it is posted to the UI thread, and callers may
        // invoke reloadAdView from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdView oldAdView = (AdView) findViewById(R.id.adView);

                if (oldAdView == null) {
                    AppLog.error("Failed to locate adView during reloadAdView");
                    return;
                }

                // Reload by replacing the view with a new AdView
                AdView adView = new AdView(BaseActivity.this);
                // The new banner copies the old one's unit id, layout params and view id so that
                // it takes the same place in the parent.
                adView.setAdSize(AdSize.SMART_BANNER);

                // Make sure we have a valid adUnitId
                String adUnitId = oldAdView.getAdUnitId();
                // This check comes before anything is removed, so a banner with no unit id leaves
                // the screen unchanged.
                if (adUnitId == null) {

                    AppLog.error("Invalid adUnitId during reloadAdView");
                    return;
                }

                adView.setAdUnitId(adUnitId);
                adView.setLayoutParams(oldAdView.getLayoutParams());

                // The banner's parent must be a RelativeLayout for this cast to succeed.
                RelativeLayout parent = (RelativeLayout) oldAdView.getParent();
                parent.removeView(oldAdView);

                // Replace the original adView
                adView.setId(R.id.adView);
                // The id is set before adding the banner, so later lookups by R.id.adView,
                // including the next reload, find the new banner.
                parent.addView(adView);

                adView.loadAd(App.adRequest);
            }
        });
    }

    public void viewDisclaimer() {
        startActivity(new Intent(this, DisclaimerActivity.class));
    }

    /**
     * This overload takes a View so that a layout's onClick attribute can call it.
     */
    public void viewDisclaimer(View view) {

        this.viewDisclaimer();
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        // getCurrentFocus is called once for the null test and again for the window token.
        // HIDE_NOT_ALWAYS does not hide a keyboard that was shown with SHOW_FORCED.
        imm.hideSoftInputFromWindow(this.getCurrentFocus() == null ? null : this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Layout resource supplied by each subclass, which setupLayout inflates during onCreate.
     */
    protected abstract int getLayoutResId();

}
