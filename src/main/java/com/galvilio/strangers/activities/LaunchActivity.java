/*
 * Runs a splash screen that fades in its background and then, off the main thread, checks the
 * app's ChatSocket. If the socket is already connected and ready it forwards to the next screen;
 * otherwise it asks the socket to connect. setStatusText and showConnectionError post their work
 * to the UI thread, so they can be called from background threads. The activity registers itself
 * as the launch activity between onCreate and onDestroy, reports app-link campaign data to the app
 * tracker, and disconnects the socket when it is stopped while still the active activity.
 */
package com.galvilio.strangers.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.applinks.AppLinkData;
import com.google.android.gms.analytics.HitBuilders;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.galvilio.strangers.App;
import com.galvilio.strangers.managers.ChatSocket;
import com.galvilio.strangers.util.CommonUtils;
import com.lovepiyuapps.livechat.R;

import bolts.AppLinks;

import timber.log.Timber;

public class LaunchActivity extends BaseActivity {
    /**
     * Set to true in onCreate before the fade starts. onResume calls checkSession only while this
     * is false, so after creation the fade's end action is what runs the check.
     */
    private boolean animationStarted = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.app.registerActivity(App.ActivityType.launchActivity, this);

        // Obtain the FirebaseAnalytics instance.
        FirebaseAnalytics.getInstance(this);

        trackAppLinks();

        // Before Lollipop, the spinner's indeterminate drawable gets a SRC_IN colour filter, using
        // the int returned by ContextCompat.getColor for R.color.white.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ProgressBar spinner = (ProgressBar) findViewById(R.id.progressSpinner);
            Drawable drawable = spinner.getIndeterminateDrawable();
            int color = ContextCompat.getColor(this, R.color.white);
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

        RelativeLayout background = (RelativeLayout) findViewById(R.id.launchRelativeLayout);

        animationStarted = true;
        // Fades alpha to 1.0 over 2000 ms. Because checkSession runs from the end action, the
        // session check always waits for the fade to finish.
        background.animate().alpha(1.0f).setDuration(2000).withEndAction(new Runnable() {
            @Override
            public void run() {
                checkSession();
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        super.app.registerActivity(App.ActivityType.launchActivity, null);

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!animationStarted) {
            checkSession();
        }
    }

    @Override
    public void onStop() {
        Timber.d("onStop");

        // Disconnects only when the app still reports this activity as the active one; disconnect
        // is called with false.
        if (super.app.getChatSocket() != null &&
                this.equals(super.app.getActiveActivity())) {
            super.app.getChatSocket().disconnect(false);
        }

        super.onStop();
    }

    private void checkSession() {
        // Runs on an AsyncTask worker thread. When the socket is connected and ready, it calls
        // launchHome straight away with the socket's userIdentifierChanged and isAuthenticated
        // values. Otherwise it only calls connect() and does not navigate from here.
        AsyncTask.execute(new Runnable() {

            @Override
            public void run() {
                ChatSocket chatSocket = app.getChatSocket();

                if (chatSocket.isConnected() && chatSocket.ready) {
                    launchHome(chatSocket.userIdentifierChanged, chatSocket.isAuthenticated);
                } else {
                    chatSocket.connect();
                }
            }
        });
    }

    public void setStatusText(final String status) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ((TextView) findViewById(R.id.progressStatus)).setText(status);
            }

        });
    }

    public void showConnectionError(final boolean fromSession) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The status line is set to the retrying text in both cases. fromSession set to
                // true shows error_connection_lost; false shows error_connection_failed.
                setStatusText(getResources().getString(R.string.status_retrying_connection));

                int errorResId = fromSession ?
                        R.string.error_connection_lost :
                        R.string.error_connection_failed;
                CommonUtils.showToast(LaunchActivity.this, errorResId, Toast.LENGTH_SHORT);
            }

        });
    }

    public void launchHome(boolean identifierChanged, boolean isAuthenticated) {
        Timber.i("Launching HomeActivity...");
        // A changed identifier routes to SetupActivity instead of HomeActivity. CLEAR_TOP with
        // SINGLE_TOP means that if the target is already in the task, the activities above it are
        // removed and the existing instance receives the intent instead of a new one being
        // created.
        final Intent intent = new Intent(this,
                identifierChanged ? SetupActivity.class : HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    private void trackAppLinks() {
        // Tries the app link from the launch intent first, then the deferred one.
        AsyncTask.execute(new Runnable() {

            @Override
            public void run() {
                // When AppLinks.getTargetUrlFromInboundIntent returns a Uri for this activity and its
                // launch intent, the Uri's string is sent as campaign parameters on a screen-view hit.
                Uri targetUrl = AppLinks.getTargetUrlFromInboundIntent(LaunchActivity.this, getIntent());
                if (targetUrl != null) {
                    Timber.i("AppLink Early: " + targetUrl.toString());
                    app.getTracker().send(new HitBuilders.ScreenViewBuilder()
                            .setCampaignParamsFromUrl(targetUrl.toString())
                            .build());
                } else {
                    // The fetch completes asynchronously, and a hit is sent only when both the
                    // data and its target URI are non-null.
                    AppLinkData.fetchDeferredAppLinkData(LaunchActivity.this,
                            new AppLinkData.CompletionHandler() {
                        @Override
                        public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                            if (appLinkData != null && appLinkData.getTargetUri() != null) {
                                Timber.i("AppLink Late: " + appLinkData.getTargetUri().toString());
                                app.getTracker()
                                        .send(new HitBuilders.ScreenViewBuilder()
                                                .setCampaignParamsFromUrl(
                                                        appLinkData.getTargetUri().toString())
                                                .build());
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.launch_layout;
    }
}
