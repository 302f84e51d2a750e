// Stand-in for Realm (io.realm): an in-memory store; Realm's native library does not load on the JVM.
package io.realm;

/** Base class of the app's model classes. */
public abstract class RealmObject implements RealmModel {
}
