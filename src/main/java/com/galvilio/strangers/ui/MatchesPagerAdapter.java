/*
 * Supplies the pages of a view pager. Position 0 is a DiscoverFragment and position 1 a
 * MatchesFragment, each created on first request and cached so the getters return the instances
 * the pager shows. getCount reports the pageCount given to the constructor, and any position other
 * than 0 or 1 returns null.
 */
package com.galvilio.strangers.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.galvilio.strangers.fragments.DiscoverFragment;
import com.galvilio.strangers.fragments.MatchesFragment;

public class MatchesPagerAdapter extends FragmentPagerAdapter {
    private int pageCount;
    private DiscoverFragment discoverFragment;
    private MatchesFragment matchesFragment;

    public MatchesPagerAdapter(FragmentManager fm, int pageCount) {
        super(fm);
        this.pageCount = pageCount;
    }

    /**
     * Both getters return null until getItem has been called for their position.
     */
    public DiscoverFragment getDiscoverFragment() { return discoverFragment; }
    public MatchesFragment getMatchesFragment() { return matchesFragment; }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0: {
                if (discoverFragment == null) {
                    discoverFragment = new DiscoverFragment();
                }

                return discoverFragment;
            }
            case 1: {
                if (matchesFragment == null) {
                    matchesFragment = new MatchesFragment();
                }

                return matchesFragment;
            }
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return pageCount;
    }
}
