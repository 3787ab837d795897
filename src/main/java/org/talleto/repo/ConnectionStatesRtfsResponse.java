/*
 * Federation service answer listing each connection with its remote URL, remote repository key and
 * state.
 */
package org.talleto.repo;

import java.util.List;

public record ConnectionStatesRtfsResponse(List<Connection> connections) {

    public record Connection(String remoteUrl, String remoteRepoKey, String state) {
    }
}
