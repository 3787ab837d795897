/*
 * Serves JAX-RS endpoints under system/locks that report held native database advisory locks and
 * the lock-mechanism status, for this node and for the cluster. The local lock endpoint reads this
 * node's lock service. The cluster lock endpoint builds the local entry first. If HA is on and not
 * in HA-Authentication mode, fanOutToPeers sends a GET to each other running HA member's local
 * endpoint and appends the replies and unreachable placeholders to the same list. The summary and
 * meta counts are then derived from that merged list. Beans are looked up through ContextHelper on
 * every call, and the class keeps no mutable fields.
 */
package org.talleto.rest.resource.system.locks;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.HaAddon;
import org.talleto.api.context.ArtifactoryContext;
import org.talleto.api.context.ContextHelper;
import org.talleto.lock.ClusterNativeDbLocksMechanismStatus;
import org.talleto.lock.NativeDbLocksMechanismStatus;
import org.talleto.lock.service.NativeDbLocksActivationService;
import org.talleto.storage.db.locks.service.LockEntry;
import org.talleto.storage.db.locks.service.NativeDbLocksService;
import org.talleto.storage.db.servers.model.ArtifactoryServer;
import org.talleto.storage.db.servers.service.ArtifactoryServersCommonService;

@Slf4j
@Component
@Path("system/locks")
public class LocksResource {

    /**
     * These status strings are written into NodeLocksResponse here and by peers, and
     * getClusterLocks counts nodes by comparing against them.
     */
    private static final String STATUS_OK = "ok";
    private static final String STATUS_UNREACHABLE = "unreachable";

    /**
     * Peers are called on this path during fan-out. It matches getLocalLocks, whose role list
     * includes "ha" for that purpose.
     */
    private static final String LOCAL_LOCKS_URI = "/api/system/locks/local";

    /**
     * Returns all native PostgreSQL advisory locks currently held by this node.
     *
     * <pre>
     * GET /api/system/locks/local
     * GET /api/system/locks/local?category={category}
     * </pre>
     */
    @GET
    @Path("local")
    @RolesAllowed({"admin", "ha"})
    @Produces(MediaType.APPLICATION_JSON)
    public Response getLocalLocks(@QueryParam("category") String categoryFilter) {

        // A null service means the bean lookup failed, so the endpoint answers 503 with plain text
        // rather than an empty lock list.
        final NativeDbLocksService locksService = resolveNativeLocksService();
        if (locksService == null) {
            return Response.status(Response.Status.SERVICE_UNAVAILABLE)
                    .entity("Native advisory locks are not active on this node")
                    .build();
        }

        final String nodeId = resolveLocalNodeId();
        // A null categoryFilter means no filtering; buildNodeResponse applies the filter.
        final Collection<LockEntry> locks = locksService.getHeldLocks();

        return Response.ok(buildNodeResponse(nodeId, locks, categoryFilter)).build();
    }

    /**
     * Returns all native PostgreSQL advisory locks held on the local node and on all running HA members.
     *
     * <pre>
     * GET /api/system/locks
     * GET /api/system/locks?category={category}
     * </pre>
     */
    @GET
    @RolesAllowed("admin")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getClusterLocks(@QueryParam("category") String categoryFilter) {

        // Without the lock service, no node is reported at all, not even this one.
        NativeDbLocksService locksService = resolveNativeLocksService();
        if (locksService == null) {
            return Response.status(Response.Status.SERVICE_UNAVAILABLE)
                    .entity("Native advisory locks are not active on this node")
                    .build();
        }

        AddonsManager addonsManager = ContextHelper.get().beanForType(AddonsManager.class);
        HaAddon haAddon = addonsManager.addonByType(HaAddon.class);

        String localNodeId = resolveLocalNodeId();
        List<NodeLocksResponse> nodeResponses = new ArrayList<>();

        // Local node is always included
        nodeResponses.add(buildNodeResponse(localNodeId, locksService.getHeldLocks(), categoryFilter));

        List<LocksResponseWarning> warnings = new ArrayList<>();
        boolean fanOutEnabled = false;
        int totalPeers = 0;
        int respondedPeers = 0;

        // Without an HA addon, or with HA disabled, only the local entry is returned and
        // fanOut.enabled stays false.
        if (haAddon != null && haAddon.isHaEnabled()) {
            fanOutEnabled = true;
            // In HA-Authentication mode fan-out is still marked enabled, but no peer is asked,
            // responded stays 0, and a warning explains the gap.
            if (haAddon.isHaAuthentication()) {
                warnings.add(new LocksResponseWarning(
                        "HA_AUTH_FAN_OUT_SKIPPED",
                        "Cluster fan-out is unavailable in HA-Authentication mode; only this node's locks are included."));
                log.warn("Locks cluster view on {}: category={} fanOut=0/? ({})",
                         localNodeId, categoryOrAll(categoryFilter), "HA_AUTH_FAN_OUT_SKIPPED");
            } else {
                // fanOutToPeers appends to nodeResponses in place, so peer entries follow the
                // local one.
                FanOutResult fanOutResult = fanOutToPeers(haAddon, nodeResponses, categoryFilter);
                totalPeers = fanOutResult.total();
                respondedPeers = fanOutResult.responded();
                List<String> unreachableIds = fanOutResult.unreachableIds();
                logFanOutResult(localNodeId, categoryFilter, totalPeers, respondedPeers, unreachableIds);
            }
        }

        // Entries with a null lock list, such as a peer reply lacking "locks", add nothing. For
        // example, local 2 locks, one peer with 3 and one unreachable peer give totalHeldLocks 5,
        // nodesOk 2 and nodesUnreachable 1.
        int totalHeldLocks = nodeResponses.stream()
                .filter(n -> n.getLocks() != null)
                .mapToInt(n -> n.getLocks().size())
                .sum();
        // Counting uses each entry's own status string, so a reply carrying any other status
        // counts in neither total.
        int nodesOk = (int) nodeResponses.stream().filter(n -> STATUS_OK.equals(n.getStatus())).count();
        int nodesUnreachable = (int) nodeResponses.stream().filter(n -> STATUS_UNREACHABLE.equals(n.getStatus())).count();

        // The fan-out meta takes its unreachable count from the merged node list, not from the
        // FanOutResult.
        LocksResponseMeta meta = new LocksResponseMeta(
                Instant.now().toString(),
                localNodeId,
                new LocksResponseMeta.FanOutMeta(fanOutEnabled, respondedPeers, nodesUnreachable));
        LocksResponseSummary summary = new LocksResponseSummary(totalHeldLocks, nodesOk, nodesUnreachable);

        return Response.ok(new ClusterLocksResponse(meta, summary, warnings, nodeResponses)).build();
    }

    /**
     * Reports the lock mechanism status of this node.
     *
     * <pre>
     * GET /api/system/locks/type/local
     * </pre>
     */
    @GET
    @Path("type/local")
    @RolesAllowed({"admin", "ha"})
    @Produces(MediaType.APPLICATION_JSON)
    public Response getLocalNativeLocksMechanismStatus() {
        NativeDbLocksActivationService statusService =
                ContextHelper.get().beanForType(NativeDbLocksActivationService.class);
        // Status resolution is left to the activation service; this endpoint only pairs the result
        // with this node's ID.
        NativeDbLocksMechanismStatus status = statusService.resolveLocalStatus();
        return Response.ok(new NativeDbLocksMechanismStatusResponse(resolveLocalNodeId(), status)).build();
    }

    /**
     * Cluster view of the lock mechanism status of each node.
     *
     * <pre>
     * GET /api/system/locks/type
     * </pre>
     */
    @GET
    @Path("type")
    @RolesAllowed("admin")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getClusterNativeLocksMechanismStatus() {

        ArtifactoryContext context = ContextHelper.get();
        NativeDbLocksActivationService statusService =
                context.beanForType(NativeDbLocksActivationService.class);
        // The service resolves the status of every node cluster-wide, including which nodes were
        // unreachable, and is given the context to do so.
        ClusterNativeDbLocksMechanismStatus clusterStatus = statusService.resolveClusterStatus(context);

        List<NativeDbLocksMechanismStatusResponse> nodeResponses = clusterStatus.nodes().stream()
                .map(node -> new NativeDbLocksMechanismStatusResponse(node.nodeId(), node.status()))
                .toList();

        // List.copyOf makes an immutable copy and throws if any ID is null.
        ClusterNativeDbLocksMechanismStatusResponse responseBody =
                new ClusterNativeDbLocksMechanismStatusResponse(nodeResponses,
                                                               List.copyOf(clusterStatus.unreachableNodeIds()));
        return Response.ok(responseBody).build();
    }

    // ── Private helpers ────────────────────────────────────────────────────────

    private FanOutResult fanOutToPeers(HaAddon haAddon,
                                         List<NodeLocksResponse> nodeResponses,
                                         String categoryFilter) {
        ArtifactoryServersCommonService serversService =
                ContextHelper.get().beanForType(ArtifactoryServersCommonService.class);
        // Only other running HA members are asked; the local node is already in nodeResponses.
        List<ArtifactoryServer> peers = serversService.getOtherRunningHaMembers();
        // The filter travels with the request, so each peer filters its own locks before replying.
        String uri = buildLocalLocksUri(categoryFilter);
        List<NodeLocksResponse> peerResponses = haAddon.propagateGetRequest(
                peers, uri, "getLocalLocks", NodeLocksResponse.class);

        // Replies are matched to peers by ID, so a peer counts as responded only if its reply's
        // nodeId equals its server ID. Duplicate IDs collapse in the set, and null replies are
        // skipped.
        Set<String> respondedNodeIds = new HashSet<>();
        for (NodeLocksResponse peer : peerResponses) {
            if (peer != null) {
                nodeResponses.add(peer);
                respondedNodeIds.add(peer.getNodeId());
            }
        }
        List<String> unreachableIds = new ArrayList<>();
        // Each peer with no matching reply gets a placeholder "unreachable" entry with an empty
        // lock list.
        for (ArtifactoryServer peer : peers) {
            if (!respondedNodeIds.contains(peer.getServerId())) {
                nodeResponses.add(new NodeLocksResponse(peer.getServerId(), STATUS_UNREACHABLE, List.of()));
                unreachableIds.add(peer.getServerId());
            }
        }
        // For example, 3 peers with 2 matching non-null replies give FanOutResult(3, 2, [third
        // peer's ID]).
        return new FanOutResult(peers.size(), respondedNodeIds.size(), unreachableIds);
    }

    /** Outcome of a cluster fan-out attempt: total peers asked, how many responded, and the IDs that did not. */
    private record FanOutResult(int total, int responded, List<String> unreachableIds) {
    }

    /**
     * A null filter yields the bare path. Otherwise the value is form-encoded, so "a b" becomes
     * "?category=a+b".
     */
    private static String buildLocalLocksUri(String categoryFilter) {
        if (categoryFilter == null) {
            return LOCAL_LOCKS_URI;
        }
        return LOCAL_LOCKS_URI + "?category=" + URLEncoder.encode(categoryFilter, StandardCharsets.UTF_8);
    }

    private void logFanOutResult(String nodeId,
                                 String categoryFilter,
                                 int total,
                                 int responded,
                                 List<String> unreachableIds) {
        String category = categoryOrAll(categoryFilter);
        String msg = "Locks cluster view on {}: category={} fanOut={}/{} responded";
        // The log level depends on the outcome: debug when every peer answered, warn when none did
        // (for example 0/3), and info when only some did.
        if (unreachableIds.isEmpty()) {
            log.debug(msg + " (all peers ok)", nodeId, category, responded, total);
        } else if (responded == 0) {
            log.warn(msg + " unreachable={}", nodeId, category, responded, total, unreachableIds);
        } else {
            log.info(msg + " unreachable={}", nodeId, category, responded, total, unreachableIds);
        }
    }

    /**
     * Used only to render a null filter in log text.
     */
    private static String categoryOrAll(String categoryFilter) {
        return categoryFilter != null ? categoryFilter : "all";
    }

    /**
     * Builds an "ok" entry, keeping only lock entries whose category equals the filter exactly
     * (case-sensitive). A filter that matches nothing still yields status "ok" with an empty list.
     */
    private static NodeLocksResponse buildNodeResponse(String nodeId,
                                                         Collection<LockEntry> entries,
                                                         String categoryFilter) {
        List<LockEntryResponse> locks = entries.stream()
                .filter(e -> categoryFilter == null || categoryFilter.equals(e.category()))
                .map(e -> new LockEntryResponse(
                        e.category(), e.key(), e.lockedSinceMs(), e.threadId(), e.threadName()))
                .toList();
        return new NodeLocksResponse(nodeId, STATUS_OK, locks);
    }

    /** Returns the {@link NativeDbLocksService} bean, or {@code null} if native advisory locks are not active. */
    private static NativeDbLocksService resolveNativeLocksService() {
        // Any RuntimeException from the lookup is treated as "native locks not active", logged at
        // debug, and turned into null, which callers map to 503.
        try {
            return ContextHelper.get().beanForType(NativeDbLocksService.class);
        } catch (RuntimeException e) {
            log.debug("NativeDbLocksService not available (non-PostgreSQL or table-based mode): {}", e.getMessage());
            return null;
        }
    }

    /** Returns the local server ID. */
    private static String resolveLocalNodeId() {
        // The server ID serves as the node ID in responses, and fanOutToPeers matches peer replies
        // against it.
        return ContextHelper.get().getServerId();
    }
}
