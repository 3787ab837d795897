/*
 * A base URL paired with a list of repository details.
 */
package org.talleto.repo;

import java.util.List;

public record UrlReposDetails(String baseUrl, List<RepoDetails> repos) {
}
