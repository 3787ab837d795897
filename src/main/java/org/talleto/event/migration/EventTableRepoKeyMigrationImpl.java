package org.talleto.event.migration;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;
import org.talleto.federation.rtfs.FederationState;

/**
 * The migration that keys the federation event table by repository; its state is kept with the event table.
 */
@Component
@RequiredArgsConstructor
public class EventTableRepoKeyMigrationImpl {

    private final FederationState state;

    public boolean getIfEventTableRepoKeyMigrationFinished() {
        return state.isEventTableRepoKeyMigrationFinished();
    }
}
