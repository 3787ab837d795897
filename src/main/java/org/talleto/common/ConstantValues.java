package org.talleto.common;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.talleto.common.home.ArtifactoryHome;

/**
 * The server's settings. Each constant is read live, in this order: the JVM system property
 * {@code artifactory.<name>}, {@code etc/artifactory.system.properties}, then the constant's default.
 */
public enum ConstantValues {
    offline("false"),
    nodeId("node1"),
    /** HA peers, {@code id=baseUrl} entries separated by commas. HA is on when any is listed. */
    haPeers(""),
    /** The shared token with which HA nodes call each other (role {@code ha}). */
    haToken(""),
    aol("false"),
    aolSubscriptionType(""),
    gracefulShutdownTimeoutSecs("60"),
    dbUrl("db.url", ""),
    dbUsername("db.username", ""),
    dbPassword("db.password", ""),
    remoteRepoStatsMaxFilterSize("50"),
    federatedFullSyncExcludeRepos(""),
    federatedForceLoadFederatedProviderV2ForTestDefault("false"),
    mpuJfrogCliMinRequiredVersion("2.52.0"),
    mpuEnabled("true"),
    projectBinaryStorageCalculationEnforceDashboardUser("false"),
    shadowingEnabled("false"),
    shadowingBackoffLimit("10"),
    shadowingProbabilityFactor("1"),
    metadataCacheControlHeaderSeconds("300"),
    liveLogsEnabled("true");

    private final String propertyName;
    private final String defaultValue;

    ConstantValues(String defaultValue) {
        this.propertyName = "artifactory." + name();
        this.defaultValue = defaultValue;
    }

    ConstantValues(String name, String defaultValue) {
        this.propertyName = "artifactory." + name;
        this.defaultValue = defaultValue;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public String getString() {
        String value = System.getProperty(propertyName);
        if (value == null) {
            value = ArtifactoryHome.get().getArtifactoryProperties().getProperty(propertyName);
        }
        return value != null ? value.trim() : defaultValue;
    }

    public boolean getBoolean() {
        return Boolean.parseBoolean(getString());
    }

    public int getInt() {
        return Integer.parseInt(getString());
    }

    public long getLong() {
        return Long.parseLong(getString());
    }

    public List<String> getList() {
        return Arrays.stream(StringUtils.split(getString(), ',')).map(String::trim).filter(s -> !s.isEmpty()).toList();
    }
}
