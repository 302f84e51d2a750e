// Stand-in for Realm (io.realm): an in-memory store; Realm's native library does not load on the JVM.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Equality conditions on one class's objects, all of which must hold. */
public class RealmQuery<E extends RealmModel> {

    private final Class<E> clazz;
    private final Map<String, Object> conditions = new LinkedHashMap<>();

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String field, String value) { return add(field, value); }

    public RealmQuery<E> equalTo(String field, Boolean value) { return add(field, value); }

    public RealmQuery<E> equalTo(String field, Integer value) { return add(field, value); }

    public RealmQuery<E> equalTo(String field, Long value) { return add(field, value); }

    private RealmQuery<E> add(String field, Object value) {
        field(clazz, field); // unknown field names fail here, as in Realm
        // Only the field name is checked here, whereas Realm also rejects a value whose type does
        // not suit the field; a mismatched value is stored anyway and then simply matches nothing
        // in findAll, except for the whole-number cases handled by same.
        conditions.put(field, value);
        return this;
    }

    public RealmResults<E> findAll() {
        List<E> matches = new ArrayList<>();
        for (RealmModel object : Realm.snapshot(clazz)) {
            boolean all = true;
            for (Map.Entry<String, Object> c : conditions.entrySet()) {
                all &= same(value(object, c.getKey()), c.getValue());
            }
            if (all) matches.add(clazz.cast(object));
        }
        // Realm's results are live and follow later writes, but these are fixed at the moment
        // findAll runs.
        return new RealmResults<>(matches);
    }

    public E findFirst() {
        RealmResults<E> all = findAll();
        return all.isEmpty() ? null : all.get(0);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmResults<E> findAllSorted(String field, Sort order) {
        field(clazz, field);
        Comparator<Comparable> byValue = Comparator.nullsFirst(Comparator.naturalOrder());
        Comparator<E> byField = Comparator.comparing(o -> (Comparable) value(o, field), byValue);
        List<E> sorted = new ArrayList<>(findAll());
        sorted.sort(order == Sort.DESCENDING ? byField.reversed() : byField);
        return new RealmResults<>(sorted);
    }

    /** Integer and Long conditions match either kind of whole-number field. */
    private static boolean same(Object actual, Object wanted) {
        if (isWhole(actual) && isWhole(wanted)) {
            return ((Number) actual).longValue() == ((Number) wanted).longValue();
        }
        return Objects.equals(actual, wanted);
    }

    private static boolean isWhole(Object o) {
        return o instanceof Integer || o instanceof Long || o instanceof Short || o instanceof Byte;
    }

    static Object value(Object object, String name) {
        try {
            return field(object.getClass(), name).get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The declared field with this exact name, searching superclasses too. */
    static Field field(Class<?> clazz, String name) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new IllegalArgumentException("No field '" + name + "' in " + clazz.getName());
    }
}
