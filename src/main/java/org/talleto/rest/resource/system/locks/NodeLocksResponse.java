package org.talleto.rest.resource.system.locks;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/** Per-node entry in the cluster locks response or the local locks response. */
public class NodeLocksResponse {

    @JsonProperty("nodeId")
    private String nodeId;

    /** {@code "ok"} (responded) or {@code "unreachable"} (did not respond to fan-out). */
    @JsonProperty("status")
    private String status;

    /**
     * This is empty for an unreachable placeholder. It may be null when read from JSON without
     * "locks", and the cluster total skips it then.
     */
    @JsonProperty("locks")
    private List<LockEntryResponse> locks;

    public NodeLocksResponse() {
    }

    /**
     * The status is a plain string. LocksResource sets only "ok" or "unreachable".
     */
    public NodeLocksResponse(String nodeId, String status, List<LockEntryResponse> locks) {
        this.nodeId = nodeId;
        this.status = status;
        this.locks = locks;
    }

    public String getNodeId() {
        return nodeId;
    }

    public String getStatus() {
        return status;
    }

    public List<LockEntryResponse> getLocks() {
        return locks;
    }
}
