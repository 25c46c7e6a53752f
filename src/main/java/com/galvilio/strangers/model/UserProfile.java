/*
 * A Realm model for one user's profile: a login-style user name, a display name, gender and level
 * codes, a photo URL, a bio and an age. Each public getter and setter goes through the matching
 * realmGet$ or realmSet$ method rather than the field. On a Realm proxy subclass that call reaches
 * the database. On an unmanaged instance it reads or writes the plain field. Member refers to this
 * type, which places a profile inside a conversation.
 */
package com.galvilio.strangers.model;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.UserProfileRealmProxyInterface;

public class UserProfile extends RealmObject implements UserProfileRealmProxyInterface {
    private String userName;
    /**
     * Held in a byte, so the value must fit in -128 to 127. The shown code gives no meaning to
     * particular values, and the same holds for level.
     */
    private byte gender;
    private String displayName;
    private byte level;
    private String photoUrl;
    private String bio;
    /**
     * Held in a short, so any value from -32768 to 32767 is stored as given; nothing here checks
     * the range.
     */
    private short age;

    public UserProfile() {
        // Only a Realm-made proxy subclass passes this check. A plain new UserProfile() skips the
        // injection and stays an unmanaged object until it is copied into a Realm.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public String getUserName() {
        return realmGet$userName();
    }

    public void setUserName(String userName) {
        realmSet$userName(userName);
    }

    public byte getGender() {
        return realmGet$gender();
    }

    public void setGender(byte gender) {
        realmSet$gender(gender);
    }

    public String getDisplayName() {
        return realmGet$displayName();
    }

    public void setDisplayName(String displayName) {
        realmSet$displayName(displayName);
    }

    public byte getLevel() {
        return realmGet$level();
    }

    public void setLevel(byte level) {
        realmSet$level(level);
    }

    public String getPhotoUrl() {
        return realmGet$photoUrl();
    }

    public void setPhotoUrl(String photoUrl) {
        realmSet$photoUrl(photoUrl);
    }

    public String getBio() {
        return realmGet$bio();
    }

    public void setBio(String bio) {
        realmSet$bio(bio);
    }

    public short getAge() {
        return realmGet$age();
    }

    public void setAge(short age) {
        realmSet$age(age);
    }

    // Field accessors of the Realm proxy interface; the getters and setters above
    // go through them so that managed instances read and write the database.
    @Override
    public void realmSet$age(short age) {
        this.age = age;
    }

    @Override
    public void realmSet$gender(byte gender) {
        this.gender = gender;
    }

    @Override
    public void realmSet$level(byte level) {
        this.level = level;
    }

    @Override
    public void realmSet$userName(String userName) {
        this.userName = userName;
    }

    @Override
    public void realmSet$displayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public void realmSet$photoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    @Override
    public String realmGet$userName() {
        return userName;
    }

    @Override
    public void realmSet$bio(String bio) {
        this.bio = bio;
    }

    @Override
    public byte realmGet$gender() {
        return gender;
    }

    @Override
    public String realmGet$displayName() {
        return displayName;
    }

    @Override
    public byte realmGet$level() {
        return level;
    }

    @Override
    public String realmGet$photoUrl() {
        return photoUrl;
    }

    @Override
    public String realmGet$bio() {
        return bio;
    }

    @Override
    public short realmGet$age() {
        return age;
    }
}
