package org.talleto.probes.service;

import jakarta.ws.rs.ServiceUnavailableException;

import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;
import org.talleto.api.context.ContextHelper;

/**
 * Readiness and liveness of this node. A check that fails throws {@link ServiceUnavailableException}.
 */
@Service
public class ProbesService {

    private volatile boolean started;

    @EventListener(ApplicationReadyEvent.class)
    public void onReady() {
        started = true;
    }

    /**
     * Ready once started and while not offline. The state is read live, so {@code noCache} changes nothing.
     */
    public void checkReadinessStatus(boolean noCache) {
        if (!started) {
            throw new ServiceUnavailableException("Artifactory is starting");
        }
        if (ContextHelper.get().isOffline()) {
            throw new ServiceUnavailableException("Artifactory is offline");
        }
    }

    /**
     * The process answers, so it is alive.
     */
    public void checkLivenessStatus() {
    }
}
