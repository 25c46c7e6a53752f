/*
 * Holds the avatar id list and a session count. parseAvatars hands a JSON array and the count to a
 * background AsyncTask, which sets the count while parsing. When the task finishes it swaps in the
 * new list and tells the home screen, if one is registered.
 */
package com.galvilio.strangers.managers;

import android.os.AsyncTask;

import com.galvilio.strangers.App;
import com.galvilio.strangers.matching.Filters;

import timber.log.Timber;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class AvatarManager {
    private App app;
    /**
     * Starts empty and is replaced as a whole after each parse, never edited in place.
     */
    private List<String> avatars = new ArrayList<>();
    private Filters filters;
    private int sessionsCount = 0;

    public AvatarManager(App app) {
        this.app = app;
        filters = new Filters(app);
    }

    public Filters getFilters() {
        return filters;
    }

    public int getSessionsCount() {
        return sessionsCount;
    }

    public void setSessionsCount(int sessionsCount) {
        this.sessionsCount = sessionsCount;
    }

    public List<String> getAvatars() {
        return avatars;
    }


    /**
     * sessionsCount is applied during background parsing, before the list is complete.
     */
    public void parseAvatars(final int sessionsCount, final JSONArray data) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                new AvatarParseTask().execute(sessionsCount, data);
            }
        });
    }

    private class AvatarParseTask extends AsyncTask {

        @Override
        protected List<String> doInBackground(Object[] params) {
            return parseAvatarJson(params);
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Object result) {
            storeAvatars((List<String>) result);
        }

        @Override
        protected void onProgressUpdate(Object[] results) {
            handleProgress((Void[])results);
        }

        protected void handleProgress(Void... values){

        }

        protected List<String> parseAvatarJson(Object... params) {
            // Parsing fills a new list, which replaces the one getAvatars() returns on the main
            // thread once it is complete.
            List<String> avatarIds = new ArrayList<>();
            // The params order must match the execute call in parseAvatars: index 0 is the Integer
            // count and index 1 is the JSONArray.
            setSessionsCount((Integer) params[0]);
            JSONArray jsonArray = (JSONArray)params[1];
            for (int i = 0; i < jsonArray.length(); i++) {

                String avatarId = jsonArray.optString(i);
                // Empty entries are skipped; for example ["a1", "", "b2"] yields [a1, b2].
                if (avatarId == null || avatarId.isEmpty()) continue;
                avatarIds.add(avatarId);
            }

            return avatarIds;
        }

        /**
         * A registered home screen is told to refresh after the swap.
         */
        protected void storeAvatars(List<String> avatarIds) {
            Timber.d("onPostExecute. " + avatarIds.size() + " avatars parsed.");
            avatars = avatarIds;
            if (app.homeActivity != null) app.homeActivity.onAvatarsUpdated();
        }
    }
}
