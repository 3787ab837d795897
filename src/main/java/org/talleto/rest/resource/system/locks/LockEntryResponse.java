/*
 * Describes one held lock for JSON: category, key, the holding thread, and the lock time in two
 * forms. The constructor derives the ISO text from the epoch-millisecond value, so both agree when
 * built that way; the no-arg constructor leaves them for Jackson to fill from a peer's reply.
 */
package org.talleto.rest.resource.system.locks;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;

/** A single held lock in a node response. */
public class LockEntryResponse {

    @JsonProperty("category")
    private String category;

    @JsonProperty("key")
    private String key;

    /**
     * Milliseconds since the Unix epoch, as taken from the lock entry.
     */
    @JsonProperty("lockedSinceEpochMs")
    private long lockedSinceEpochMs;

    @JsonProperty("lockedSinceIso")
    private String lockedSinceIso;

    @JsonProperty("threadId")
    private long threadId;

    @JsonProperty("threadName")
    private String threadName;

    public LockEntryResponse() {
    }

    public LockEntryResponse(String category,
                             String key,
                             long lockedSinceEpochMs,
                             long threadId,
                             String threadName) {
        this.category = category;
        this.key = key;
        this.lockedSinceEpochMs = lockedSinceEpochMs;
        // Instant.toString gives ISO-8601 in UTC. For example, 0 becomes "1970-01-01T00:00:00Z"
        // and 1500 becomes "1970-01-01T00:00:01.500Z".
        this.lockedSinceIso = Instant.ofEpochMilli(lockedSinceEpochMs).toString();
        this.threadId = threadId;
        this.threadName = threadName;
    }

    public String getCategory() {
        return category;
    }

    public String getKey() {
        return key;
    }

    public long getLockedSinceEpochMs() {
        return lockedSinceEpochMs;
    }

    public String getLockedSinceIso() {
        return lockedSinceIso;
    }

    public long getThreadId() {
        return threadId;
    }

    public String getThreadName() {
        return threadName;
    }
}
