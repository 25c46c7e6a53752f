/*
 * Hosts profile_layout with the action bar titled profile_title and the base title hidden through
 * setTitleVisible(false). The activity closes itself when the ProfileFragment's callback calls
 * onStartRequested.
 */
package com.galvilio.strangers.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.galvilio.strangers.fragments.ProfileFragment;
import com.lovepiyuapps.livechat.R;

public class ProfileActivity extends BaseActivity implements ProfileFragment.ProfileCallback {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            setTitleVisible(false);

            actionBar.setTitle(R.string.profile_title);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.profile_layout;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The action bar's home button behaves like back; other items go to the base class.
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onStartRequested(Fragment fragment) {
        finish();
    }
}
