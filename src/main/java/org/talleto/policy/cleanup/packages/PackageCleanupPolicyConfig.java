/*
 * Immutable cleanup settings holding the skipTrashcan flag, durationInMinutes and the package
 * search criteria, with a Lombok builder.
 */
package org.talleto.policy.cleanup.packages;

import lombok.Builder;

import org.talleto.policy.PackagePolicySearchCriteria;

@Builder
public record PackageCleanupPolicyConfig(boolean skipTrashcan, Integer durationInMinutes,
                                         PackagePolicySearchCriteria searchCriteria) {
}
