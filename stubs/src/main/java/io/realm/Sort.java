// Stand-in for Realm (io.realm): an in-memory store; Realm's native library does not load on the JVM.
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
