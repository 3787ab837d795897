package org.talleto.entitlement;

/**
 * Licence entitlements asked of {@link org.talleto.addon.AddonsManager#isEntitled}.
 */
public enum EntitlementType {
    FEDERATED_REPOSITORY,
    PDN
}
