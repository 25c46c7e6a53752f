/*
 * Parses a JSON array of channel objects into Conversation entries on a background AsyncTask. The
 * parsed list is sorted and then swapped in as a whole when the task finishes.
 */
package com.galvilio.strangers.managers;

import android.os.AsyncTask;

import com.galvilio.strangers.App;
import com.galvilio.strangers.matching.Conversation;
import com.galvilio.strangers.util.CommonUtils;

import timber.log.Timber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings({"unchecked", "all"})
public class FilterManager {

    private App app;
    private List<Conversation> filters = new ArrayList<>();

    public FilterManager(App app) {
        this.app = app;
    }

    public void parseFilters(final JSONArray data) {
        Timber.d("parseJson called");
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                new FilterParseTask().execute(data);
            }
        });
    }

    private class FilterParseTask extends AsyncTask {

        @Override
        protected List<Conversation> doInBackground(Object[] params) {
            return parseFilterJson(params);
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Object result) {
            storeFilters((List<Conversation>) result);
        }

        @Override
        protected void onProgressUpdate(Object[] results) {
            handleProgress((Void[])results);
        }

        protected void handleProgress(Void... values){

        }

        /**
         * Entries that are not JSON objects are skipped. sortPriority is cast to a byte, so values
         * outside -128..127 wrap; for example, 200 becomes -56. A missing onlineParticipants reads
         * as 0.
         */
        protected List<Conversation> parseFilterJson(Object... params) {
            List<Conversation> conversations = new ArrayList<>();
            JSONArray jsonArray = (JSONArray)params[0];

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.optJSONObject(i);
                if (jsonObject == null) continue;

                Conversation conversation = new Conversation();
                conversation.setName(CommonUtils.getStringOrEmpty(jsonObject, "identifier"));
                conversation.setPriority((byte) jsonObject.optInt("sortPriority"));
                conversation.setOnlineParticipants(jsonObject.optInt("onlineParticipants"));
                conversation.setKind(jsonObject.optString("type", "priority").equals("require") ? (byte) 0 : (byte) 1);

                String chatType = jsonObject.optString("chatType", "priority");
                // "video" gives kind 1, "text" gives Conversation.TEXT, and any other or missing
                // value gives 0.
                conversation.setKind(chatType.equals("video") ? (byte) 1 : chatType.equals("text") ? Conversation.TEXT : (byte) 0);

                // Without a localization object, the title and image URL keep Conversation's
                // defaults and only a warning is logged. With one, a missing title becomes "<No
                // Title>".
                JSONObject localizationObject = jsonObject.optJSONObject("localization");
                if (localizationObject != null) {
                    conversation.setTitle(localizationObject.optString("title", "<No Title>"));
                    conversation.setImageUrl(localizationObject.optString("imageUrl"));
                } else {
                    Timber.w("Missing localization for channel: " + conversation.getName());
                }
                conversations.add(conversation);
                Timber.i("Added discover filter: " + conversation.getName());
            }
            // Ordered by Conversation's natural ordering.
            Collections.sort(conversations);
            return conversations;
        }

        protected void storeFilters(List<Conversation> conversations) {
            Timber.d("onPostExecute. " + conversations.size() + " filters parsed.");
            filters = conversations;
        }
    }
}
