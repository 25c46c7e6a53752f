package com.galvilio.strangers.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;

import com.galvilio.strangers.App;
import com.galvilio.strangers.fragments.IntroductionFragment;
import com.galvilio.strangers.fragments.ProfileFragment;
import com.lovepiyuapps.livechat.R;

/**
 * First run of a new user: the introduction, then the profile step, then the home screen. Both
 * fragments ask to move on through onStartRequested.
 */
public class SetupActivity extends BaseActivity implements IntroductionFragment.IntroductionListener, ProfileFragment.ProfileCallback {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.app.registerActivity(App.ActivityType.setupActivity, this);

        // A recreated activity gets its fragments back from the fragment manager.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.setupContainer, new IntroductionFragment())
                    .commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.app.registerActivity(App.ActivityType.setupActivity, null);

        super.onDestroy();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.setup_layout;
    }

    /**
     * The introduction moves on to the profile step, kept on the back stack so that back returns
     * to it; the profile step, once sent, opens the home screen and closes the setup.
     */
    @Override
    public void onStartRequested(Fragment fragment) {
        if (fragment instanceof IntroductionFragment) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.setupContainer, new ProfileFragment())
                    .addToBackStack(null)
                    .commit();
        } else {
            startActivity(new Intent(this, HomeActivity.class));
            finish();
        }
    }

    /**
     * Shows the toolbar with the given visibility and the app's own title, with or without the up
     * arrow.
     */
    public void setActionBarState(int visibility, boolean homeAsUp) {
        findViewById(R.id.toolbar).setVisibility(visibility);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        setTitleVisible(true);
    }

    /**
     * Replaces the app's title with the given one, with or without the up arrow.
     */
    public void setToolbarTitle(int titleResId, boolean homeAsUp) {
        findViewById(R.id.toolbar).setVisibility(View.VISIBLE);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(titleResId);
        }
        setTitleVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow of the profile step goes back to the introduction.
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
