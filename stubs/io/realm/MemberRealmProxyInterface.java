package io.realm;

import com.galvilio.strangers.model.UserProfile;

/**
 * Stand-in for the field-accessor interface that Realm generates for the Member model: role and
 * profile setters, role and profile getters.
 */
public interface MemberRealmProxyInterface {
    void realmSet$role(byte role);

    void realmSet$profile(UserProfile profile);

    byte realmGet$role();

    UserProfile realmGet$profile();
}
