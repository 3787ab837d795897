package org.talleto.model;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.talleto.descriptor.repo.RepoType;

/**
 * One repository of the central config: key, type ({@code local}, {@code remote}, {@code federated}, ...), package
 * type, project and, for a federated repository, its members.
 */
@Data
@NoArgsConstructor
public class RepoConfig {
    public static final String LOCAL = "local";
    public static final String REMOTE = "remote";
    public static final String FEDERATED = "federated";

    private String key;
    private String type = LOCAL;
    @JsonProperty("packageType")
    private RepoType repoType = RepoType.Generic;
    private String projectKey;
    /** The remote URL of a remote repository. */
    private String url;
    private List<Member> members = new ArrayList<>();

    public RepoConfig(String key, String type, RepoType repoType) {
        this.key = key;
        this.type = type;
        this.repoType = repoType;
    }

    /**
     * A member of a federated repository: the member repository's URL, its key and whether it is enabled.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Member {
        private String url;
        private String repoKey;
        private boolean enabled = true;
    }
}
