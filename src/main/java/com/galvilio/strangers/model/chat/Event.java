/*
 * A Realm model for one entry in a conversation's event list, which Conversation.addEvent appends
 * to. It holds a numeric id, a type code, a text label and start, end and update timestamps. As in
 * the other models, every accessor goes through the realmGet$/realmSet$ pair, so the same code
 * serves managed and unmanaged instances.
 */
package com.galvilio.strangers.model.chat;

import io.realm.RealmObject;
import io.realm.EventRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.Date;

public class Event extends RealmObject implements EventRealmProxyInterface {
    /**
     * Set by the caller. Nothing in this class makes ids unique or generates them.
     */
    private long eventId;
    /**
     * Stored as a byte, so only -128 to 127 fit. The shown code does not define what each value
     * means.
     */
    private byte type;
    /**
     * Each of the three timestamps is a Date reference and starts as null on an unmanaged instance
     * until its setter runs, so readers must allow for null.
     */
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
        return realmGet$eventId();
    }

    public void setEventId(long eventId) {
        realmSet$eventId(eventId);
    }

    public byte getType() {
        return realmGet$type();
    }

    public void setType(byte type) {
        realmSet$type(type);
    }

    public Date getStartedAt() {
        return realmGet$startedAt();
    }

    /**
     * A managed instance can only change inside a Realm write transaction, and that applies to
     * every setter here.
     */
    public void setStartedAt(Date startedAt) {
        realmSet$startedAt(startedAt);
    }

    public Date getEndedAt() {
        return realmGet$endedAt();
    }

    public void setEndedAt(Date endedAt) {
        realmSet$endedAt(endedAt);
    }

    public Date getUpdatedAt() {
        return realmGet$updatedAt();
    }

    public void setUpdatedAt(Date updatedAt) {
        realmSet$updatedAt(updatedAt);
    }

    public String getLabel() {
        return realmGet$label();
    }

    public void setLabel(String label) {
        realmSet$label(label);
    }

    // Field accessors of the Realm proxy interface; the getters and setters above
    // go through them so that managed instances read and write the database.
    @Override
    public void realmSet$type(byte type) {
        this.type = type;
    }

    @Override
    public void realmSet$eventId(long eventId) {
        this.eventId = eventId;
    }

    @Override
    public void realmSet$label(String label) {
        this.label = label;
    }

    @Override
    public void realmSet$startedAt(Date startedAt) {
        this.startedAt = startedAt;
    }

    @Override
    public void realmSet$endedAt(Date endedAt) {
        this.endedAt = endedAt;
    }

    @Override
    public void realmSet$updatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    @Override
    public long realmGet$eventId() {
        return eventId;
    }

    @Override
    public byte realmGet$type() {
        return type;
    }

    @Override
    public Date realmGet$startedAt() {
        return startedAt;
    }

    @Override
    public Date realmGet$endedAt() {
        return endedAt;
    }

    @Override
    public Date realmGet$updatedAt() {
        return updatedAt;
    }

    @Override
    public String realmGet$label() {
        return label;
    }
}
