package org.talleto.storage.db.servers.service;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.talleto.common.ConstantValues;
import org.talleto.storage.db.servers.model.ArtifactoryServer;

/**
 * The HA members: the {@code id=baseUrl} entries of setting {@code haPeers}.
 */
@Service
public class ArtifactoryServersCommonService {

    /**
     * @return the listed members but this node; whether one runs shows when it is asked
     */
    public List<ArtifactoryServer> getOtherRunningHaMembers() {
        return ConstantValues.haPeers.getList().stream()
                .map(peer -> new ArtifactoryServer(StringUtils.substringBefore(peer, "=").trim(),
                        StringUtils.substringAfter(peer, "=").trim()))
                .filter(server -> !server.getServerId().equals(ConstantValues.nodeId.getString()))
                .toList();
    }
}
