/*
 * Pairs a byte action type with an optional Profile; Match collects these and persists one Member
 * per reaction.
 */
package com.galvilio.strangers.matching;

public class Reaction {

    private byte type;

    public Reaction(byte type) {
        this.type = type;
    }

    private Profile profile;

    public byte getType() {
        return type;
    }

    public Profile getProfile() {
        return profile;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }
}
