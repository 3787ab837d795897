package org.talleto.descriptor.config;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.talleto.addon.retention.ArtifactRetentionPolicyModel;
import org.talleto.descriptor.property.SystemPropertyDescriptor;
import org.talleto.model.RepoConfig;

/**
 * The editable central configuration, as kept in {@code etc/config.json}.
 */
@Data
public class MutableCentralConfigDescriptor implements CentralConfigDescriptor {

    private String urlBase;
    private String federatedRepoUrlBase;
    private List<RepoConfig> repositories = new ArrayList<>();
    private List<SystemPropertyDescriptor> systemProperties = new ArrayList<>();

    @Override
    @JsonIgnore
    public String getFederatedRepoUrlBaseOrDefault() {
        return StringUtils.isNotBlank(federatedRepoUrlBase) ? federatedRepoUrlBase : urlBase;
    }

    public void removeSystemProperty(String key) {
        systemProperties.removeIf(property -> property.getKey().equals(key));
    }

    public void addSystemProperty(SystemPropertyDescriptor property) {
        systemProperties.add(property);
    }

    private List<ArtifactRetentionPolicyModel> archivePolicies = new ArrayList<>();
}
