package org.talleto.rest.servlet;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.talleto.spring.ConditionalOnProperty;

/**
 * The in-memory meter registry that {@link TomcatMetricsConfiguration} binds to while metrics are on.
 */
@Configuration
@ConditionalOnProperty(value = "artifactory.metrics.enabled", havingValue = "true")
public class MeterRegistryConfiguration {

    @Bean
    public MeterRegistry meterRegistry() {
        return new SimpleMeterRegistry();
    }
}
