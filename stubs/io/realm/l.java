package io.realm;

import com.galvilio.strangers.model.UserProfile;

/**
 * Stand-in for the field-accessor interface that Realm generates for the Member model (shrunk name
 * kept, as the model implements it): role and profile setters, role and profile getters.
 */
public interface l {
    void b(byte role);

    void b(UserProfile profile);

    byte c();

    UserProfile d();
}
