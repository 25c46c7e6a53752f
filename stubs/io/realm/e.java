package io.realm;

import com.galvilio.strangers.model.chat.Event;
import com.galvilio.strangers.model.chat.Member;

import java.util.Date;

/**
 * Stand-in for the field-accessor interface that Realm generates for the Conversation model
 * (shrunk name kept, as the model implements it): state, duration, muted, createdAt and lastSeen
 * setters; conversationId, state, members, events, createdAt, duration, muted and lastSeen getters.
 */
public interface e {
    void b(byte state);

    void b(long duration);

    void b(boolean muted);

    void c(Date createdAt);

    void d(Date lastSeen);

    long i();

    byte j();

    RealmList<Member> k();

    RealmList<Event> l();

    Date m();

    long n();

    boolean o();

    Date p();
}
