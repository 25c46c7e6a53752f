/*
 * ANDs Long equality tests on named fields over the in-memory store; unlike Realm, no other value
 * types exist, and findAll returns a snapshot, not live results.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Stand-in for Realm's RealmQuery: equality conditions on a model's fields, by field name.
 */
public class RealmQuery<E extends RealmObject> {
    private final Realm realm;
    private final Class<E> clazz;
    private final List<Field> fields = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        fields.add(Realm.field(clazz, fieldName));
        values.add(value);
        return this;
    }

    @SuppressWarnings("unchecked")
    public RealmResults<E> findAll() {
        RealmResults<E> results = new RealmResults<>(realm);
        synchronized (Realm.lock) {
            for (RealmObject object : realm.stored(clazz)) {
                boolean matches = true;
                for (int i = 0; i < fields.size(); i++) {
                    matches &= Objects.equals(Realm.valueOf(object, fields.get(i)), values.get(i));
                }
                if (matches) results.add((E) object);
            }
        }
        return results;
    }
}
