package io.realm;

import java.util.ArrayList;

/**
 * Stand-in for Realm's RealmResults: the objects a query found, as a list taken when it ran.
 */
public class RealmResults<E extends RealmObject> extends ArrayList<E> {
    private final Realm realm;

    RealmResults(Realm realm) {
        this.realm = realm;
    }

    public E first() {
        return get(0);
    }

    /**
     * Deletes every object of these results from the store.
     */
    public void deleteAllFromRealm() {
        synchronized (Realm.lock) {
            for (E object : this) {
                realm.delete(object);
            }
        }
        clear();
    }
}
