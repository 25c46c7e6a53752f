package io.realm.internal;

/**
 * Stand-in for Realm's RealmObjectProxy, the interface of the generated managed model classes. The
 * in-memory stand-in stores the plain models, so no class implements it.
 */
public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
