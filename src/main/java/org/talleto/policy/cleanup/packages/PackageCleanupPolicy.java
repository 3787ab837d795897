package org.talleto.policy.cleanup.packages;

import lombok.Builder;
import lombok.Getter;
import lombok.extern.jackson.Jacksonized;

import org.talleto.policy.PolicyItemType;
import org.talleto.policy.PolicyType;

/**
 * A stored package cleanup policy; {@code projectKey} is the project it was created in, if any.
 */
@Getter
@Builder(toBuilder = true)
@Jacksonized
public class PackageCleanupPolicy {

    private final String key;
    private final PolicyType type;
    private final PolicyItemType itemType;
    private final PackageCleanupPolicyConfig config;
    private final boolean enabled;
    private final String description;
    private final String cronExp;
    private final String projectKey;
}
