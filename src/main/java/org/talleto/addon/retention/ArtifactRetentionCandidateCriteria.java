package org.talleto.addon.retention;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * Which artifacts of local repositories are archive candidates. A package is the folder an artifact lies in, its
 * versions are the artifacts of that folder; patterns take {@code *} wildcards. Unset (null) ages don't filter.
 */
@Data
public class ArtifactRetentionCandidateCriteria {
    private List<String> repos = new ArrayList<>();
    private List<String> includedPackages = new ArrayList<>();
    private List<String> excludedPackages = new ArrayList<>();
    private Integer createdBeforeInDays;
    private Integer lastDownloadedBeforeInDays;
    /** property name to value pattern; every one must match */
    private Map<String, String> includedProperties = new HashMap<>();
    /** the newest N artifacts of each package stay */
    private Integer keepLastNVersions;
}
