/*
 * Acts as the Spring initializer and as the published context. initialize builds a second instance
 * that holds the application context and stores it in ContextHelper. Bean lookups, including the
 * central config, go through Spring. Home, offline mode and server id come from static holders and
 * constant values, not from Spring.
 */
package org.talleto.api.context;

import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.talleto.api.config.CentralConfigService;
import org.talleto.common.ConstantValues;
import org.talleto.common.home.ArtifactoryHome;

/**
 * The Spring-backed {@link ArtifactoryContext}. Registered in {@code META-INF/spring.factories} as an initializer,
 * so {@link ContextHelper} is set before the first bean is built.
 */
public class SpringArtifactoryContext implements ArtifactoryContext,
        ApplicationContextInitializer<ConfigurableApplicationContext> {

    /**
     * Set only on the instance created in initialize, which is the one ContextHelper returns.
     */
    private ConfigurableApplicationContext applicationContext;

    @Override
    public void initialize(ConfigurableApplicationContext applicationContext) {
        SpringArtifactoryContext context = new SpringArtifactoryContext();
        context.applicationContext = applicationContext;
        ContextHelper.set(context);
    }

    @Override
    public <T> T beanForType(Class<T> type) {
        return applicationContext.getBean(type);
    }

    @Override
    public CentralConfigService getCentralConfig() {
        return beanForType(CentralConfigService.class);
    }

    @Override
    public ArtifactoryHome getArtifactoryHome() {
        return ArtifactoryHome.get();
    }

    @Override
    public boolean isOffline() {
        return ConstantValues.offline.getBoolean();
    }

    @Override
    public String getServerId() {
        return ConstantValues.nodeId.getString();
    }
}
