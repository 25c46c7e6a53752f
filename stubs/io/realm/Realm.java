package io.realm;

import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Realm (a native database that does not run on the JVM): a small object store in
 * memory. Objects made by createObject or copyToRealmOrUpdate stay stored, per model class, until
 * deleted; queries find them by the value of a model field of the given name. A model's key is its
 * first declared field. The store lives from init to the end of the process; transactions run one
 * at a time.
 */
public class Realm {
    static final Object lock = new Object();
    private static Map<Class<?>, List<RealmObject>> store = new HashMap<>();
    private static RealmConfiguration defaultConfiguration;

    public interface Transaction {
        void execute(Realm realm);
    }

    public static void init(Context context) {
        synchronized (lock) {
            store = new HashMap<>();
        }
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    public void executeTransaction(Transaction transaction) {
        synchronized (lock) {
            transaction.execute(this);
        }
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        try {
            E object = clazz.getDeclaredConstructor().newInstance();
            // A stored object's lists are never null
            for (Field field : clazz.getDeclaredFields()) {
                if (field.getType() == RealmList.class) {
                    field.setAccessible(true);
                    if (field.get(object) == null) field.set(object, new RealmList<>());
                }
            }
            stored(clazz).add(object);
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + clazz.getName(), e);
        }
    }

    public <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKeyValue) {
        E object = createObject(clazz);
        try {
            keyField(clazz).set(object, primaryKeyValue);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
        return object;
    }

    /**
     * Stores the object, replacing a stored object of its class with the same key.
     */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        List<RealmObject> objects = stored(object.getClass());
        for (RealmObject o : objects) {
            if (o == object) return object;
        }
        Object key = valueOf(object, keyField(object.getClass()));
        for (int i = 0; i < objects.size(); i++) {
            if (key.equals(valueOf(objects.get(i), keyField(object.getClass())))) {
                objects.set(i, object);
                return object;
            }
        }
        objects.add(object);
        return object;
    }

    public void close() {
    }

    List<RealmObject> stored(Class<?> clazz) {
        synchronized (lock) {
            List<RealmObject> objects = store.get(clazz);
            if (objects == null) {
                objects = new ArrayList<>();
                store.put(clazz, objects);
            }
            return objects;
        }
    }

    void delete(RealmObject object) {
        List<RealmObject> objects = stored(object.getClass());
        for (int i = 0; i < objects.size(); i++) {
            if (objects.get(i) == object) {
                objects.remove(i);
                return;
            }
        }
    }

    static Field field(Class<?> clazz, String name) {
        try {
            Field field = clazz.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new IllegalArgumentException("Field '" + name + "' not found in " + clazz.getName());
        }
    }

    static Object valueOf(Object object, Field field) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static Field keyField(Class<?> clazz) {
        for (Field field : clazz.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) return field(clazz, field.getName());
        }
        throw new IllegalArgumentException(clazz.getName() + " has no key field");
    }
}
