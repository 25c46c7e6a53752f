package com.galvilio.strangers.managers;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.galvilio.strangers.App;
import com.galvilio.strangers.matching.Match;
import com.galvilio.strangers.matching.Message;
import com.galvilio.strangers.matching.Profile;
import com.galvilio.strangers.model.UserProfile;
import com.galvilio.strangers.model.chat.Conversation;
import com.galvilio.strangers.model.chat.Event;
import com.galvilio.strangers.model.chat.Member;
import com.galvilio.strangers.util.CommonUtils;
import com.galvilio.strangers.util.DateParser;
import com.lovepiyuapps.livechat.R;

import io.realm.Realm;
import logging.core.AppLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the list of matches in memory and in Realm, and syncs it with the server.
 */

public class MatchManager {

    /**
     * Application object that supplies the match manager, chat socket, active activity and
     * home activity used below.
     */
    private App app;

    /**
     * In-memory match list; only addMatch appends to it, on the main thread, where syncMatches
     * also copies it before reading it on a background thread.
     */
    private List<Match> matches = new ArrayList<>();
    /**
     * Set once the Realm load has run; until then syncMatches only records that a sync was asked
     * for.
     */
    private boolean loaded = false;
    private boolean syncPending = false;

    /**
     * Starts the Realm load at once, so the match list is empty until that load finishes and its
     * queued adds run on the main thread.
     */
    public MatchManager(App app) {
        this.app = app;

        // A background thread loads the stored matches from disk
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                loadMatchesFromRealm();
                // Run a sync that was requested while loading
                synchronized (MatchManager.this) {
                    loaded = true;
                    // A sync requested before loading finished is sent here, from the background
                    // thread, after loaded is true.
                    if (syncPending) {
                        syncPending = false;
                        syncMatches();
                    }
                }
            }
        });
    }

    /**
     * Sends the server every known match id with its last message id and expiry, so the server can
     * answer with what changed.
     */
    public void syncMatches() {
        // Called before the Realm load ends, this only flags the sync; the loader sends it later,
        // and several early calls give a single sync.
        synchronized (this) {
            if (!loaded) {
                syncPending = true;
                return;
            }
        }

        // Post to the main thread first
        final Handler handler = new Handler(Looper.getMainLooper());
        // Going through the main looper first means matches queued by addMatch before this call
        // are in the list when the request is built.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A copy taken here, so later adds on the main thread do not disturb the loop
                final List<Match> current = new ArrayList<>(matches);
                // Build and send the request on a background thread
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {

                        // Build up a set of matchIds (and their latest-received timestamps) to commit to the server
                        JSONObject content = new JSONObject();
                        for (Match match : current) {
                            JSONObject data = new JSONObject();
                            // A match whose fields fail to serialise is logged and left out; the
                            // others are still sent.
                            try {
                                data.put("id", match.getMatchId());
                                data.put("lastMessageId", match.getLastMessageId());
                                data.put("lastUpdate", DateParser.format(match.getExpiry()));
                                // Keyed by the match id as a string, so each match appears at most
                                // once in the request.
                                content.put(Long.toString(match.getMatchId()), data);
                            } catch (JSONException e) {
                                AppLog.logException(e);
                            }
                        }
                        app.getChatSocket().requestMatches(content);
                    }
                });
            }
        });
    }

    /**
     * Applies a server list of matches on the main thread and shows at most one "new match" toast
     * per call, however many entries are new.
     */
    public void updateMatchesFromJson(final JSONArray matchesJson) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {

                boolean isNotified = false;
                for (int i = 0; i < matchesJson.length(); i++) {
                    JSONObject matchJson = matchesJson.optJSONObject(i);
                    if (matchJson != null) {
                        // Entries this call returns false for (no positive id and not removed) are
                        // skipped without a toast.
                        if (app.getMatchManager().updateMatchFromJson(matchJson)) {

                            // Only notify the user once per match update
                            if (!isNotified && matchJson.optBoolean("isNew")) {
                                isNotified = true;

                                // Notify that they've been matched
                                CommonUtils.showToast(app.getActiveActivity(), R.string.matches_new, Toast.LENGTH_LONG);
                            }
                        }
                    }
                }

                // Refresh the home view in a later message on the main thread
                Handler handler = new Handler(Looper.getMainLooper());
                // Refresh is posted again so it runs after the addMatch posts queued by the
                // updates above have added their matches.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (app.homeActivity != null) {
                            app.homeActivity.refreshMatches();
                        }
                    }
                });

            }
        });
    }

    // The following routine is disconnected from other methods, and is only serialized from an AsyncTask thread
    private void loadMatchesFromRealm() {

        // Must instantiate and close at the same point in the thread
        Realm realm = Realm.getDefaultInstance();

        for (Conversation conversation : realm.where(Conversation.class).findAll()) {

            // Construct a match from Realm
            addMatchFromRealm(conversation);
        }

        realm.close();
    }

    private void addMatchFromRealm(Conversation conversation)
    {
        // saveLocked stays true while fields are copied in and is cleared before the match is
        // added.
        Match match = new Match(conversation.getConversationId());
        match.setSaveLocked(true);

        match.setParticipantId(conversation.getState());
        // Fields are copied across by setter position, not by matching names, so the getter and
        // setter names differ here.
        match.setLastMessageId(conversation.getDuration());
        match.setExpiry(conversation.getCreatedAt());
        match.setHidden(conversation.isMuted());
        match.setLastActivity(conversation.getLastSeen());

        // Transfer Properties
        for (Member memberSrc : conversation.getMembers()) {

            // Transform UserProfiles
            UserProfile profileSrc = memberSrc.getProfile();

            // Instantiate an empty com.galvilio.strangers.matching.Profile which we will add to
            Profile profileDst = new Profile();

            // Verify the existence of a backing UserProfile for this Match entry
            if (profileSrc != null) {
                // Attempt to populate the object's properties
                profileDst.setDistance(profileSrc.getAge());
                // Profile fields are likewise paired by position; keep this pairing in step with
                // the writes in updateMatchFromJson.
                profileDst.setAvatar(profileSrc.getDisplayName());
                profileDst.setCountryCode(profileSrc.getPhotoUrl());
                profileDst.setCity(profileSrc.getBio());
                profileDst.setGender(profileSrc.getGender());
                profileDst.setAge(profileSrc.getLevel());
                profileDst.setFirstName(profileSrc.getUserName());
            }

            // A member without a backing profile still adds an entry, holding an empty Profile.
            match.addAction(memberSrc.getRole(), profileDst);
        }

        // Transform Messages
        for (Event eventSrc : conversation.getEvents()) {

            // Instantiate an empty com.galvilio.strangers.matching.Message
            Message messageDst = new Message();

            messageDst.setId(eventSrc.getEventId());
            messageDst.setType(eventSrc.getType());
            messageDst.setReadAt(eventSrc.getUpdatedAt());
            messageDst.setSent(eventSrc.getEndedAt());
            messageDst.setCreated(eventSrc.getStartedAt());
            messageDst.setText(eventSrc.getLabel());

            match.addMessage(messageDst);
        }

        // Sort messages by id
        Collections.sort(match.getMessages(), new Comparator() {

            public int compare(Object obj1, Object obj2) {

                return compareMessages((Message) obj1, (Message) obj2);
            }

            public int compareMessages(Message msg1, Message msg2) {

                return Long.valueOf(msg1.getId()).compareTo(msg2.getId());
            }
        });

        match.setSaveLocked(false);
        // Added through the main-thread post, so the match appears in the list only after this
        // background thread yields to the main looper.
        addMatch(match);
        AppLog.info("Added match: " + match.getMatchId() + " (source: realm)");
    }

    /**
     * Linear scan; returns null when no match has the id.
     */
    public Match getMatchById(long matchId)
    {
        for(int i = 0; i < matches.size(); i++) {
            Match currMatch = matches.get(i);
            if(matchId == currMatch.getMatchId()) {
                return currMatch;
            }
        }

        return null;
    }

    /**
     * A null match, such as an unknown id from removeMatchById, does nothing at all.
     */
    public void removeMatch(final Match match) {

        if (match != null) {
            // Remove the match from the session
            matches.remove(match);
            Realm realm = Realm.getDefaultInstance();
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {

                    // Find Conversation instances containing the match_id, delete the records when found
                    realm.where(Conversation.class).equalTo("id", match.getMatchId()).findAll().deleteAllFromRealm();
                }
            });
            realm.close();

            AppLog.info("Removed match: " + match.getMatchId());

            if (app.homeActivity != null) {
                app.homeActivity.refreshMatches();
            }
        }
    }

    public void removeMatchById(long matchId) {

        removeMatch(getMatchById(matchId));
    }

    /**
     * Returns the live list, not a copy; callers see and can change the manager's own list.
     */
    public List<Match> getMatches() {

        return matches;
    }

    /**
     * Clears disk first, then memory; this runs on the calling thread, and any queued addMatch
     * posts can still add matches afterwards.
     */
    public void clearMatches() {

        // Delete data from disk
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {

                // Delete all records of Conversation
                realm.where(Conversation.class).findAll().deleteAllFromRealm();
            }
        });
        realm.close();

        matches.clear();
    }

    /**
     * Every append goes through the main looper, so the list is changed on one thread only.
     */
    private void addMatch(final Match match) {

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {

            @Override
            public void run() {

                if (match != null) {
                    matches.add(match);
                }
            }
        });
    }

    /**
     * Returns true for any entry with a positive id, even when nothing changed; a removal or an id
     * of 0 or less returns false.
     */
    public boolean updateMatchFromJson(JSONObject matchJson) {

        boolean modified = false;

        if (matchJson.optBoolean("isRemoved")) {
            // Remove the match from the registry
            app.getMatchManager().removeMatchById(matchJson.optLong("id"));

        } else if (matchJson.optLong("id") > 0) {

            // Check whether we have a pre-existing match
            Match match = app.getMatchManager().getMatchById(matchJson.optLong("id"));
            boolean isNew = false;

            // A match object does not pre-exist
            if (match == null) {

                isNew = true;
                // A new match starts hidden and is queued for adding; getMatchById will not find
                // it until the post has run.
                match = new Match(matchJson.optLong("id"));
                match.setSaveLocked(true);
                // Default state is hidden until otherwise specified
                match.setHidden(true);
                addMatch(match);
                AppLog.info("Adding match: " + match.getMatchId() + " (source: network)");
                modified = true;
            } else {
                match.setSaveLocked(true);
                AppLog.info("Updating match: " + match.getMatchId() + " (source: network)");
            }

            // Values outside byte range wrap when cast; for example, 300 becomes 44. Zero or a
            // negative value leaves the participant id as it is.
            byte participantRole = (byte) matchJson.optInt("participantId");

            if (participantRole > 0) {

                if (match.getParticipantId() != participantRole) {

                    modified = true;
                    match.setParticipantId(participantRole);
                }
            }

            Date dateTemp;

            dateTemp = CommonUtils.getDate(matchJson, "start", null);
            if (dateTemp != null) {

                // This is a reference comparison, so a freshly parsed date always counts as a
                // change, even when it is equal to the stored one.
                if (match.getLastActivity() != dateTemp) {
                    modified = true;

                    match.setLastActivity(dateTemp);
                }
            }

            dateTemp = CommonUtils.getDate(matchJson, "lastUpdate", null);
            if (dateTemp != null) {

                if (match.getExpiry() != dateTemp) {
                    modified = true;
                    match.setExpiry(dateTemp);
                }
            }

            JSONObject participants = matchJson.optJSONObject("participants");

            if (participants != null) {

                // A new match has no participants yet, so clearing is only needed for existing
                // ones.
                if (!isNew) {
                    // Replace the existing participants with the received ones
                    match.clearActions();
                }

                Iterator<String> iter = participants.keys();

                while (iter.hasNext()) {

                    String key = iter.next();
                    JSONObject participantJson = participants.optJSONObject(key);
                    if (participantJson != null) {

                        Profile profile = new Profile();

                        JSONObject profileJson = participantJson.optJSONObject("profile");
                        if (profileJson != null) {
                            profile.setGenderFromString(CommonUtils.getStringOrDefault(profileJson, "gender", "unknown"));
                            profile.setAge((byte) profileJson.optInt("age"));
                            profile.setFirstName(CommonUtils.getStringOrEmpty(profileJson, "firstName"));
                            profile.setAvatar(CommonUtils.getStringOrEmpty(profileJson, "avatar"));

                            JSONObject geoJson = profileJson.optJSONObject("geo");
                            if (geoJson != null) {
                                profile.setCountryCode(CommonUtils.getStringOrEmpty(geoJson, "countryCode"));
                                profile.setCity(CommonUtils.getStringOrEmpty(geoJson, "city"));
                                profile.setDistance((short) geoJson.optInt("distance"));
                            }
                        }

                        // Each key must parse as a byte (-128 to 127); any other key throws
                        // NumberFormatException out of this method.
                        match.addAction(Byte.parseByte(key), profile);
                    }
                }

                // Any received participants block counts as a change
                modified = true;
            }

            JSONArray messages = matchJson.optJSONArray("messages");
            // A visible match that carries messages gets the hidden flag set
            if (messages != null) {

                if (!match.isHidden() && messages.length() > 0) {
                    match.setHidden(true);
                }
            }

            // The lock is released before persist, so the persist call is not held back by it.
            match.setSaveLocked(false);
            // If we made any edits to the model, commit them, otherwise don't
            if (modified) {
                match.persist();
            }

            // If we have messages to process, commit them now
            if (messages != null && messages.length() > 0) {

                // Messages are passed on after persist, and even when modified is false.
                match.receiveMessages(messages);
            }

            return true;
        }

        return false;
    }

    public void parseMatchMessages(JSONArray arr) {

        // Iterate through each item
        for (int i = 0; i < arr.length(); i++) {

            AppLog.verbose("Processing parseJSONMatchMessages");

            JSONObject matchObj = arr.optJSONObject(i);
            if (matchObj == null) {

                AppLog.warn("Received null match");
                continue;
            }

            long matchId = matchObj.optLong("id");
            // A missing or zero id skips only this item, as an unknown match does below.
            if (matchId == 0) {

                AppLog.error("Invalid matchId in parseMatchMessages.");

                continue;
            }

            Match match = app.getMatchManager().getMatchById(matchId);
            if (match == null) {

                AppLog.error("Failed to lookup Match during parseMatchMessages.");
                continue;
            }

            // This can pass null when the entry has no "messages" array.
            match.receiveMessages(matchObj.optJSONArray("messages"));
        }

        if (app.homeActivity != null) {
            app.homeActivity.refreshMatches();
        }
    }
}
