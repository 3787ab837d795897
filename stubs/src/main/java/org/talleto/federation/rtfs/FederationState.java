package org.talleto.federation.rtfs;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;

import org.jfrog.rtfs.dto.member.MemberQueueState;
import org.jfrog.rtfs.dto.migration.MigrationVerboseStatus;
import org.springframework.stereotype.Component;
import org.talleto.model.GridTopology;
import org.talleto.repo.FederationMigrationStatus;
import org.talleto.repo.RepoPriority;

/**
 * Stand-in for the federation service (RTFS) and the remote federation members (see README): the whole federation
 * state, kept in memory and lost on restart. The federation services change it as each call asks and answer from it.
 * Events are numbered from 1; a member queue's cursor is the last event the member received.
 */
@Getter
@Setter
@Component
public class FederationState {

    private volatile boolean rtfsEnabled;
    private volatile FederationMigrationStatus migrationStatus;
    private volatile MigrationVerboseStatus verboseStatus;
    /** This instance's own queue of events to RTFS. */
    private volatile MemberQueueState internalQueueState = MemberQueueState.RUNNING;
    private volatile long internalCursor;
    private volatile boolean propagateCreatedTime;
    private volatile boolean binaryTasksEnabled;
    /** The event table is keyed by repository from the start. */
    private final boolean eventTableRepoKeyMigrationFinished = true;
    private final List<Event> events = new CopyOnWriteArrayList<>();
    /** Keyed by {@code repoKey>remoteUrl/remoteRepoKey}. */
    private final Map<String, MemberQueue> queues = new ConcurrentHashMap<>();
    private final Map<String, RepoPriority> priorities = new ConcurrentHashMap<>();
    /** Package type to the time its metadata was last invalidated. */
    private final Map<String, Long> metadataInvalidations = new ConcurrentHashMap<>();
    private final Map<String, GridTopology> gridTopologies = new ConcurrentHashMap<>();
    /** The failed binary tasks. */
    private final List<Task> tasks = new CopyOnWriteArrayList<>();

    public record Event(long id, String repoKey, long time) {
    }

    public record Task(String repoKey, String sha1, long time) {
    }

    @Data
    public static class MemberQueue {
        private final String repoKey;
        private final String remoteUrl;
        private final String remoteRepoKey;
        private MemberQueueState state = MemberQueueState.RUNNING;
        private long cursor;
        /** The last member status version received, if any. */
        private Long version;
    }

    /**
     * @return the member's queue, registered (running, nothing received) on first use
     */
    public MemberQueue queue(String repoKey, String remoteUrl, String remoteRepoKey) {
        return queues.computeIfAbsent(repoKey + ">" + remoteUrl + "/" + remoteRepoKey,
                key -> new MemberQueue(repoKey, remoteUrl, remoteRepoKey));
    }

    public synchronized long addEvent(String repoKey) {
        long id = lastEventId() + 1;
        events.add(new Event(id, repoKey, System.currentTimeMillis()));
        return id;
    }

    public long lastEventId() {
        return events.isEmpty() ? 0 : events.getLast().id();
    }

    /**
     * @param repoKey null for every repository
     * @return the last event of the repository made before the time, 0 when none
     */
    public long lastEventBefore(String repoKey, long time) {
        return events.stream().filter(e -> (repoKey == null || e.repoKey().equals(repoKey)) && e.time() < time)
                .mapToLong(Event::id).max().orElse(0);
    }

    /**
     * @return the events of the queue's repository after its cursor, up to and including {@code upTo}
     */
    public long remaining(MemberQueue queue, long upTo) {
        return events.stream().filter(e -> e.repoKey().equals(queue.getRepoKey()) && e.id() > queue.getCursor() && e.id() <= upTo).count();
    }
}
