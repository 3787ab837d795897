package org.talleto.lock.service;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.HaAddon;
import org.talleto.api.context.ArtifactoryContext;
import org.talleto.lock.ClusterNativeDbLocksMechanismStatus;
import org.talleto.lock.ClusterNativeDbLocksMechanismStatus.NodeStatus;
import org.talleto.lock.NativeDbLocksMechanismStatus;
import org.talleto.storage.db.DbService;
import org.talleto.storage.db.servers.model.ArtifactoryServer;
import org.talleto.storage.db.servers.service.ArtifactoryServersCommonService;

/**
 * Which lock mechanism this node, and each HA peer (asked at {@code /api/system/locks/type/local}), runs.
 */
@Service
@RequiredArgsConstructor
public class NativeDbLocksActivationService {

    private final DbService db;

    public NativeDbLocksMechanismStatus resolveLocalStatus() {
        return db.isEnabled() ? NativeDbLocksMechanismStatus.NATIVE : NativeDbLocksMechanismStatus.NONE;
    }

    public ClusterNativeDbLocksMechanismStatus resolveClusterStatus(ArtifactoryContext context) {
        List<NodeStatus> nodes = new ArrayList<>(List.of(new NodeStatus(context.getServerId(), resolveLocalStatus())));
        List<String> unreachable = new ArrayList<>();
        HaAddon haAddon = context.beanForType(AddonsManager.class).addonByType(HaAddon.class);
        if (haAddon != null && haAddon.isHaEnabled()) {
            List<ArtifactoryServer> peers = context.beanForType(ArtifactoryServersCommonService.class).getOtherRunningHaMembers();
            List<NodeStatus> answers = haAddon.propagateGetRequest(peers, "/api/system/locks/type/local",
                    "getLocalNativeLocksMechanismStatus", NodeStatus.class);
            for (int i = 0; i < peers.size(); i++) {
                if (answers.get(i) == null) {
                    unreachable.add(peers.get(i).getServerId());
                } else {
                    nodes.add(answers.get(i));
                }
            }
        }
        return new ClusterNativeDbLocksMechanismStatus(nodes, unreachable);
    }
}
