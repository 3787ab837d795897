package org.talleto.addon.cleanup;

import java.util.List;

import org.talleto.policy.cleanup.packages.PackageCleanupPolicy;

/**
 * Stores the package cleanup policies, keyed by policy key.
 */
public interface CleanupPolicyAddon {

    PackageCleanupPolicy addPackagePolicy(PackageCleanupPolicy policy, String projectKey);

    void deletePackagePolicy(String policyKey);

    /**
     * @param projectKey the project whose policies to return, null for all
     */
    List<PackageCleanupPolicy> getPackagePolicies(String projectKey);

    PackageCleanupPolicy getPackagePolicy(String policyKey);

    PackageCleanupPolicy updatePackagePolicy(PackageCleanupPolicy policy);
}
