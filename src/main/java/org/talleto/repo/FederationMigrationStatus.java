package org.talleto.repo;

/**
 * Status of this instance's migration onto the federation service (RTFS).
 */
public enum FederationMigrationStatus {
    IN_PROGRESS, COMPLETED, FAILED
}
