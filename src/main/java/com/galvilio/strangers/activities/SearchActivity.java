package com.galvilio.strangers.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvilio.strangers.App;
import com.galvilio.strangers.managers.ChatSessionManager;
import com.galvilio.strangers.matching.Profile;
import com.galvilio.strangers.ui.InterstitialAdManager;
import com.lovepiyuapps.livechat.R;

import java.util.Locale;
import java.util.MissingResourceException;

import logging.core.AppLog;

/**
 * Search screen: sends the search when it opens, or is reopened while the session searches, and
 * shows searching, then connecting with the partner that the server found. Back, or a pause that
 * neither a relaunch nor an interstitial caused, ends the search.
 */
public class SearchActivity extends BaseActivity {

    /**
     * Set by ChatSessionManager before it relaunches this screen, so that the pause the relaunch
     * causes does not end the search; cleared on resume.
     */
    public boolean suppressPause = false;

    private InterstitialAdManager adManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.app.registerActivity(App.ActivityType.searchActivity, this);

        adManager = new InterstitialAdManager(this);

        search();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Reopened by a new search (CLEAR_TOP with SINGLE_TOP)
        search();
    }

    @Override
    public void onResume() {
        super.onResume();

        suppressPause = false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The interstitial covers the screen without the user leaving it.
        if (!suppressPause && !adManager.shown && isSearching()) {
            AppLog.debug("Search screen left, ending the search");
            app.getChatSession().stopQuietly();
        }
    }

    @Override
    protected void onDestroy() {
        adManager.release();

        super.app.registerActivity(App.ActivityType.searchActivity, null);

        super.onDestroy();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.search_layout;
    }

    @Override
    public void onBackPressed() {
        // Ends the search, which also finishes this screen.
        app.getChatSession().stopQuietly();

        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private boolean isSearching() {
        ChatSessionManager.SessionState state = app.getChatSession().getState();
        return state == ChatSessionManager.SessionState.SEARCH || state == ChatSessionManager.SessionState.CONNECT;
    }

    /**
     * Only a session in SEARCH sends; every search goes through the interstitial manager, which
     * runs it at once or once its ad has closed.
     */
    private void search() {
        if (app.getChatSession().getState() != ChatSessionManager.SessionState.SEARCH) {
            return;
        }

        showSearching();

        adManager.showAd(new Runnable() {
            @Override
            public void run() {
                app.getChatSocket().sendSearch();
            }
        });
    }

    private void showSearching() {
        ((TextView) findViewById(R.id.searchStatusText)).setText(R.string.search_status_searching);
        findViewById(R.id.partnerContainer).setVisibility(View.GONE);
        findViewById(R.id.partnerLocationText).setVisibility(View.GONE);
        findViewById(R.id.partnerDistanceText).setVisibility(View.GONE);
        findViewById(R.id.partnerPositionText).setVisibility(View.GONE);
    }

    /**
     * Called by the chat session, from any thread, once a partner was found.
     */
    public void showConnecting() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((TextView) findViewById(R.id.searchStatusText)).setText(R.string.search_status_connecting);
            }
        });
    }

    /**
     * Gender is "male", "female" or anything else for unknown; an age of 0 is unknown.
     */
    public void setPartner(final String gender, final int age) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                byte genderCode = (byte) ("male".equals(gender) ? 1 : "female".equals(gender) ? 2 : 0);

                int avatar;
                if (genderCode == 2) {
                    avatar = R.drawable.avatar_default_female;
                } else if (genderCode == 1) {
                    avatar = R.drawable.avatar_default_male;
                } else {
                    avatar = R.drawable.avatar_default_unknown;
                }
                ((ImageView) findViewById(R.id.partnerAvatar)).setImageResource(avatar);

                String ageText = age > 0 ? Integer.toString(age) : getString(R.string.unknown);
                ((TextView) findViewById(R.id.partnerText)).setText(String.format(
                        getResources().getString(R.string.search_partner),
                        getString(Profile.getGenderLabelResId(genderCode)), ageText));

                findViewById(R.id.partnerContainer).setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * The distance is in km, -1 when unknown; US locales show it in miles.
     */
    public void setPartnerLocation(final int distance, final String countryCode, final String city) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView distanceText = (TextView) findViewById(R.id.partnerDistanceText);
                if (distance >= 0) {
                    if (distance >= 3) {
                        String countryIso3;
                        try {
                            countryIso3 = Locale.getDefault().getISO3Country();
                        } catch (MissingResourceException e) {
                            countryIso3 = "";
                        }

                        if (countryIso3.equalsIgnoreCase(Locale.US.getISO3Country())) {
                            distanceText.setText(String.format(getResources().getString(R.string.profile_distance_mi),
                                    Math.round(distance * 0.62137)));
                        } else {
                            distanceText.setText(String.format(getResources().getString(R.string.profile_distance_km),
                                    (long) distance));
                        }
                    } else {
                        distanceText.setText(R.string.profile_distance_close);
                    }
                    distanceText.setVisibility(View.VISIBLE);
                }

                if (!countryCode.isEmpty()) {
                    String country = new Locale("", countryCode).getDisplayCountry();
                    String location;
                    if (city != null && !city.isEmpty()) {
                        location = String.format(getResources().getString(R.string.profile_location_city_country), city, country);
                    } else {
                        location = String.format(getResources().getString(R.string.profile_location_country), country);
                    }

                    TextView locationText = (TextView) findViewById(R.id.partnerLocationText);
                    locationText.setText(location);
                    locationText.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    public void setPartnerCoordinates(final double latitude, final double longitude, int distance) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView positionText = (TextView) findViewById(R.id.partnerPositionText);
                positionText.setText(String.format(Locale.US, getResources().getString(R.string.search_partner_position),
                        latitude, longitude));
                positionText.setVisibility(View.VISIBLE);
            }
        });
    }
}
