/*
 * Holds the JSON body of the cluster locks view, which LocksResource.getClusterLocks assembles. It
 * combines query metadata, aggregate counts, optional warnings and one entry per node. Fields are
 * set only through the four-argument constructor; the no-arg constructor leaves them null for
 * Jackson.
 */
package org.talleto.rest.resource.system.locks;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/** Body of {@code GET /api/system/locks} (cluster view) */
public class ClusterLocksResponse {

    @JsonProperty("meta")
    private LocksResponseMeta meta;

    @JsonProperty("summary")
    private LocksResponseSummary summary;

    /**
     * NON_EMPTY leaves the property out when the list is null or empty, so "warnings" appears only
     * when something was added, such as the HA-Authentication skip.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @JsonProperty("warnings")
    private List<LocksResponseWarning> warnings;

    @JsonProperty("nodes")
    private List<NodeLocksResponse> nodes;

    public ClusterLocksResponse() {
    }

    public ClusterLocksResponse(LocksResponseMeta meta,
                                LocksResponseSummary summary,
                                List<LocksResponseWarning> warnings,
                                List<NodeLocksResponse> nodes) {
        this.meta = meta;
        this.summary = summary;
        this.warnings = warnings;
        this.nodes = nodes;
    }

    public LocksResponseMeta getMeta() {
        return meta;
    }

    public LocksResponseSummary getSummary() {
        return summary;
    }

    public List<LocksResponseWarning> getWarnings() {
        return warnings;
    }

    public List<NodeLocksResponse> getNodes() {
        return nodes;
    }
}
