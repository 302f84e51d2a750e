// Stand-in for Realm (io.realm): an in-memory store; Realm's native library does not load on the JVM.
package io.realm;

import android.content.Context;
import io.realm.annotations.PrimaryKey;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A handle on one process-wide store of objects, kept per class in insertion order. Objects are
 * stored as given (not copied); writes must happen between beginTransaction and commitTransaction.
 */
public class Realm {

    private static final Map<Class<?>, List<RealmModel>> STORE = new HashMap<>();

    private boolean inTransaction;

    private Realm() {
    }

    public static void init(Context context) {
    }

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    public void beginTransaction() {
        if (inTransaction) throw new IllegalStateException("A transaction is already in progress");
        inTransaction = true;
    }

    public void commitTransaction() {
        checkInTransaction();
        inTransaction = false;
    }

    /** Replaces the stored object whose @PrimaryKey field has the same value, else adds it. */
    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        checkInTransaction();
        if (object == null) throw new IllegalArgumentException("Null objects cannot be copied into Realm");
        Object key = primaryKeyValue(object);
        synchronized (STORE) {
            List<RealmModel> objects = STORE.computeIfAbsent(object.getClass(), c -> new ArrayList<>());
            for (int i = 0; i < objects.size(); i++) {
                if (Objects.equals(primaryKeyValue(objects.get(i)), key)) {
                    objects.set(i, object);
                    return object;
                }
            }
            objects.add(object);
        }
        return object;
    }

    /** Removes every stored object of this class. */
    public void delete(Class<? extends RealmModel> clazz) {
        checkInTransaction();
        synchronized (STORE) {
            STORE.remove(clazz);
        }
    }

    public void close() {
    }

    /** A copy of the objects stored for this class, safe to read without the lock. */
    static List<RealmModel> snapshot(Class<?> clazz) {
        synchronized (STORE) {
            return new ArrayList<>(STORE.getOrDefault(clazz, List.of()));
        }
    }

    private void checkInTransaction() {
        if (!inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    private static Object primaryKeyValue(Object object) {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.isAnnotationPresent(PrimaryKey.class)) {
                    return RealmQuery.value(object, f.getName());
                }
            }
        }
        throw new IllegalArgumentException(object.getClass().getName() + " has no @PrimaryKey field");
    }
}
