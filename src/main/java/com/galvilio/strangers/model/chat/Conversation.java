package com.galvilio.strangers.model.chat;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.ConversationRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.Date;

/**
 * Realm model for one conversation. Members and events are RealmLists, so their contents are
 * stored as links to other Realm objects.
 */
public class Conversation extends RealmObject implements ConversationRealmProxyInterface {
    private long id;
    private byte state;
    private RealmList<Member> members;
    private RealmList<Event> events;
    private Date createdAt;
    private long duration;
    private boolean muted;
    private Date lastSeen;

    /**
     * This constructor does the same as the UserProfile constructor: a generated proxy gets its
     * context injected before any field access.
     */
    public Conversation() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public Date getLastSeen() {
        return realmGet$lastSeen();
    }

    public void setLastSeen(Date lastSeen) {
        realmSet$lastSeen(lastSeen);
    }

    public boolean isMuted() {
        return realmGet$muted();
    }

    public void setMuted(boolean muted) {
        realmSet$muted(muted);
    }

    public Date getCreatedAt() {
        return realmGet$createdAt();
    }

    public void setCreatedAt(Date createdAt) {
        realmSet$createdAt(createdAt);
    }

    public long getDuration() {
        return realmGet$duration();
    }

    public void setDuration(long duration) {
        realmSet$duration(duration);
    }

    /**
     * No setter exists for id, so the shown code never assigns it through an accessor.
     */
    public long getConversationId() {
        return realmGet$id();
    }

    public byte getState() {
        return realmGet$state();
    }

    public void setState(byte state) {
        realmSet$state(state);
    }

    public RealmList<Member> getMembers() {
        return realmGet$members();
    }

    public RealmList<Event> getEvents() {
        return realmGet$events();
    }

    /**
     * This appends to the list returned by realmGet$events(). On a managed instance the change is written to the
     * database, so it must run inside a Realm write transaction.
     */
    public void addEvent(Event event) {
        realmGet$events().add(event);
    }

    public void addMember(Member member) {
        realmGet$members().add(member);
    }

    // Field accessors of the Realm proxy interface; the methods above
    // go through them so that managed instances read and write the database.
    @Override
    public void realmSet$state(byte state) {
        this.state = state;
    }

    @Override
    public void realmSet$duration(long duration) {
        this.duration = duration;
    }

    @Override
    public void realmSet$muted(boolean muted) {
        this.muted = muted;
    }

    @Override
    public void realmSet$createdAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    @Override
    public void realmSet$lastSeen(Date lastSeen) {
        this.lastSeen = lastSeen;
    }

    @Override
    public long realmGet$id() {
        return id;
    }

    @Override
    public byte realmGet$state() {
        return state;
    }

    @Override
    public RealmList<Member> realmGet$members() {
        return members;
    }

    @Override
    public RealmList<Event> realmGet$events() {
        return events;
    }

    @Override
    public Date realmGet$createdAt() {
        return createdAt;
    }

    @Override
    public long realmGet$duration() {
        return duration;
    }

    @Override
    public boolean realmGet$muted() {
        return muted;
    }

    @Override
    public Date realmGet$lastSeen() {
        return lastSeen;
    }
}
