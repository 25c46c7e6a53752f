/*
 * A Realm model linking one UserProfile to a role byte. Conversation keeps these in its members
 * list, so a member is a profile as seen inside one conversation.
 */
package com.galvilio.strangers.model.chat;

import com.galvilio.strangers.model.UserProfile;
import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.MemberRealmProxyInterface;

public class Member extends RealmObject implements MemberRealmProxyInterface {
    private byte role;
    private UserProfile profile;

    public Member() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public byte getRole() {
        return realmGet$role();
    }

    public void setRole(byte role) {
        realmSet$role(role);
    }

    public UserProfile getProfile() {
        return realmGet$profile();
    }

    /**
     * On a managed Member this writes a link to another Realm object, so it must run inside a
     * write transaction.
     */
    public void setProfile(UserProfile profile) {
        realmSet$profile(profile);
    }

    // Field accessors of the Realm proxy interface; the getters and setters above
    // go through them so that managed instances read and write the database.
    @Override
    public void realmSet$role(byte role) {
        this.role = role;
    }

    @Override
    public void realmSet$profile(UserProfile profile) {
        this.profile = profile;
    }

    @Override
    public byte realmGet$role() {
        return role;
    }

    @Override
    public UserProfile realmGet$profile() {
        return profile;
    }
}
