package com.galvilio.strangers.model.chat;

import io.realm.RealmObject;
import io.realm.g;
import io.realm.internal.RealmObjectProxy;

import java.util.Date;

/**
 * Realm model for a chat event with a start, end and update time and a label.
 */
public class Event extends RealmObject implements g {
    private long eventId;
    private byte type;
    private Date startedAt;
    private Date endedAt;
    private Date updatedAt;
    private String label;

    public Event() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public long getEventId() {
        return g();
    }

    /**
     * The overloads of b write eventId, type or label, chosen by the argument type. Passing an int
     * literal picks the long overload and writes eventId, not type.
     */
    public void setEventId(long eventId) {
        b(eventId);
    }

    public byte getType() {
        return h();
    }

    public void setType(byte type) {
        b(type);
    }

    public Date getStartedAt() {
        return i();
    }

    public void setStartedAt(Date startedAt) {
        d(startedAt);
    }

    public Date getEndedAt() {
        return j();
    }

    public void setEndedAt(Date endedAt) {
        e(endedAt);
    }

    public Date getUpdatedAt() {
        return k();
    }

    public void setUpdatedAt(Date updatedAt) {
        f(updatedAt);
    }

    public String getLabel() {
        return l();
    }

    public void setLabel(String label) {
        b(label);
    }

    // Field accessors of the Realm proxy interface; the getters and setters above
    // go through them so that managed instances read and write the database.
    @Override
    public void b(byte type) {
        this.type = type;
    }

    @Override
    public void b(long eventId) {
        this.eventId = eventId;
    }

    @Override
    public void b(String label) {
        this.label = label;
    }

    @Override
    public void d(Date startedAt) {
        this.startedAt = startedAt;
    }

    @Override
    public void e(Date endedAt) {
        this.endedAt = endedAt;
    }

    @Override
    public void f(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    @Override
    public long g() {
        return eventId;
    }

    @Override
    public byte h() {
        return type;
    }

    @Override
    public Date i() {
        return startedAt;
    }

    @Override
    public Date j() {
        return endedAt;
    }

    @Override
    public Date k() {
        return updatedAt;
    }

    @Override
    public String l() {
        return label;
    }
}
