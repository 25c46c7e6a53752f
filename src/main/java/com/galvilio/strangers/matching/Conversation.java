package com.galvilio.strangers.matching;

/**
 * Natural ordering comes from priority alone, so two conversations with equal priority compare as
 * equal whatever their other fields.
 */
public class Conversation implements Comparable {

    public static byte version = 2;

    private String title = "<No Title>";

    private String name;

    private int distance;

    private byte priority;

    private String description;

    private byte kind;

    @Override
    public int compareTo(Object comparestu) {
        return comparePriority( (Conversation) comparestu);
    }

    // Orders by descending priority
    public int comparePriority(Conversation comparestu) {
        // Subtracting bytes is overflow-free since both widen to int, e.g. priorities 5 and 2 give
        // 5 - 2 = 3, so the higher priority sorts first.
        return comparestu.priority - priority;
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

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public void setPriority(byte priority) {
        this.priority = priority;
    }

}
