package org.talleto.lock;

import java.util.List;

/**
 * The lock mechanism of this node and of each HA peer that answered, and the peers that did not.
 */
public record ClusterNativeDbLocksMechanismStatus(List<NodeStatus> nodes, List<String> unreachableNodeIds) {

    public record NodeStatus(String nodeId, NativeDbLocksMechanismStatus status) {
    }
}
