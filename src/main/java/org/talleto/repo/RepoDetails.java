/*
 * Repository key, package type and project key of one repository, as an immutable record.
 */
package org.talleto.repo;

public record RepoDetails(String repoKey, String packageType, String projectKey) {
}
