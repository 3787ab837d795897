/*
 * Holds the aggregate counts of the cluster locks view, which getClusterLocks computes from the
 * merged node list. Values are set only through the three-argument constructor.
 */
package org.talleto.rest.resource.system.locks;

import com.fasterxml.jackson.annotation.JsonProperty;

/** Aggregated counts in the cluster locks response. */
public class LocksResponseSummary {

    /**
     * Sum of lock-list sizes over all node entries, skipping null lists.
     */
    @JsonProperty("totalHeldLocks")
    private int totalHeldLocks;

    @JsonProperty("nodesOk")
    private int nodesOk;

    /**
     * Counts placeholder entries for peers that did not reply.
     */
    @JsonProperty("nodesUnreachable")
    private int nodesUnreachable;

    public LocksResponseSummary() {
    }

    public LocksResponseSummary(int totalHeldLocks, int nodesOk, int nodesUnreachable) {
        this.totalHeldLocks = totalHeldLocks;
        this.nodesOk = nodesOk;
        this.nodesUnreachable = nodesUnreachable;
    }

    public int getTotalHeldLocks() {
        return totalHeldLocks;
    }

    public int getNodesOk() {
        return nodesOk;
    }

    public int getNodesUnreachable() {
        return nodesUnreachable;
    }
}
