/*
 * Tracks one match in memory (its messages, reactions and a few scalar fields) and mirrors it into
 * Realm as a chat-model Conversation row whose id equals matchId. persist writes the whole row
 * with its members, the scalar setters rewrite just the scalar columns through saveProperties, and
 * saveMessages appends Event rows. Until persist has created the row, saveProperties and
 * saveMessages find nothing and only log. receiveMessages ties these together: it parses a JSON
 * batch, stores it, advances lastMessageId and reorders the list by id.
 */
package com.galvilio.strangers.matching;

import android.content.Context;

import com.galvilio.strangers.activities.MatchActivity;
import com.galvilio.strangers.model.UserProfile;
import com.galvilio.strangers.model.chat.Conversation;
import com.galvilio.strangers.model.chat.Event;
import com.galvilio.strangers.model.chat.Member;
import com.galvilio.strangers.util.CommonUtils;

import timber.log.Timber;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * In-memory state of one match; setters that change persisted fields write them straight to the
 * Conversation row with the same id.
 */
public class Match {

    /**
     * While true, saveProperties returns without writing; persist sets it for the span of its own
     * transaction.
     */
    private boolean saveLocked;
    private boolean hidden = false;

    private long matchId;

    private byte participantId;

    private long lastMessageId;

    private Context context;

    private List<Message> messages = new ArrayList<>();

    private List<Reaction> actions = new ArrayList<>();

    /**
     * Starts at the earliest representable date, so any real activity compares as later.
     */
    private Date lastActivity = new Date(Long.MIN_VALUE);

    public Match(long matchId) {
        this.matchId = matchId;

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.YEAR, 1); // Use a default of one year in the future
        this.expiry = cal.getTime();
    }

    public Date getLastActivity() {
        return lastActivity;
    }

    public void setLastActivity(Date lastActivity) {
        // A null argument is ignored, so the field never becomes null and nothing is written.
        if (lastActivity != null) {
            this.lastActivity = lastActivity;
            saveProperties();
        }
    }

    public boolean isSaveLocked() {
        return saveLocked;
    }

    public void setSaveLocked(boolean saveLocked) {
        this.saveLocked = saveLocked;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public List<Reaction> getActions() {
        return actions;
    }

    public void clearActions() {
        actions.clear();
    }

    /**
     * With participant id 0 the first action is returned; otherwise the first action whose type
     * differs from the participant id, or null when none does.
     */
    public Reaction findAction() {
        if (getParticipantId() == 0) {
            return getActions().size() > 0 ? getActions().get(0) : null;
        } else {
            Reaction action;
            for (int i = 0; i < getActions().size(); i ++) {
                action = actions.get(i);
                // Example: with participant id 1 and actions of types 1, 1 and 2, the third action
                // is returned.
                if (action.getType() != getParticipantId()) {
                    return action;
                }
            }
        }

        return null;
    }

    public void addAction(byte type, Profile profile) {
        // Actions are only appended in memory; they reach Realm only through persist.
        Reaction action = new Reaction(type);
        action.setProfile(profile);

        actions.add(action);
    }

    private Date expiry;

    public Date getExpiry() {
        return expiry;
    }

    public void setExpiry(Date expiry) {
        // Unlike setLastActivity, a null expiry is accepted and written as is.
        this.expiry = expiry;

        saveProperties();
    }

    public List<Message> getMessages() {
        return messages;
    }

    public Message getLastMessage() {
        // Last by list position, which after receiveMessages is the message with the highest id.
        return messages.size() > 0 ? messages.get(messages.size() -1) : null;
    }

    public void addMessage(Message message) {
        // Neither persists nor re-sorts; receiveMessages does both after its batch.
        getMessages().add(message);
    }

    public long getLastMessageId() {
        return lastMessageId;
    }

    public void setLastMessageId(long lastMessageId) {
        Timber.d("setLastMessageId: " + lastMessageId);

        this.lastMessageId = lastMessageId;
        // Each call runs its own Realm transaction, so updating several fields costs one write per
        // field.
        saveProperties();
    }

    public byte getParticipantId() {
        return participantId;
    }

    public void setParticipantId(byte participantId) {
        this.participantId = participantId;
        saveProperties();
    }

    public long getMatchId() {
        return matchId;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
        saveProperties();
    }

    private void saveProperties() {
        // Each of the three exits below closes this instance.
        Realm realm = Realm.getDefaultInstance();

        if (isSaveLocked()) {
            Timber.i("Tried to perform saveProperties but saving is actively prevented");
            realm.close();
            return;
        }

        // Only the first row with this id is written; the Conversation here is the imported
        // chat-model class, not the one in this package.
        final RealmResults<Conversation> results = realm.where(Conversation.class).equalTo("id", getMatchId()).findAll();
        if (results.size() == 0) {
            Timber.w("Tried to perform saveProperties on non-existing model");
            realm.close();
            return;
        }

        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                Conversation model = results.first();

                // This column mapping must stay identical to the one in persist, or a later
                // saveProperties would overwrite columns with differently mapped values.
                model.setState(getParticipantId());
                model.setCreatedAt(getExpiry());
                model.setDuration(getLastMessageId());
                model.setMuted(isHidden());

                model.setLastSeen(getLastActivity());

                Timber.i("saveProperties completed");
            }
        });

        realm.close();
    }

    // Fully persists the match object to Realm
    public boolean persist() {
        Realm realm = Realm.getDefaultInstance();

        final RealmResults<Conversation> results = realm.where(Conversation.class).equalTo("id", getMatchId()).findAll();
        // Decided before the transaction, so the return value reports whether this call created
        // the row.
        final boolean isNewCopy = results.size() == 0;

        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                Conversation model;

                if (isNewCopy) {
                    model = realm.createObject(Conversation.class, getMatchId());
                } else {
                    model = results.first();
                }

                // Locked while the row is rebuilt and unlocked once the members are written;
                // saveProperties refuses to write in between.
                setSaveLocked(true);

                model.setState(getParticipantId());
                model.setCreatedAt(getExpiry());
                model.setDuration(getLastMessageId());
                model.setMuted(isHidden());

                model.setLastSeen(getLastActivity());

                // Reset previous actions
                if (model.getMembers().size() > 0) {
                    // Existing members are dropped from the list, then one Member with a fresh
                    // UserProfile is created per action, so afterwards the stored members match
                    // the in-memory actions one to one.
                    model.getMembers().clear();
                }

                // Save actions
                for (Reaction action : getActions()) {
                    Member member = realm.createObject(Member.class);
                    member.setRole(action.getType());

                    // Set profile
                    Profile profile = action.getProfile();
                    UserProfile userProfile = realm.createObject(UserProfile.class);
                    // A null profile still yields a UserProfile row, left with default field
                    // values.
                    if (profile != null) {
                        userProfile.setAge(profile.getDistance());
                        userProfile.setDisplayName(profile.getAvatar());
                        userProfile.setPhotoUrl(profile.getCountryCode());
                        userProfile.setBio(profile.getCity());
                        userProfile.setGender(profile.getGender());
                        userProfile.setLevel(profile.getAge());
                        userProfile.setUserName(profile.getFirstName());
                    }
                    member.setProfile(userProfile);

                    model.addMember(member);
                }

                setSaveLocked(false);

                if (!isNewCopy) {
                    // Runs only for rows found by the query; a newly created object already lives
                    // in the Realm.
                    realm.copyToRealmOrUpdate(model);
                }
            }
        });

        realm.close();

        return isNewCopy;
    }

    public void saveMessages(List<Message> newMessages) {
        Realm realm = Realm.getDefaultInstance();

        // Events are appended, not replaced, so passing the same messages twice stores them twice.
        final RealmResults<Conversation> results = realm.where(Conversation.class).equalTo("id", getMatchId()).findAll();
        if (results.size() == 0) {
            Timber.e("Tried to save messages without having a Match model");
            realm.close();
            return;
        }

        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                Conversation model = results.first();

                // An empty list still opens and commits a transaction that adds nothing.
                for (int i = 0; i < newMessages.size(); i ++) {
                    Message message = newMessages.get(i);

                    Event event = realm.createObject(Event.class);

                    event.setEventId(message.getId());
                    event.setType(message.getType());
                    event.setUpdatedAt(message.getReadAt());
                    event.setEndedAt(message.getSent());
                    event.setStartedAt(message.getCreated());
                    event.setLabel(message.getText());

                    model.addEvent(event);
                }

                Timber.i("Saved " + newMessages.size() + " messages to Realm");
            }
        });

        realm.close();
    }

    public void receiveMessages(JSONArray jsonArray) {
        // Starts from the stored id so the batch can only raise it; example: stored 10 and batch
        // ids 12 and 11 give 12.
        long highestMessageId = getLastMessageId();

        List<Message> receivedMessages = new ArrayList<>();

        JSONObject messageJson;
        for(int i = 0; i < jsonArray.length(); i ++) {
            // optJSONObject yields null for entries that are not objects; those are skipped
            // without stopping the loop.
            messageJson = jsonArray.optJSONObject(i);
            if(messageJson == null) {
                Timber.w("Received null message");
                continue;
            }

            // optInt returns 0 when the key is missing or not numeric, so such messages get type
            // 0.
            byte type = (byte) messageJson.optInt("senderParticipantId");

            String text = CommonUtils.getStringOrEmpty(messageJson, "text");
            if (text == null || text.isEmpty()) {
                Timber.w("Received invalid or empty match message.");
                // Entries with empty text are skipped like non-objects; the rest of the batch is
                // still taken.
                continue;
            }

            Message message = new Message();
            message.setId(messageJson.optLong("id"));
            message.setCreated(CommonUtils.getDate(messageJson, "sent", null));
            // sent records the local arrival time, while created comes from the JSON "sent" field.
            message.setSent(new Date());
            message.setType(type);
            message.setText(text);

            // If this yields null, created keeps its default of the earliest date, since
            // setCreated ignores null.
            Date sent = CommonUtils.getDate(messageJson, "sent", null);
            if (sent != null) {
                message.setCreated(sent);
            }

            // Added to the in-memory list without a duplicate check, so a message id received
            // twice appears twice.
            addMessage(message);
            receivedMessages.add(message);

            // Find the previous highest id
            if (message.getId() > highestMessageId) {
                highestMessageId = message.getId();
            }
        }

        // Called even when every entry was skipped, and that call still needs the Conversation row
        // to exist.
        saveMessages(receivedMessages);

        // Written only on change, avoiding a Realm transaction when the batch held nothing newer.
        if (highestMessageId != getLastMessageId()) {
            setLastMessageId(highestMessageId);
        }

        //  Re-order messages
        Collections.sort(getMessages(), new Comparator() {
            public int compare(Object o1, Object o2) {
                return compareIds((Message) o1, (Message) o2);
            }

            public int compareIds(Message first, Message second) {
                return Long.valueOf(first.getId()).compareTo(second.getId());
            }
        });

        // The list is refreshed only when the stored context is a MatchActivity; any other
        // context, or none, gets no UI update.
        if (getContext() != null && getContext() instanceof MatchActivity) {
            ((MatchActivity) getContext()).messagesFragment.refreshMessages();
        }
    }

}
