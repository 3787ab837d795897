/*
 * Immutable Lombok value holding the message of a federation priority update answer.
 */
package org.talleto.repo;

import lombok.Value;

@Value
public class FederationPriorityUpdateRtfsResponse {
    String message;
}
