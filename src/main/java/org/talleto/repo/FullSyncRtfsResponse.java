package org.talleto.repo;

import java.util.List;

/**
 * @param resultPaths for a dry run, the compare-result files in the full-sync system repository
 */
public record FullSyncRtfsResponse(String message, List<String> resultPaths) {
}
