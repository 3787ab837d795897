package org.talleto.lock;

/**
 * The lock mechanism of a node: native PostgreSQL advisory locks when the database is set, else none.
 */
public enum NativeDbLocksMechanismStatus {
    NATIVE,
    NONE
}
