package com.galvilio.strangers.model.chat;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.e;
import io.realm.internal.RealmObjectProxy;

import java.util.Date;

/**
 * Realm model for one conversation. Members and events are RealmLists, so their contents are
 * stored as links to other Realm objects.
 */
public class Conversation extends RealmObject implements e {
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
        return p();
    }

    public void setLastSeen(Date lastSeen) {
        d(lastSeen);
    }

    public boolean isMuted() {
        return o();
    }

    public void setMuted(boolean muted) {
        // Overloads of b set muted, duration and state. Which field is written depends only on the
        // argument's static type, so casting a literal changes which field is written.
        b(muted);
    }

    public Date getCreatedAt() {
        return m();
    }

    public void setCreatedAt(Date createdAt) {
        c(createdAt);
    }

    public long getDuration() {
        return n();
    }

    public void setDuration(long duration) {
        b(duration);
    }

    /**
     * No setter exists for id, so the shown code never assigns it through an accessor.
     */
    public long getConversationId() {
        return i();
    }

    public byte getState() {
        return j();
    }

    public void setState(byte state) {
        b(state);
    }

    public RealmList<Member> getMembers() {
        return k();
    }

    public RealmList<Event> getEvents() {
        return l();
    }

    /**
     * This appends to the list returned by l(). On a managed instance the change is written to the
     * database, so it must run inside a Realm write transaction.
     */
    public void addEvent(Event event) {
        l().add(event);
    }

    public void addMember(Member member) {
        k().add(member);
    }

    // Field accessors of the Realm proxy interface; the methods above
    // go through them so that managed instances read and write the database.
    @Override
    public void b(byte state) {
        this.state = state;
    }

    @Override
    public void b(long duration) {
        this.duration = duration;
    }

    @Override
    public void b(boolean muted) {
        this.muted = muted;
    }

    @Override
    public void c(Date createdAt) {
        this.createdAt = createdAt;
    }

    @Override
    public void d(Date lastSeen) {
        this.lastSeen = lastSeen;
    }

    @Override
    public long i() {
        return id;
    }

    @Override
    public byte j() {
        return state;
    }

    @Override
    public RealmList<Member> k() {
        return members;
    }

    @Override
    public RealmList<Event> l() {
        return events;
    }

    @Override
    public Date m() {
        return createdAt;
    }

    @Override
    public long n() {
        return duration;
    }

    @Override
    public boolean o() {
        return muted;
    }

    @Override
    public Date p() {
        return lastSeen;
    }
}
