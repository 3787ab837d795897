package org.talleto.rest.servlet;

import io.micrometer.core.instrument.MeterRegistry;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.talleto.api.context.ArtifactoryContext;
import org.talleto.api.context.ContextHelper;
import org.talleto.rest.AbstractServerTest;
import org.talleto.rest.ArtifactoryApplication;

import static org.assertj.core.api.Assertions.assertThat;

class TomcatMetricsTest extends AbstractServerTest {

    @Autowired
    private ApplicationContext applicationContext;

    @Test
    void tomcatMetricsAreBoundOnlyWhenEnabled() {
        assertThat(applicationContext.getBeansOfType(TomcatMetricsConfiguration.class)).isEmpty();
        ArtifactoryContext shared = ContextHelper.get();
        try (ConfigurableApplicationContext metrics = SpringApplication.run(ArtifactoryApplication.class,
                "--server.port=0", "--artifactory.metrics.enabled=true")) {
            MeterRegistry registry = metrics.getBean(MeterRegistry.class);
            assertThat(registry.find("tomcat.sessions.active.current").gauge()).isNotNull();
        } finally {
            ContextHelper.set(shared);
        }
    }
}
