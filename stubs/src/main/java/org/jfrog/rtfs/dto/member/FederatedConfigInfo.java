package org.jfrog.rtfs.dto.member;

import java.util.List;

import org.talleto.model.RepoConfig;
import org.talleto.repo.RepoPriority;

/** Stand-in for the federation service (RTFS) client library's DTO (see README). */
public record FederatedConfigInfo(String repoKey, String packageType, String projectKey, RepoPriority priority,
        List<RepoConfig.Member> members) {
}
