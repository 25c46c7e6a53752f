package io.realm;

import com.galvilio.strangers.model.chat.Event;
import com.galvilio.strangers.model.chat.Member;

import java.util.Date;

/**
 * Stand-in for the field-accessor interface that Realm generates for the Conversation model:
 * state, duration, muted, createdAt and lastSeen setters; id, state, members, events, createdAt,
 * duration, muted and lastSeen getters.
 */
public interface ConversationRealmProxyInterface {
    void realmSet$state(byte state);

    void realmSet$duration(long duration);

    void realmSet$muted(boolean muted);

    void realmSet$createdAt(Date createdAt);

    void realmSet$lastSeen(Date lastSeen);

    long realmGet$id();

    byte realmGet$state();

    RealmList<Member> realmGet$members();

    RealmList<Event> realmGet$events();

    Date realmGet$createdAt();

    long realmGet$duration();

    boolean realmGet$muted();

    Date realmGet$lastSeen();
}
