/*
 * Plain holder for a conversation listing entry whose natural order is by priority, highest first;
 * apart from getName it exposes only setters.
 */
package com.galvilio.strangers.matching;

public class Conversation implements Comparable {

    public static byte TEXT = 2;

    private String title = "<No Title>";

    private String name;

    private int onlineParticipants;

    private byte priority;

    private String imageUrl;

    private byte kind;

    @Override
    public int compareTo(Object other) {
        return comparePriority( (Conversation) other);
    }

    // Orders by descending priority
    public int comparePriority(Conversation other) {
        // Example: this priority 2 and other priority 5 give 3, so this entry sorts after the
        // other; byte operands widen to int, so the difference never overflows.
        return other.priority - priority;
    }

    public void setKind(byte kind) {
        this.kind = kind;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setOnlineParticipants(int onlineParticipants) {
        this.onlineParticipants = onlineParticipants;
    }

    public void setPriority(byte priority) {
        this.priority = priority;
    }

}
