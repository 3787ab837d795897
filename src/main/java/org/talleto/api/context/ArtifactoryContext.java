package org.talleto.api.context;

import org.talleto.api.config.CentralConfigService;
import org.talleto.common.home.ArtifactoryHome;

/**
 * The running server: its beans, home, central config and identity.
 */
public interface ArtifactoryContext {

    /**
     * @throws RuntimeException when no bean of that type exists
     */
    <T> T beanForType(Class<T> type);

    CentralConfigService getCentralConfig();

    ArtifactoryHome getArtifactoryHome();

    boolean isOffline();

    String getServerId();
}
