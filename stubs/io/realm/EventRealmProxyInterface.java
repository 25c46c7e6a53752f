package io.realm;

import java.util.Date;

/**
 * Stand-in for the field-accessor interface that Realm generates for the Event model: type,
 * eventId, label, startedAt, endedAt and updatedAt setters; eventId, type, startedAt, endedAt,
 * updatedAt and label getters.
 */
public interface EventRealmProxyInterface {
    void realmSet$type(byte type);

    void realmSet$eventId(long eventId);

    void realmSet$label(String label);

    void realmSet$startedAt(Date startedAt);

    void realmSet$endedAt(Date endedAt);

    void realmSet$updatedAt(Date updatedAt);

    long realmGet$eventId();

    byte realmGet$type();

    Date realmGet$startedAt();

    Date realmGet$endedAt();

    Date realmGet$updatedAt();

    String realmGet$label();
}
