/*
 * Plain value holder for one chat message (id, sender type, text and three timestamps), filled by
 * Match.receiveMessages and mapped onto Event rows in saveMessages.
 */
package com.galvilio.strangers.matching;

import java.util.Date;

public class Message {

    private long id;

    private byte type;

    /**
     * Defaults to the earliest representable date and setCreated ignores null, so getCreated never
     * returns null.
     */
    private Date created = new Date(Long.MIN_VALUE);

    private Date sent;

    private Date readAt;

    private String text;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public byte getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        if (created != null) {
            this.created = created;
        }
    }

    public Date getSent() {
        return sent;
    }

    public void setSent(Date sent) {
        this.sent = sent;
    }

    public Date getReadAt() {
        return readAt;
    }

    public void setReadAt(Date readAt) {
        this.readAt = readAt;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
