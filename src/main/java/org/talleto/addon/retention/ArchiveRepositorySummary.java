package org.talleto.addon.retention;

/**
 * The archived items of one repository: how many and their bytes.
 */
public record ArchiveRepositorySummary(String repoKey, long itemsCount, long size) {
}
