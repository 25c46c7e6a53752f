package io.realm;

import java.util.Date;

/**
 * Stand-in for the field-accessor interface that Realm generates for the Event model (shrunk name
 * kept, as the model implements it): type, eventId, label, startedAt, endedAt and updatedAt
 * setters; eventId, type, startedAt, endedAt, updatedAt and label getters.
 */
public interface g {
    void b(byte type);

    void b(long eventId);

    void b(String label);

    void d(Date startedAt);

    void e(Date endedAt);

    void f(Date updatedAt);

    long g();

    byte h();

    Date i();

    Date j();

    Date k();

    String l();
}
