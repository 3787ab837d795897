/*
 * Enumerates the system repositories with their keys; getSystemRepo looks one up by that key
 * rather than the enum name, with an exact match, e.g. auto-trashcan gives TRASHCAN, and throws
 * IllegalArgumentException for any other name.
 */
package org.talleto.repo.system;

import java.util.Arrays;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * The built-in system repositories; their files are created when first needed.
 */
public final class SystemRepos {

    private SystemRepos() {
    }

    @Getter
    @RequiredArgsConstructor
    public enum SystemRepoConfig {
        FULL_SYNC_INFO("jfrog-full-sync-info"),
        TRASHCAN("auto-trashcan");

        private final String repoKey;

        public static SystemRepoConfig getSystemRepo(String name) {
            return Arrays.stream(values()).filter(repo -> repo.repoKey.equals(name)).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("No system repository " + name));
        }
    }
}
