/*
 * Holds one chat line's text, its timestamp and whether this device sent it.
 */
package com.galvilio.strangers.ui;

public class ChatMessage {
    public String text;
    public long timestamp;
    public boolean local;
}
