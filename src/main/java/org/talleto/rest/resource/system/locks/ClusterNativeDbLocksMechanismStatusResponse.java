/*
 * Holds the JSON body pairing each node's lock-mechanism status with the IDs of nodes that could
 * not be queried. Lombok generates the getters.
 */
package org.talleto.rest.resource.system.locks;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Getter;

/** Body of {@code GET /api/system/locks/type} (cluster view). */
@Getter
public class ClusterNativeDbLocksMechanismStatusResponse {

    @JsonProperty("nodes")
    private List<NativeDbLocksMechanismStatusResponse> nodes;

    /**
     * NON_NULL omits the field only when it is null, which happens just after the no-arg
     * constructor.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("unreachableNodeIds")
    private List<String> unreachableNodeIds;

    public ClusterNativeDbLocksMechanismStatusResponse() {
    }

    public ClusterNativeDbLocksMechanismStatusResponse(List<NativeDbLocksMechanismStatusResponse> nodes,
                                                       List<String> unreachableNodeIds) {
        this.nodes = nodes;
        // Replacing null with an empty list makes a body built here always emit
        // "unreachableNodeIds", as [] when none.
        this.unreachableNodeIds = unreachableNodeIds != null ? unreachableNodeIds : List.of();
    }

}
