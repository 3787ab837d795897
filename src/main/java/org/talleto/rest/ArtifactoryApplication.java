/*
 * Boots the Spring application with the whole org.talleto package scanned and DataSource
 * auto-configuration left out, after installing two Jersey hooks.
 */
package org.talleto.rest;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.talleto.rest.servlet.JerseyFixMemoryConsumptionHooks;
import org.talleto.rest.servlet.JerseyJacksonPrettyPrinterFix;

/**
 * Starts the server: the REST API under {@code /artifactory/api}.
 */
@SpringBootApplication(scanBasePackages = "org.talleto", exclude = DataSourceAutoConfiguration.class)
public class ArtifactoryApplication {

    public static void main(String[] args) {
        // Both hooks are installed before SpringApplication.run, so they are in place before any
        // Spring or Jersey component starts.
        JerseyFixMemoryConsumptionHooks.install();
        JerseyJacksonPrettyPrinterFix.install();
        SpringApplication.run(ArtifactoryApplication.class, args);
    }
}
