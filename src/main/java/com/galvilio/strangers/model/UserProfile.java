package com.galvilio.strangers.model;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.n;

/**
 * Realm model for a user's profile. Every public accessor delegates to the proxy interface
 * methods, so a managed instance reads and writes the database rather than the plain fields.
 */
public class UserProfile extends RealmObject implements n {
    private String userName;
    private byte gender;
    private String displayName;
    private byte level;
    private String photoUrl;
    private String bio;
    private short age;

    /**
     * Realm needs a public no-argument constructor. When the instance is a generated proxy, its
     * object context has to be injected before any accessor is used.
     */
    public UserProfile() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public String getUserName() {
        return h();
    }

    public void setUserName(String userName) {
        e(userName);
    }

    public byte getGender() {
        return i();
    }

    public void setGender(byte gender) {
        c(gender);
    }

    public String getDisplayName() {
        return j();
    }

    public void setDisplayName(String displayName) {
        f(displayName);
    }

    public byte getLevel() {
        return k();
    }

    public void setLevel(byte level) {
        d(level);
    }

    public String getPhotoUrl() {
        return l();
    }

    public void setPhotoUrl(String photoUrl) {
        g(photoUrl);
    }

    public String getBio() {
        return m();
    }

    public void setBio(String bio) {
        // The setter for bio delegates to the String overload of h, not to the no-argument h that
        // returns the user name.
        h(bio);
    }

    public short getAge() {
        return n();
    }

    public void setAge(short age) {
        b(age);
    }

    // Field accessors of the Realm proxy interface; the getters and setters above
    // go through them so that managed instances read and write the database.
    @Override
    public void b(short age) {
        this.age = age;
    }

    @Override
    public void c(byte gender) {
        this.gender = gender;
    }

    @Override
    public void d(byte level) {
        this.level = level;
    }

    @Override
    public void e(String userName) {
        this.userName = userName;
    }

    @Override
    public void f(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public void g(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    /**
     * This h returns userName, while h(String) further down sets bio. The two overloads touch
     * different fields.
     */
    @Override
    public String h() {
        return userName;
    }

    @Override
    public void h(String bio) {
        this.bio = bio;
    }

    @Override
    public byte i() {
        return gender;
    }

    @Override
    public String j() {
        return displayName;
    }

    @Override
    public byte k() {
        return level;
    }

    @Override
    public String l() {
        return photoUrl;
    }

    @Override
    public String m() {
        return bio;
    }

    @Override
    public short n() {
        return age;
    }
}
