/*
 * Runs the two-page home screen: a ViewPager backed by MatchesPagerAdapter, kept in step with a
 * bottom navigation bar. Clicking a navigation item moves the pager, and a pager callback clicks
 * the navigation item at the same position. The activity registers itself under
 * App.ActivityType.homeActivity from onCreate until onDestroy. The ChatSocket taken from the app
 * in onCreate is shared with the location-permission flow, so it must be assigned before
 * checkLocationPermission runs. Location and camera/audio permissions each have a direct request
 * code and a rationale-dialog code, and onRequestPermissionsResult routes them to
 * startLocationUpdates or performSearch.
 */
package com.galvilio.strangers.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ShareActionProvider;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.galvilio.strangers.App;
import com.galvilio.strangers.managers.ChatSocket;
import com.galvilio.strangers.ui.MatchesPagerAdapter;
import com.galvilio.strangers.fragments.DiscoverFragment;
import com.galvilio.strangers.fragments.MatchesFragment;
import com.lovepiyuapps.livechat.R;
import com.kobakei.ratethisapp.RateThisApp;

import timber.log.Timber;

public class HomeActivity extends BaseActivity {
    /**
     * Assigned in onCreateOptionsMenu and null until the menu has been built, which is why
     * setShareIntent checks it before use.
     */
    private ShareActionProvider shareProvider;

    /**
     * Filled from app.getChatSocket() in onCreate and may be null there; checkLocationPermission
     * stops early in that case, and startLocationUpdates relies on that guard.
     */
    private ChatSocket chatSocket;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paired with the null registration in onDestroy, so the registration lasts only for this
        // instance's lifetime.
        super.app.registerActivity(App.ActivityType.homeActivity, this);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(false);
            ab.setDisplayShowTitleEnabled(false);
            // The layout's own titleText view is made visible only when an action bar exists.
            findViewById(R.id.titleText).setVisibility(View.VISIBLE);
        }

        final BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.navigation);

        final ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new MatchesPagerAdapter(getSupportFragmentManager(), 2));
        // Receives an index i, finds the navigation menu item at position i and clicks its view,
        // which runs the item-selected listener below. For example, index 1 clicks the second
        // item.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int i) {
                MenuItem item = navigation.getMenu().getItem(i);
                View view = navigation.findViewById(item.getItemId());
                view.performClick();
            }
        });
        navigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {

            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                // menu_friends deliberately falls through into menu_discover. Because result is
                // already true when it gets there, the !result check stops the page from being
                // reset to 0. menu_discover on its own selects page 0. Any other id returns false,
                // so BottomNavigationView does not mark that item as selected.
                boolean result = false;
                switch (item.getItemId()) {
                    case R.id.menu_friends:
                        result = true;
                        pager.setCurrentItem(1);

                    case R.id.menu_discover:
                        if (!result) {
                            pager.setCurrentItem(0);
                        }

                        result = true;
                        break;
                }
                return result;
            }
        });
        // Clicking the first item at start-up selects page 0 and its navigation item together,
        // through the same listener path a user tap takes.
        navigation.findViewById(navigation.getMenu().getItem(0).getItemId()).performClick();

        // Must be assigned before checkLocationPermission below, which reads this field.
        this.chatSocket = super.app.getChatSocket();

        AdView adView = (AdView) findViewById(R.id.adView);
        adView.loadAd(App.adRequest);

        checkLocationPermission();
    }

    /**
     * Uses the same shared request as onCreate, but tolerates a layout that has no adView.
     */
    public void loadAdBanner() {
        AdView adView = (AdView) findViewById(R.id.adView);
        if (adView != null) {
            adView.loadAd(App.adRequest);
        }
    }

    /**
     * Called by App off the UI thread once the shared ad request is rebuilt.
     */
    public void onAdRequestReady() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadAdBanner();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs only when GoogleApiAvailability reports SUCCESS, and then on every onStart. It
        // builds a RateThisApp.Config from 3 and 5, gives it the erd_* string resources, and passes
        // it and this activity to the static RateThisApp calls.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) ==
                ConnectionResult.SUCCESS) {
            RateThisApp.Config rate = new RateThisApp.Config(3, 5);
            rate.setTitle(R.string.erd_title);
            rate.setMessage(R.string.erd_message);
            rate.setYesButtonText(R.string.erd_rate_now);
            rate.setNoButtonText(R.string.erd_no_thanks);
            rate.setCancelButtonText(R.string.erd_remind_me_later);
            RateThisApp.init(rate);

            RateThisApp.onCreate(this);
            RateThisApp.showRateDialogIfNeeded(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.app.registerActivity(App.ActivityType.homeActivity, null);

        super.onDestroy();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.home_layout;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home_actions, menu);

        MenuItem shareItem = menu.findItem(R.id.action_share);
        // The result of MenuItemCompat.getActionProvider on the share item is cast and kept, so that
        // setShareIntent can hand it the text/plain intent built next.
        shareProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareItem);
        setShareIntent(createShareIntent());

        return true;
    }

    /**
     * Builds an ACTION_SEND intent with the share_text resource as EXTRA_TEXT; a fresh one is made
     * each time the menu is created.
     */
    private Intent createShareIntent() {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getText(R.string.share_text));
        shareIntent.setType("text/plain");
        return shareIntent;
    }

    private void setShareIntent(Intent shareIntent) {
        if (shareProvider != null) {
            shareProvider.setShareIntent(shareIntent);
        }
    }

    /**
     * Fetches the adapter from the pager on each call and does nothing when getMatchesFragment
     * returns null; onAvatarsUpdated follows the same pattern.
     */
    public void refreshMatches() {
        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        MatchesPagerAdapter adapter = (MatchesPagerAdapter) viewPager.getAdapter();
        MatchesFragment matchesFragment = adapter.getMatchesFragment();
        if (matchesFragment != null) {
            matchesFragment.refreshMatches();
        }
    }

    public void onAvatarsUpdated() {
        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        MatchesPagerAdapter adapter = (MatchesPagerAdapter) viewPager.getAdapter();
        DiscoverFragment discoverFragment = adapter.getDiscoverFragment();
        if (discoverFragment != null) {
            discoverFragment.refreshUi();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled ids fall to the final return true; any other id is passed to the base class.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.action_view_profile:
                openProfile();
                break;

            case R.id.action_community_guidelines:
                viewDisclaimer();
                break;

            case R.id.action_support:
                openHelp();
                break;

            case R.id.action_facebook_page:
                openFacebookPage();
                break;

            case R.id.action_about:
                showAboutDialog();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    private void openFacebookPage() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.facebook.com/examplepage/"));
        startActivity(browserIntent);
    }

    private void openHelp() {
        Intent i = new Intent(this, HelpActivity.class);
        startActivity(i);
    }

    public void openProfile() {
        Intent i = new Intent(this, ProfileActivity.class);
        startActivity(i);
    }

    /**
     * The view argument is not read. The dialog has a single neutral button that only dismisses
     * it.
     */
    public void showFilterInfoDialog(View view) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(R.string.filter_dialog_title);
        alertDialog.setMessage(getResources().getString(R.string.filter_dialog_message));
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
                getResources().getString(R.string.acknowledge),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    private void showAboutDialog() {
        // If the package lookup throws, version stays empty, so the author string is formatted
        // with "".
        String version = "";
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Ignore exception
        }
        String about = String.format(getResources().getString(R.string.author), version);

        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(R.string.action_about);
        alertDialog.setMessage(about);
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
                getResources().getString(R.string.acknowledge),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Timber.d("onConfigurationChanged");

        super.onConfigurationChanged(newConfig);

        reloadAdView();
    }

    /**
     * Returns without asking when there is no ChatSocket or when its locationRequested flag is
     * set. If coarse location is already granted, updates start at once. Otherwise, a rationale
     * dialog leads to request code 2, and the no-rationale path requests directly with code 1.
     */
    private void checkLocationPermission() {
        if (this.chatSocket == null) {
            Timber.w("Connection unavailable in checkLocationPermission");
            return;
        }
        if (this.chatSocket.locationRequested) {
            return;
        }

        final String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION};
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.permission_location_text);
                builder.setTitle(R.string.permission_location_title);
                builder.setPositiveButton(R.string.acknowledge, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(HomeActivity.this, permissions, 2);
                    }
                });
                builder.show();
            } else {
                ActivityCompat.requestPermissions(this, permissions, 1);
            }
        } else {
            startLocationUpdates();
        }
    }

    /**
     * performSearch runs only when both CAMERA and RECORD_AUDIO are granted. A rationale from
     * either permission shows the dialog, which requests with code 4; otherwise the request goes
     * out directly with code 3.
     */
    public void requestCameraPermissions() {
        final String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        if (ActivityCompat.checkSelfPermission(this, permissions[0]) ==
                PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, permissions[1]) ==
                        PackageManager.PERMISSION_GRANTED) {
            performSearch();
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permissions[0]) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(this,
                            permissions[1])) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.permission_camera_text);
                builder.setTitle(R.string.permission_camera_title);
                builder.setPositiveButton(R.string.acknowledge, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(HomeActivity.this, permissions, 4);
                    }
                });
                builder.show();
            } else {
                ActivityCompat.requestPermissions(this, permissions, 3);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Codes 1 and 3 come from direct requests, and 2 and 4 from the rationale dialogs. A
        // denied direct request re-runs its checker only when the rationale is now to be shown,
        // moving on to code 2 or 4. A denial after the rationale, or one that is not to be asked
        // again, ends the flow.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startLocationUpdates();
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    // Asks again through the rationale dialog; a permanent denial ends the flow
                    checkLocationPermission();
                }

                return;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startLocationUpdates();
                }

                return;
            }

            case 3: {
                // Both results must be present and granted. For example, [GRANTED, DENIED] goes
                // back to requestCameraPermissions when a rationale is to be shown.
                if (grantResults.length > 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                        grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    performSearch();
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)
                        || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                    requestCameraPermissions();
                }

                return;
            }

            case 4: {
                if (grantResults.length > 1
                        && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED && grantResults[1] ==
                        PackageManager.PERMISSION_GRANTED) {
                    performSearch();
                }

                // Do not request the permission again

                return;
            }
        }
    }

    public void performSearch() {
        Timber.d("performSearch");
        super.app.getChatSession().startSearch();
    }

    /**
     * Assumes chatSocket is non-null. The only callers are checkLocationPermission past its null
     * check, and the results of requests that method issued.
     */
    private void startLocationUpdates() {
        this.chatSocket.startLocationUpdates();
    }
}
