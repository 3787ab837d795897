/*
 * Answers build lookups and searches by reading the stored files on every call, with nothing
 * cached. Build-infos are the .json files found by walking a build-info repository. Release
 * bundles are manifests found at name/version folders under their repositories. getBuildNames and
 * getBuildNumbers both start from getBuilds, and getBuildNumbers also links each build to the
 * bundles that share one of its artifacts. Each call costs a full walk of the relevant folders.
 */
package org.talleto.build.service;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Stream;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jfrog.build.model.BuildNameAndRepo;
import com.jfrog.build.model.BuildNumberBundleRecord;
import com.jfrog.build.model.BuildNumberRecord;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.talleto.addon.release.bundle.ReleaseBundleManifest;
import org.talleto.api.search.SearchService;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.storage.fs.service.FileService;
import org.talleto.util.bundles.BundleConfigurationUtil;

/**
 * Reads the build-infos and release bundle manifests from the stored files on each call.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class BuildServiceImpl implements InternalBuildService, SearchService {

    private static final String BUILD_INFO = "-build-info";

    private final FileService fileService;
    private final ObjectMapper objectMapper;

    @Override
    public String getBuildInfoRepoKeyByProject(String projectKey, boolean unused) {
        // A blank or "default" project maps to "artifactory-build-info", and "proj" maps to
        // "proj-build-info". The boolean is ignored.
        return (StringUtils.isBlank(projectKey) || projectKey.equals("default") ? "artifactory" : projectKey) + BUILD_INFO;
    }

    @Override
    public Map<RepoPath, BuildInfo> getBuilds(String repoKey) {
        // The LinkedHashMap keeps walk order, so callers that take the first match get a stable
        // choice.
        Map<RepoPath, BuildInfo> builds = new LinkedHashMap<>();
        collect(RepoPathFactory.create(repoKey), builds);
        return builds;
    }

    /**
     * Recurses into subfolders and ignores non-.json files. An unreadable file is logged and
     * skipped, so one bad file does not fail the whole listing.
     */
    private void collect(RepoPath folder, Map<RepoPath, BuildInfo> builds) {
        for (RepoPath child : fileService.getChildren(folder)) {
            File file = fileService.getFile(child);
            if (file.isDirectory()) {
                collect(child, builds);
            } else if (file.getName().endsWith(".json")) {
                try {
                    builds.put(child, objectMapper.readValue(file, BuildInfo.class));
                } catch (IOException e) {
                    log.warn("Skipping unreadable build-info {}: {}", child, e.getMessage());
                }
            }
        }
    }

    @Override
    public List<BuildNameAndRepo> getBuildNames(List<String> repoKeys, String buildName, Long offset, Long limit) {
        // A blank name matches all. "app*" is chopped to the prefix "app". Anything else must
        // match exactly.
        Predicate<String> match = StringUtils.isBlank(buildName) ? name -> true
                : buildName.endsWith("*") ? name -> name.startsWith(StringUtils.chop(buildName)) : buildName::equals;
        // With no keys given, every stored repository folder ending in "-build-info" is searched.
        // distinct folds many runs of one name into a single entry. offset and limit apply after
        // sorting, so paging is stable.
        return (repoKeys.isEmpty() ? storedRepoKeys(key -> key.endsWith(BUILD_INFO)) : repoKeys).stream()
                .flatMap(repo -> getBuilds(repo).values().stream().map(BuildInfo::name).filter(match)
                        .map(name -> new BuildNameAndRepo(name, repo)))
                .distinct()
                .sorted(Comparator.comparing(BuildNameAndRepo::getName).thenComparing(BuildNameAndRepo::getRepo))
                .skip(offset).limit(limit).toList();
    }

    @Override
    public List<BuildNumberRecord> getBuildNumbers(String repoKey, String buildName, Long startedBefore,
            boolean excludeInReleaseBundles, long startedAfter, long limit, long bundlesLimit) {
        // Loaded once per call, not once per build.
        Map<BuildNumberBundleRecord, List<String>> bundles = releaseBundles();
        // Both time bounds are strict: a build started exactly at startedAfter or startedBefore is
        // left out. limit applies after the release-bundle exclusion, so it counts only builds
        // that are kept.
        return getBuilds(repoKey).values().stream()
                .filter(build -> build.name().equals(buildName) && build.startedMillis() > startedAfter
                        && build.startedMillis() < startedBefore)
                .sorted(Comparator.comparingLong(BuildInfo::startedMillis))
                .map(build -> new BuildNumberRecord(build.number(), build.startedMillis(), build.createdBy(),
                        bundles.entrySet().stream().filter(bundle -> !Collections.disjoint(bundle.getValue(), build.artifacts()))
                                .map(Map.Entry::getKey).limit(bundlesLimit).toList()))
                .filter(build -> !excludeInReleaseBundles || build.getBundles().isEmpty())
                .limit(limit).toList();
    }

    /**
     * @return the stored release bundles ({@code <repo>/<name>/<version>/release-bundle.json}) and their artifacts
     */
    private Map<BuildNumberBundleRecord, List<String>> releaseBundles() {
        // Layout is repo/name/version. A version folder with no manifest file is skipped without a
        // log, and a manifest with null artifacts gets an empty list.
        Map<BuildNumberBundleRecord, List<String>> bundles = new LinkedHashMap<>();
        for (String repo : storedRepoKeys(key -> key.equals(ReleaseBundleManifest.V1_REPO) || BundleConfigurationUtil.isReleaseBundlesV2RepoKey(key))) {
            for (RepoPath name : fileService.getChildren(RepoPathFactory.create(repo))) {
                for (RepoPath version : fileService.getChildren(name)) {
                    File file = fileService.getFile(ReleaseBundleManifest.manifestPath(repo, name.getName(), version.getName()));
                    try {
                        if (file.isFile()) {
                            List<String> artifacts = objectMapper.readValue(file, ReleaseBundleManifest.class).artifacts();
                            bundles.put(new BuildNumberBundleRecord(repo, name.getName(), version.getName()),
                                    Objects.requireNonNullElse(artifacts, List.of()));
                        }
                    } catch (IOException e) {
                        log.warn("Skipping unreadable release bundle {}: {}", version, e.getMessage());
                    }
                }
            }
        }
        return bundles;
    }

    /**
     * @return the keys of the repositories that hold files (the folders of the file store)
     */
    private List<String> storedRepoKeys(Predicate<String> filter) {
        // Finds the file-store root as the parent of a repository folder named "-build-info",
        // which need not exist. list() returns null when the root is not a readable directory, and
        // that gives an empty list.
        String[] keys = fileService.getFile(RepoPathFactory.create(BUILD_INFO)).getParentFile().list();
        return keys == null ? List.of() : Stream.of(keys).filter(filter).sorted().toList();
    }
}
