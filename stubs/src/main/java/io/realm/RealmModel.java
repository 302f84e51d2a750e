// Stand-in for Realm (io.realm): an in-memory store; Realm's native library does not load on the JVM.
package io.realm;

/** Marker for classes the store can hold. */
public interface RealmModel {
}
