/*
 * Reports one node's lock-mechanism status, stored as the enum constant's name. Lombok generates
 * the getters.
 */
package org.talleto.rest.resource.system.locks;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;

import org.talleto.lock.NativeDbLocksMechanismStatus;

/** DTO for the lock mechanism status of a single node. */
@Getter
public class NativeDbLocksMechanismStatusResponse {

    @JsonProperty("nodeId")
    private String nodeId;

    @JsonProperty("status")
    private String status;

    public NativeDbLocksMechanismStatusResponse() {
    }

    public NativeDbLocksMechanismStatusResponse(String nodeId, NativeDbLocksMechanismStatus status) {
        this.nodeId = nodeId;
        // name() returns the declared constant name, and a null status throws NullPointerException
        // here.
        this.status = status.name();
    }

}
