/*
 * Lists the user's matches, most recent activity first, and shows an empty-state icon and text
 * when there are none. The adapter is built once in onCreate over the match manager's list, and
 * refreshMatches sorts that same list in place and notifies the adapter on the UI thread. Each
 * onStart triggers a refresh, and other code can call refreshMatches from any thread while the
 * fragment is attached.
 */
package com.galvilio.strangers.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.galvilio.strangers.App;
import com.galvilio.strangers.matching.Match;
import com.galvilio.strangers.ui.MatchesListAdapter;
import com.lovepiyuapps.livechat.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class MatchesFragment extends Fragment {

    private MatchesListAdapter adapter;

    private View emptyIcon;
    private View emptyText;

    private MatchesListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        // The adapter shares the match manager's match list, so sorting that list in
        // refreshMatches reorders what it shows.
        adapter = new MatchesListAdapter(this, ((App) getActivity().getApplication()).getMatchManager().getMatches());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle inState) {
        View view = inflater.inflate(R.layout.matches_fragment, container, false);

        ListView listView = (ListView) view.findViewById(R.id.matchesList);
        listView.setAdapter(adapter);

        emptyIcon = view.findViewById(R.id.emptyStateIcon);
        emptyText = view.findViewById(R.id.emptyStateText);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        refreshMatches();
    }

    private void updateEmptyState(boolean active) {
        int visibility = active ? View.VISIBLE : View.GONE;

        // The icon and text are always set together, so the icon's visibility stands for both and
        // an unchanged state is skipped.
        if (emptyIcon.getVisibility() == visibility) {
            return;
        }

        emptyIcon.setVisibility(visibility);
        emptyText.setVisibility(visibility);
    }

    public void refreshMatches() {
        // Does nothing when detached, since there is no activity to run on.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Null until onCreate has built the adapter.
                    if (adapter != null) {
                        // Sorting does not change the count, so the empty check can come first.
                        updateEmptyState(getAdapter().getCount() == 0);

                        Collections.sort(((App) getActivity().getApplication()).getMatchManager().getMatches(),
                                new Comparator() {
                                    @Override
                                    public int compare(Object o1, Object o2) {
                                        return compareMatches((Match) o1, (Match) o2);
                                    }

                                    // Uses the last message's creation time, or the match's last
                                    // activity when it has no message; comparing date2 to date1
                                    // sorts newest first, so a match at time 200 comes before one
                                    // at time 100.
                                    public int compareMatches(Match m1, Match m2) {
                                        Date date1 = m1.getLastMessage() != null ? m1.getLastMessage().getCreated() : m1
                                                .getLastActivity();

                                        Date date2 = m2.getLastMessage() != null ? m2.getLastMessage().getCreated() : m2
                                                .getLastActivity();

                                        return Long.valueOf(date2.getTime()).compareTo(date1.getTime());
                                    }
                                });

                        // Redraws the rows in their new order.
                        getAdapter().notifyDataSetChanged();
                    }
                }
            });
        }
    }

}
