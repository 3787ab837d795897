/*
 * Central configuration mapped to and from JSON by Jackson through Lombok-generated accessors.
 * Only getFederatedRepoUrlBaseOrDefault adds logic, and it is kept out of the JSON. Collections
 * start empty, so a config.json that omits them still gives non-null lists.
 */
package org.talleto.descriptor.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.talleto.addon.retention.ArtifactRetentionPolicyModel;
import org.talleto.descriptor.property.SystemPropertyDescriptor;
import org.talleto.model.RepoConfig;
import org.talleto.policy.cleanup.packages.PackageCleanupPolicy;
import org.talleto.repo.interceptor.modle.RemoteRepoOfflineTriggersConfig;
import org.talleto.request.guard.model.InboundRequestGuardTriggersConfig;
import org.talleto.throtlling.generic.rrl.model.IRateLimiterConfig;

/**
 * The editable central configuration, as kept in {@code etc/config.json}.
 */
@Data
public class MutableCentralConfigDescriptor implements CentralConfigDescriptor {

    private String urlBase;
    private String federatedRepoUrlBase;
    private List<RepoConfig> repositories = new ArrayList<>();
    private List<SystemPropertyDescriptor> systemProperties = new ArrayList<>();
    private List<PackageCleanupPolicy> packageCleanupPolicies = new ArrayList<>();
    /** The Load Healer mode set, and when it reverts to the default (an ISO instant). */
    private String loadHealerMode;
    private String loadHealerRevertAt;
    private InboundRequestGuardTriggersConfig inboundRequestGuardTriggers = new InboundRequestGuardTriggersConfig();
    private RemoteRepoOfflineTriggersConfig remoteRepoOfflineTriggers = new RemoteRepoOfflineTriggersConfig();
    /** Rate limiter configs by limiter name. */
    private Map<String, IRateLimiterConfig> rateLimiters = new TreeMap<>();

    /**
     * Blank counts as unset: with federatedRepoUrlBase " " the urlBase is returned, and when both
     * are blank that urlBase value is returned as it is, possibly null.
     */
    @Override
    @JsonIgnore
    public String getFederatedRepoUrlBaseOrDefault() {
        return StringUtils.isNotBlank(federatedRepoUrlBase) ? federatedRepoUrlBase : urlBase;
    }

    public void removeSystemProperty(String key) {
        // Removes every entry with the key, so duplicates added earlier all go.
        systemProperties.removeIf(property -> property.getKey().equals(key));
    }

    public void addSystemProperty(SystemPropertyDescriptor property) {
        // Appends without checking the key, so the same key can be held twice unless
        // removeSystemProperty runs first.
        systemProperties.add(property);
    }

    private List<ArtifactRetentionPolicyModel> archivePolicies = new ArrayList<>();
}
