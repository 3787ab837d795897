/*
 * Moves federation members from one base URL to another in two stores: member URLs in the central
 * config, then member queues in FederationState. The config is saved before the queues move. When
 * no member matches, neither store is changed.
 */
package org.talleto.federation;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.talleto.api.config.CentralConfigService;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.federation.exceptions.FederatedRemoteMembersUpdateException;
import org.talleto.federation.rtfs.FederationState;
import org.talleto.federation.rtfs.FederationState.MemberQueue;
import org.talleto.model.RepoConfig;

/**
 * Members live in {@code etc/config.json}, their queues in {@link FederationState}.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class FederatedReplaceURLServiceImpl implements FederatedReplaceURLService {

    private final CentralConfigService configService;
    private final FederatedRepoService federatedRepoService;
    private final FederationState state;

    @Override
    public void replaceUrlAndQueues(String oldBaseUrl, String newBaseUrl, boolean propagate) {
        if (StringUtils.isAnyBlank(oldBaseUrl, newBaseUrl)) {
            throw new IllegalStateException("Both base URLs are required");
        }
        // Trailing slashes are dropped so "X/" and "X" match alike; the rest of each URL is kept,
        // e.g. with old base "X" and new base "Y", member "X/a/b" becomes "Y/a/b".
        String from = StringUtils.removeEnd(oldBaseUrl, "/");
        String to = StringUtils.removeEnd(newBaseUrl, "/");
        MutableCentralConfigDescriptor descriptor = configService.getMutableDescriptor();
        // Ordered set, so each changed repository is synced once and in config order even when
        // several of its members matched.
        Set<String> changed = new LinkedHashSet<>();
        descriptor.getRepositories().stream().filter(repo -> RepoConfig.FEDERATED.equals(repo.getType()))
                .forEach(repo -> repo.getMembers().stream().filter(member -> uses(member.getUrl(), from)).forEach(member -> {
                    member.setUrl(to + member.getUrl().substring(from.length()));
                    changed.add(repo.getKey());
                }));
        // Thrown before the save, so a base URL that no member uses leaves config and queues
        // unchanged.
        if (changed.isEmpty()) {
            throw new IllegalStateException("No federation member uses " + oldBaseUrl);
        }
        configService.saveEditedDescriptorAndReload(descriptor);
        List<MemberQueue> queues = state.getQueues().values().stream().filter(queue -> uses(queue.getRemoteUrl(), from)).toList();
        // Removing through values() drops the old entries from the backing map; state.queue then
        // supplies a queue for the new URL, which takes over the old queue's state, cursor and
        // version.
        state.getQueues().values().removeAll(queues);
        queues.forEach(queue -> {
            MemberQueue moved = state.queue(queue.getRepoKey(), to + queue.getRemoteUrl().substring(from.length()), queue.getRemoteRepoKey());
            moved.setState(queue.getState());
            moved.setCursor(queue.getCursor());
            moved.setVersion(queue.getVersion());
        });
        if (propagate) {
            changed.forEach(repoKey -> {
                try {
                    federatedRepoService.configSync(repoKey);
                } catch (FederatedRemoteMembersUpdateException e) {
                    log.warn(e.getMessage());
                }
            });
        }
    }

    private static boolean uses(String url, String baseUrl) {
        // Requires "/" right after the base, so base "X" matches "X" and "X/a" but not "Xy/a".
        return url.equals(baseUrl) || url.startsWith(baseUrl + "/");
    }
}
