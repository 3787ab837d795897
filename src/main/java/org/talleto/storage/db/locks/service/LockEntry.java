package org.talleto.storage.db.locks.service;

/**
 * A native advisory lock this node holds, and the thread holding it.
 */
public record LockEntry(String category, String key, long lockedSinceMs, long threadId, String threadName) {
}
