/*
 * Keeps the package cleanup policies as a list inside the mutable central config descriptor. Each
 * write fetches the descriptor, finds the policy by key with a linear search, edits the list, then
 * saves and reloads the descriptor. Writes are synchronized on this bean, so two of them can't
 * each edit a separately fetched copy and lose the other's change; reads are not synchronized. A
 * duplicate key on add is a ConflictException, and an unknown key in any other method is a
 * NotFoundException.
 */
package org.talleto.addon.cleanup;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;
import org.talleto.api.config.CentralConfigService;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.policy.cleanup.packages.PackageCleanupPolicy;
import org.talleto.rest.exception.ConflictException;
import org.talleto.rest.exception.NotFoundException;

/**
 * Keeps the package cleanup policies in the central config.
 */
@Component
@RequiredArgsConstructor
public class CleanupPolicyAddonImpl implements CleanupPolicyAddon {

    private final CentralConfigService centralConfigService;

    @Override
    public synchronized PackageCleanupPolicy addPackagePolicy(PackageCleanupPolicy policy, String projectKey) {
        MutableCentralConfigDescriptor descriptor = centralConfigService.getMutableDescriptor();
        if (indexOf(descriptor, policy.getKey()) >= 0) {
            throw new ConflictException("Package Cleanup Policy " + policy.getKey() + " already exists");
        }
        // The policy is stored with the projectKey given here, whatever project the incoming
        // policy carried.
        PackageCleanupPolicy created = policy.toBuilder().projectKey(projectKey).build();
        descriptor.getPackageCleanupPolicies().add(created);
        centralConfigService.saveEditedDescriptorAndReload(descriptor);
        return created;
    }

    @Override
    public synchronized void deletePackagePolicy(String policyKey) {
        MutableCentralConfigDescriptor descriptor = centralConfigService.getMutableDescriptor();
        // indexOfExisting returns a primitive int, so this calls List.remove by index; an unknown
        // key throws before anything is removed or saved.
        descriptor.getPackageCleanupPolicies().remove(indexOfExisting(descriptor, policyKey));
        centralConfigService.saveEditedDescriptorAndReload(descriptor);
    }

    @Override
    public List<PackageCleanupPolicy> getPackagePolicies(String projectKey) {
        // A null projectKey returns every policy; otherwise only exact matches are returned, so
        // policies stored with a null project key appear only in the null case. The result is an
        // unmodifiable list.
        return centralConfigService.getMutableDescriptor().getPackageCleanupPolicies().stream()
                .filter(policy -> projectKey == null || projectKey.equals(policy.getProjectKey()))
                .toList();
    }

    @Override
    public PackageCleanupPolicy getPackagePolicy(String policyKey) {
        MutableCentralConfigDescriptor descriptor = centralConfigService.getMutableDescriptor();
        return descriptor.getPackageCleanupPolicies().get(indexOfExisting(descriptor, policyKey));
    }

    @Override
    public synchronized PackageCleanupPolicy updatePackagePolicy(PackageCleanupPolicy policy) {
        MutableCentralConfigDescriptor descriptor = centralConfigService.getMutableDescriptor();
        List<PackageCleanupPolicy> policies = descriptor.getPackageCleanupPolicies();
        int index = indexOfExisting(descriptor, policy.getKey());
        // an update keeps the project the policy was created in
        PackageCleanupPolicy updated = policy.toBuilder().projectKey(policies.get(index).getProjectKey()).build();
        policies.set(index, updated);
        centralConfigService.saveEditedDescriptorAndReload(descriptor);
        return updated;
    }

    private int indexOfExisting(MutableCentralConfigDescriptor descriptor, String policyKey) {
        int index = indexOf(descriptor, policyKey);
        if (index < 0) {
            throw new NotFoundException("Package Cleanup Policy " + policyKey + " not found");
        }
        return index;
    }

    /**
     * Returns the position of the first policy whose key equals policyKey, or -1; a null policyKey
     * matches nothing.
     */
    private int indexOf(MutableCentralConfigDescriptor descriptor, String policyKey) {
        List<PackageCleanupPolicy> policies = descriptor.getPackageCleanupPolicies();
        for (int i = 0; i < policies.size(); i++) {
            if (policies.get(i).getKey().equals(policyKey)) {
                return i;
            }
        }
        return -1;
    }
}
