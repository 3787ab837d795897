/*
 * Lists each pairable use case with its path, display name, trusted service and allowed actions.
 * The constructor turns the actions into scope strings once. ServiceTrustService finds a use case
 * by its path and gives the access tokens it mints these scopes.
 */
package org.talleto.servicetrust;

import java.util.Arrays;
import java.util.List;

import lombok.Getter;

/**
 * The kinds of trust this server grants: one per internal permission scope resource its endpoints accept
 * ({@code internal:<path>:<action>}); multipart-upload tokens are minted by uploads, not by pairing. The trust
 * names the trusted service, the user of the access tokens exchanged for this use case.
 */
@Getter
public enum ServiceTrustUseCase {
    /**
     * Actions keep their given order in scopes: MANAGER yields "internal:mc:r" then
     * "internal:mc:x", while CONFIG_INFO lists x before r.
     */
    MANAGER("mc", "Manager", "manager", "r", "x"),
    VALIDATE_MIRROR("federated-repo/validate-mirror", "Federated mirror validation", "federation", "x"),
    REPOSITORY_LIST("federated-repo/repository-list", "Federated repository list", "federation", "x"),
    CONFIG_INFO("federated-repo/config-info", "Federated config info", "federation", "x", "r"),
    FULL_SYNC("federated-repo/full-sync", "Federated full sync", "federation", "x"),
    CONFIG_SYNC("federated-repo/config-sync", "Federated config sync", "federation", "x"),
    CONFIG_CONFLICTS("federated-repo/config-conflicts", "Federated config conflicts", "federation", "x"),
    METADATA_INFO("federated-repo/metadata-info", "Federated metadata", "federation", "x"),
    JPD_STATUS("federated-repo/jpd-status", "Federation status", "federation", "x"),
    MIGRATION_STATUS("federated-repo/migration-status", "Federation migration status", "federation", "x"),
    QUEUE_STATUS("federated-repo/internal-queue-status", "Federation queue status", "federation", "x"),
    /**
     * The only use case granting "w" alone, which gives
     * "internal:federated-repo/full-sync-system-repo:w".
     */
    FULL_SYNC_SYSTEM_REPO("federated-repo/full-sync-system-repo", "Federated full sync files", "federation", "w"),
    RTFS("federated-repo/rtfs", "Federation service", "federation", "x", "r"),
    BINARY_TASK_REQUEST("federated-repo/binary-task-request", "Federated binary tasks", "federation", "x"),
    TENANT_MOVE_STATUS("federated-repo/tenant-move-status", "Federation tenant move status", "federation", "x"),
    REPLACE_URL("federated-repo/replace-url", "Federated URL replacement", "federation", "x"),
    GRID_TOPOLOGY_CHANGE("grid-topology/change", "Grid topology", "grid", "x");

    private final String path;
    private final String name;
    private final String trust;
    private final List<String> scopes;

    ServiceTrustUseCase(String path, String name, String trust, String... actions) {
        this.path = path;
        this.name = name;
        this.trust = trust;
        // Each scope is built from the path and one action; for example, "grid-topology/change"
        // with "x" gives "internal:grid-topology/change:x". toList returns an unmodifiable list.
        this.scopes = Arrays.stream(actions).map(action -> "internal:" + path + ":" + action).toList();
    }
}
