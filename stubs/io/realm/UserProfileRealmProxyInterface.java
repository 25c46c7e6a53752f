package io.realm;

/**
 * Stand-in for the field-accessor interface that Realm generates for the UserProfile model: age,
 * gender, level, userName, displayName, photoUrl and bio setters; userName, gender, displayName,
 * level, photoUrl, bio and age getters.
 */
public interface UserProfileRealmProxyInterface {
    void realmSet$age(short age);

    void realmSet$gender(byte gender);

    void realmSet$level(byte level);

    void realmSet$userName(String userName);

    void realmSet$displayName(String displayName);

    void realmSet$photoUrl(String photoUrl);

    String realmGet$userName();

    void realmSet$bio(String bio);

    byte realmGet$gender();

    String realmGet$displayName();

    byte realmGet$level();

    String realmGet$photoUrl();

    String realmGet$bio();

    short realmGet$age();
}
