/*
 * Holds scope strings used with @AllowedPermissionScope. Each value follows the pattern
 * prefix:resource/action:letter, and most fall under internal:federated-repo.
 * FederatedStatusResource uses INTERNAL_SCOPE_JPD_STATUS for its root status endpoint. The values
 * are plain strings, so a change to one has to match whatever checks the scope elsewhere.
 */
package org.talleto.rest.resource.federation;

/**
 * Scope constants to be used in rest API classes, using @AllowedPermissionScope annotation
 */
public class PermissionScopes {
    public final static String INTERNAL_SCOPE_VALIDATE_MIRROR = "internal:federated-repo/validate-mirror:x";
    public final static String INTERNAL_SCOPE_REPOSITORY_LIST = "internal:federated-repo/repository-list:x";
    public final static String INTERNAL_SCOPE_FED_REPOCONFIG_INFO = "internal:federated-repo/config-info:x";
    /**
     * This differs from INTERNAL_SCOPE_FED_REPOCONFIG_INFO only in the trailing letter, r instead
     * of x.
     */
    public final static String INTERNAL_SCOPE_FED_REPOCONFIG_INFO_READ = "internal:federated-repo/config-info:r";
    public final static String INTERNAL_SCOPE_FULL_SYNC = "internal:federated-repo/full-sync:x";
    /**
     * Despite its INTERNAL_ prefix, this value has no internal: prefix and uses a wildcard in
     * place of a resource name.
     */
    public final static String INTERNAL_SCOPE_ARTIFACT_READ = "artifact:*:r";
    public final static String INTERNAL_SCOPE_CONFIG_SYNC = "internal:federated-repo/config-sync:x";
    public final static String INTERNAL_SCOPE_CONFIG_CONFLICTS = "internal:federated-repo/config-conflicts:x";
    public final static String INTERNAL_SCOPE_METADATA = "internal:federated-repo/metadata-info:x";
    public final static String INTERNAL_SCOPE_JPD_STATUS = "internal:federated-repo/jpd-status:x";
    public final static String INTERNAL_SCOPE_MIGRATION_STATUS = "internal:federated-repo/migration-status:x";
    /**
     * This constant and INTERNAL_SEND_BINARY_TASK_REQUEST drop the SCOPE part of the naming
     * pattern but follow the same value format.
     */
    public final static String INTERNAL_QUEUE_STATUS = "internal:federated-repo/internal-queue-status:x";
    /**
     * This value is the only one here that ends in w.
     */
    public final static String INTERNAL_SCOPE_FULL_SYNC_SYSTEM_REPO = "internal:federated-repo/full-sync-system-repo:w";
    public final static String INTERNAL_SCOPE_RTFS = "internal:federated-repo/rtfs:x";
    /**
     * This is the r counterpart of INTERNAL_SCOPE_RTFS, which ends in x.
     */
    public final static String INTERNAL_SCOPE_RTFS_READ = "internal:federated-repo/rtfs:r";
    public final static String INTERNAL_SEND_BINARY_TASK_REQUEST = "internal:federated-repo/binary-task-request:x";
    public final static String INTERNAL_SCOPE_TENANT_MOVE_STATUS ="internal:federated-repo/tenant-move-status:x";
    public final static String INTERNAL_SCOPE_REPLACE_URL ="internal:federated-repo/replace-url:x";
    /**
     * The only internal scope here that is not under federated-repo.
     */
    public final static String INTERNAL_SCOPE_GRID_TOPOLOGY_CHANGE ="internal:grid-topology/change:x";
}
