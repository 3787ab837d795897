package org.talleto.repo;

import lombok.Builder;

@Builder
public record StateSummaryRtfsResponse(FederationStates federationStates) {

    /**
     * How many federations are in each state.
     */
    public record FederationStates(long total, long healthy, long binariesFailing, long lagging, long disabled,
            long stopped, long deregistered, long noMembers) {
    }
}
