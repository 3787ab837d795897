package org.talleto.rest.resource.system.locks;

import com.fasterxml.jackson.annotation.JsonProperty;

/** Query metadata in the cluster locks response. */
public class LocksResponseMeta {

    /**
     * The resource fills this from Instant.now().toString(), an ISO-8601 UTC text.
     */
    @JsonProperty("queriedAt")
    private String queriedAt;

    @JsonProperty("queriedByNodeId")
    private String queriedByNodeId;

    @JsonProperty("fanOut")
    private FanOutMeta fanOut;

    public LocksResponseMeta() {
    }

    public LocksResponseMeta(String queriedAt, String queriedByNodeId, FanOutMeta fanOut) {
        this.queriedAt = queriedAt;
        this.queriedByNodeId = queriedByNodeId;
        this.fanOut = fanOut;
    }

    public String getQueriedAt() {
        return queriedAt;
    }

    public String getQueriedByNodeId() {
        return queriedByNodeId;
    }

    public FanOutMeta getFanOut() {
        return fanOut;
    }

    /** Fan-out statistics embedded in {@link LocksResponseMeta}. */
    public static class FanOutMeta {

        /**
         * This is true whenever HA is enabled, including HA-Authentication mode, where both counts
         * stay 0 because no peer is asked.
         */
        @JsonProperty("enabled")
        private boolean enabled;

        /** Number of peer nodes that actually responded. */
        @JsonProperty("responded")
        private int responded;

        /** Number of peer nodes that were included in fan-out but did not respond. */
        @JsonProperty("unreachable")
        private int unreachable;

        public FanOutMeta() {
        }

        /**
         * Responded excludes the local node. Unreachable equals
         * LocksResponseSummary.nodesUnreachable.
         */
        public FanOutMeta(boolean enabled, int responded, int unreachable) {
            this.enabled = enabled;
            this.responded = responded;
            this.unreachable = unreachable;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public int getResponded() {
            return responded;
        }

        public int getUnreachable() {
            return unreachable;
        }
    }
}
