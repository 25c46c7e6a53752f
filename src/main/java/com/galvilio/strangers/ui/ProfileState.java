/*
 * Holds the data shown for one profile: whether a like can be sent, the distance, the chat type,
 * and a nested Details with name, city, bio, age, gender and country code.
 */
package com.galvilio.strangers.ui;

public class ProfileState {
    public boolean canSendLike;
    /**
     * -1 means the distance is unknown.
     */
    public int distance = -1;

    public class Details {
        /**
         * name starts as an empty string, while the other string fields start as null.
         */
        public String name = "";
        public String city;
        public String bio;
        public int age;
        public String gender;
        public String countryCode;
    }

    public Details details = new Details();
    private byte chatType;

    public byte getChatType() { return chatType; }
    public void setChatType(byte chatType) { this.chatType = chatType; }
}
