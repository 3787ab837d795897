/*
 * Keeps archive policies in the mutable central config descriptor and saves each edit with
 * saveEditedDescriptorAndReload. Policy edits, and the check-and-register step of a trigger or
 * stop, are serialized on this object's monitor. A trigger records an execution and then runs on a
 * virtual thread. That run walks the preview list, streams each file to the cold-storage instance,
 * deletes it locally and counts items and bytes. Restore does the reverse from the cold instance's
 * item list and records its runs in a second list. Both execution lists live only in memory.
 */
package org.talleto.retention;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.util.PatternMatchUtils;
import org.talleto.addon.retention.ArchiveRepositorySummary;
import org.talleto.addon.retention.ArtifactRetentionAddon;
import org.talleto.addon.retention.ArtifactRetentionCandidate;
import org.talleto.addon.retention.ArtifactRetentionCandidateCriteria;
import org.talleto.addon.retention.ArtifactRetentionExecution;
import org.talleto.addon.retention.ArtifactRetentionExecution.Status;
import org.talleto.addon.retention.ArtifactRetentionPolicyBaseModel;
import org.talleto.addon.retention.ArtifactRetentionPolicyModel;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.rest.retention.ArtifactRetentionRestoreRequest;
import org.talleto.aql.AqlException;
import org.talleto.aql.result.AqlRestResult;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.rest.exception.BadRequestException;
import org.talleto.rest.exception.ConflictException;
import org.talleto.rest.exception.NotFoundException;
import org.talleto.retention.cold.ColdStorageInstance;
import org.talleto.retention.cold.ColdStorageInstance.Item;
import org.talleto.storage.fs.service.FileService;

/**
 * Archive policies kept in the central config; their runs move the candidates of local repositories to the
 * cold-storage instance, and restores bring them back. Executions are kept in memory.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class ArtifactRetentionAddonImpl implements ArtifactRetentionAddon {

    /**
     * Maps request policy bodies onto the stored model type and serializes the AQL clause tree.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * 86,400,000 ms. Because this is a long, days * DAY_MILLIS is computed in long arithmetic, and
     * large day counts do not overflow int.
     */
    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;

    private final CentralConfigService centralConfigService;
    private final FileService fileService;
    private final ColdStorageInstance coldInstance;
    /**
     * Starts one new virtual thread per archive or restore run, with no cap on how many runs go at
     * once.
     */
    private final ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor();
    /**
     * Archive and restore runs share this counter, so ids are unique across both lists. The first
     * id handed out is 1.
     */
    private final AtomicLong executionIds = new AtomicLong();
    /**
     * Copy-on-write lets running() and the query methods stream a snapshot while triggers and
     * restores append.
     */
    private final List<ArtifactRetentionExecution> archiveExecutions = new CopyOnWriteArrayList<>();
    private final List<ArtifactRetentionExecution> restoreExecutions = new CopyOnWriteArrayList<>();

    @Override
    public List<ArtifactRetentionPolicyModel> getPolicies() {
        return centralConfigService.getMutableDescriptor().getArchivePolicies();
    }

    @Override
    public ArtifactRetentionPolicyModel getPolicy(String policyKey) {
        return findPolicy(policyKey).orElseThrow(() -> new NotFoundException("Retention policy " + policyKey + " not found"));
    }

    private Optional<ArtifactRetentionPolicyModel> findPolicy(String policyKey) {
        // Keys match exactly and case-sensitively; the first match wins.
        return getPolicies().stream().filter(policy -> policy.getKey().equals(policyKey)).findFirst();
    }

    @Override
    public synchronized ArtifactRetentionPolicyBaseModel addPolicy(String policyKey, ArtifactRetentionPolicyBaseModel policy) {
        // Blank covers a null, empty or whitespace-only key.
        if (StringUtils.isBlank(policyKey)) {
            throw new BadRequestException("A retention policy needs a key");
        }
        MutableCentralConfigDescriptor descriptor = centralConfigService.getMutableDescriptor();
        // A duplicate key is refused with ConflictException before anything is saved.
        if (descriptor.getArchivePolicies().stream().anyMatch(existing -> existing.getKey().equals(policyKey))) {
            throw new ConflictException("Retention policy " + policyKey + " already exists");
        }
        // Jackson's convertValue copies the body's properties onto a new stored-model instance.
        descriptor.getArchivePolicies().add(MAPPER.convertValue(policy, ArtifactRetentionPolicyModel.class));
        centralConfigService.saveEditedDescriptorAndReload(descriptor);
        // Reads the policy back from the reloaded config, so the answer reflects what was stored.
        return getPolicy(policyKey);
    }

    @Override
    public synchronized ArtifactRetentionPolicyBaseModel updatePolicy(String policyKey, ArtifactRetentionPolicyBaseModel policy) {
        // Called only for its NotFoundException, so an unknown key fails before the descriptor is
        // touched.
        getPolicy(policyKey);
        MutableCentralConfigDescriptor descriptor = centralConfigService.getMutableDescriptor();
        // replaceAll swaps in the new model at the old one's position, keeping list order.
        descriptor.getArchivePolicies().replaceAll(existing -> existing.getKey().equals(policyKey)
                ? MAPPER.convertValue(policy, ArtifactRetentionPolicyModel.class) : existing);
        centralConfigService.saveEditedDescriptorAndReload(descriptor);
        return getPolicy(policyKey);
    }

    @Override
    public synchronized void deletePolicy(String policyKey) {
        MutableCentralConfigDescriptor descriptor = centralConfigService.getMutableDescriptor();
        // removeIf reports whether any policy matched. With no match, nothing is saved.
        if (!descriptor.getArchivePolicies().removeIf(policy -> policy.getKey().equals(policyKey))) {
            throw new NotFoundException("Retention policy " + policyKey + " not found");
        }
        centralConfigService.saveEditedDescriptorAndReload(descriptor);
    }

    @Override
    public List<ArtifactRetentionCandidate> preview(ArtifactRetentionPolicyBaseModel policy) {
        // Each repo key becomes the root of a recursive walk. Files from all repos go into one
        // list, in walk order.
        ArtifactRetentionCandidateCriteria criteria = policy.getSearchCriteria();
        List<ArtifactRetentionCandidate> candidates = new ArrayList<>();
        // One timestamp is taken for the whole walk, so every file is compared against the same
        // cut-off.
        criteria.getRepos().forEach(repo -> collect(RepoPathFactory.create(repo), criteria, System.currentTimeMillis(), candidates));
        Integer keep = criteria.getKeepLastNVersions();
        // Without keepLastNVersions, every file that passed the filters is a candidate.
        if (keep == null) {
            return candidates;
        }
        // Groups candidates by repo plus folder path, sorts each group newest first by created
        // time and skips the newest keep entries. Example: with keep 2 and a folder whose files
        // were created at 1, 5 and 9, only the file created at 1 remains. LinkedHashMap keeps the
        // groups in first-seen order.
        return candidates.stream()
                .collect(Collectors.groupingBy(c -> c.repo() + "/" + c.path(), LinkedHashMap::new, Collectors.toList()))
                .values().stream()
                .flatMap(versions -> versions.stream()
                        .sorted(Comparator.comparingLong(ArtifactRetentionCandidate::created).reversed()).skip(keep))
                .toList();
    }

    private void collect(RepoPath folder, ArtifactRetentionCandidateCriteria criteria, long now,
            List<ArtifactRetentionCandidate> candidates) {
        // Directories are walked recursively; only non-directory entries are tested as candidates.
        for (RepoPath child : fileService.getChildren(folder)) {
            File file = fileService.getFile(child);
            if (file.isDirectory()) {
                collect(child, criteria, now, candidates);
                continue;
            }
            BasicFileAttributes attributes;
            try {
                attributes = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
            } catch (IOException e) {
                // A file whose attributes cannot be read aborts the whole walk rather than being
                // skipped.
                throw new UncheckedIOException(e);
            }
            // The package path is the parent folder's path, so include and exclude patterns are
            // matched against folders, not file names.
            String path = child.getParent().getPath();
            // created comes from the file's last-modified time, and downloaded comes from its
            // last-access time.
            long created = attributes.lastModifiedTime().toMillis();
            long downloaded = attributes.lastAccessTime().toMillis();
            // All five tests must pass. An empty include list admits every path. The property test
            // comes last, so the && short-circuit reads properties only for files that passed the
            // other four.
            if ((criteria.getIncludedPackages().isEmpty() || matchesAny(criteria.getIncludedPackages(), path))
                    && !matchesAny(criteria.getExcludedPackages(), path)
                    && olderThan(created, criteria.getCreatedBeforeInDays(), now)
                    && olderThan(downloaded, criteria.getLastDownloadedBeforeInDays(), now)
                    && hasProperties(child, criteria.getIncludedProperties())) {
                candidates.add(new ArtifactRetentionCandidate(child.getRepoKey(), path, child.getName(), attributes.size(),
                        created, downloaded));
            }
        }
    }

    /**
     * Reads the properties of the item only when there are properties to match.
     */
    private boolean hasProperties(RepoPath item, Map<String, String> included) {
        if (included.isEmpty()) {
            return true;
        }
        Map<String, String> properties = fileService.getProperties(item);
        // Each included key must be present, and its value must match the pattern with Spring's
        // simple * wildcards. Example: pattern rel-* matches rel-1, while a missing key fails the
        // file.
        return included.entrySet().stream().allMatch(property -> properties.containsKey(property.getKey())
                && PatternMatchUtils.simpleMatch(property.getValue(), properties.get(property.getKey())));
    }

    private static boolean matchesAny(List<String> patterns, String path) {
        // An empty pattern list matches nothing, so an empty exclude list excludes no path.
        return patterns.stream().anyMatch(pattern -> PatternMatchUtils.simpleMatch(pattern, path));
    }

    private static boolean olderThan(long time, Integer days, long now) {
        // A null day count turns the test off. Otherwise the time must lie strictly before now
        // minus the days; for example, 30 days puts the cut-off 2,592,000,000 ms before now.
        return days == null || time < now - days * DAY_MILLIS;
    }

    /**
     * The AQL of the criteria, all but keepLastNVersions, which AQL cannot say.
     */
    @Override
    public String convertToAql(ArtifactRetentionCandidateCriteria criteria) {
        long now = System.currentTimeMillis();
        List<Object> and = new ArrayList<>();
        // The repo clause always comes first, as an $or of $match on each repo key. An empty repos
        // list still adds an empty $or.
        and.add(Map.of("$or", criteria.getRepos().stream().map(repo -> Map.of("repo", Map.of("$match", repo))).toList()));
        if (!criteria.getIncludedPackages().isEmpty()) {
            and.add(Map.of("$or", criteria.getIncludedPackages().stream()
                    .map(pattern -> Map.of("path", Map.of("$match", pattern))).toList()));
        }
        // Each excluded pattern becomes its own $nmatch clause, so a path must miss every one of
        // them.
        criteria.getExcludedPackages().forEach(pattern -> and.add(Map.of("path", Map.of("$nmatch", pattern))));
        if (criteria.getCreatedBeforeInDays() != null) {
            // Cut-offs are written as ISO-8601 UTC strings from Instant.toString. The created and
            // downloaded bounds both use the same now.
            and.add(Map.of("created", Map.of("$lt", Instant.ofEpochMilli(now - criteria.getCreatedBeforeInDays() * DAY_MILLIS).toString())));
        }
        if (criteria.getLastDownloadedBeforeInDays() != null) {
            and.add(Map.of("downloaded", Map.of("$lt", Instant.ofEpochMilli(now - criteria.getLastDownloadedBeforeInDays() * DAY_MILLIS).toString())));
        }
        // Each property key becomes an @key field matched with $match against its pattern.
        criteria.getIncludedProperties().forEach((key, value) -> and.add(Map.of("@" + key, Map.of("$match", value))));
        try {
            // Example: criteria with repos [libs] and nothing else give
            // items.find({"$and":[{"$or":[{"repo":{"$match":"libs"}}]}]}).
            return "items.find(" + MAPPER.writeValueAsString(Map.of("$and", and)) + ")";
        } catch (JsonProcessingException e) {
            // Serializing plain maps and lists is not expected to fail, so a failure is rethrown
            // as an unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void triggerPolicy(String policyKey, BasicStatusHolder status) {
        // The policy lookup runs outside the lock; only the running check and the registration
        // below are serialized.
        ArtifactRetentionPolicyModel policy = findPolicy(policyKey).orElse(null);
        if (policy == null) {
            status.error("Retention policy " + policyKey + " not found", HttpStatus.SC_NOT_FOUND);
            return;
        }
        ArtifactRetentionExecution execution;
        synchronized (this) {
            // This check and the add below run under the same monitor as
            // markPolicyExecutionAsStopped and the policy edits, so two triggers of one key cannot
            // both register.
            if (running(policyKey) != null) {
                status.error("Retention policy " + policyKey + " is already running", HttpStatus.SC_CONFLICT);
                return;
            }
            execution = new ArtifactRetentionExecution(executionIds.incrementAndGet(), policyKey);
            archiveExecutions.add(execution);
        }
        // Returns at once, before the run starts. The run keeps the policy object found above, so
        // later edits or deletion do not change it.
        executor.submit(() -> archive(policy, execution));
    }

    private void archive(ArtifactRetentionPolicyModel policy, ArtifactRetentionExecution execution) {
        try {
            // preview is computed once up front, so files that qualify after this point are not
            // part of this run.
            for (ArtifactRetentionCandidate candidate : preview(policy)) {
                // Stop is checked only between files, so the file already in progress is still
                // archived and deleted.
                if (execution.getStatus() == Status.STOPPED) {
                    break;
                }
                RepoPath repoPath = candidate.toRepoPath();
                // Properties are read before archiving, so the cold copy carries them and restore
                // can set them again.
                Item item = new Item(candidate.repo(), candidate.path(), candidate.name(), candidate.size(),
                        candidate.created(), candidate.downloaded(), fileService.getProperties(repoPath));
                try (InputStream content = Files.newInputStream(fileService.getFile(repoPath).toPath())) {
                    coldInstance.archive(item, content);
                }
                // The local file is deleted only after the cold instance accepted its content. If
                // archiving throws, the file stays and the run ends FAILED.
                fileService.delete(repoPath, true);
                execution.setItems(execution.getItems() + 1);
                execution.setSize(execution.getSize() + candidate.size());
            }
            // finish keeps a STOPPED status in place, so a stopped run stays STOPPED and still
            // gets its end time.
            finish(execution, Status.COMPLETED, null);
        } catch (Exception e) {
            log.error("Archive run of retention policy {} failed", policy.getKey(), e);
            finish(execution, Status.FAILED, e.getMessage());
        }
    }

    private static void finish(ArtifactRetentionExecution execution, Status status, String message) {
        // Only a RUNNING execution changes status. The message and end time are set in every case.
        if (execution.getStatus() == Status.RUNNING) {
            execution.setStatus(status);
        }
        execution.setMessage(message);
        execution.setEndTime(System.currentTimeMillis());
    }

    private ArtifactRetentionExecution running(String policyKey) {
        // Returns the first execution of this key that is still RUNNING, or null if there is none.
        return archiveExecutions.stream().filter(e -> e.getPolicyKey().equals(policyKey) && e.getStatus() == Status.RUNNING)
                .findFirst().orElse(null);
    }

    @Override
    public synchronized void markPolicyExecutionAsStopped(String policyKey, BasicStatusHolder status) {
        ArtifactRetentionExecution execution = running(policyKey);
        // The unknown-key error is checked before the no-execution error, giving 404 before 409.
        if (findPolicy(policyKey).isEmpty()) {
            status.error("Retention policy " + policyKey + " not found", HttpStatus.SC_NOT_FOUND);
        } else if (execution == null) {
            status.error("Retention policy " + policyKey + " has no running execution", HttpStatus.SC_CONFLICT);
        } else {
            // The worker sees STOPPED before its next file and leaves its loop. From then on,
            // running() no longer finds this execution.
            execution.setStatus(Status.STOPPED);
        }
    }

    @Override
    public List<ArtifactRetentionExecution> getArchiveExecutions(String from, String to, String searchStr) {
        // A null searchStr becomes the empty string, which every key contains, so only the time
        // filter applies. Key matching ignores case.
        return between(archiveExecutions, from, to)
                .filter(e -> StringUtils.containsIgnoreCase(e.getPolicyKey(), StringUtils.defaultString(searchStr))).toList();
    }

    @Override
    public List<ArtifactRetentionExecution> getRestoreExecutions(String from, String to) {
        return between(restoreExecutions, from, to).toList();
    }

    private static Stream<ArtifactRetentionExecution> between(List<ArtifactRetentionExecution> executions, String from, String to) {
        try {
            // Both bounds are inclusive epoch milliseconds, and a missing bound is open. Parsing
            // happens before the lazy stream is returned, so this catch covers every parse error.
            long min = StringUtils.isEmpty(from) ? Long.MIN_VALUE : Long.parseLong(from);
            long max = StringUtils.isEmpty(to) ? Long.MAX_VALUE : Long.parseLong(to);
            return executions.stream().filter(e -> e.getStartTime() >= min && e.getStartTime() <= max);
        } catch (NumberFormatException e) {
            throw new BadRequestException("from and to are epoch milliseconds: " + e.getMessage());
        }
    }

    @Override
    public void restore(ArtifactRetentionRestoreRequest request, BasicStatusHolder status) throws IOException {
        // Items are keyed by full path. Collectors.toMap throws IllegalStateException if two
        // archived items share one.
        Map<String, Item> archived = coldInstance.getItems().stream().collect(Collectors.toMap(Item::fullPath, Function.identity()));
        List<String> missing = request.getPaths().stream().filter(path -> !archived.containsKey(path)).toList();
        // Missing paths are reported on the status holder, but the found items are still restored.
        if (!missing.isEmpty()) {
            status.error("Not in the archive: " + missing, HttpStatus.SC_NOT_FOUND);
        }
        List<Item> items = request.getPaths().stream().map(archived::get).filter(Objects::nonNull).toList();
        // Restore runs carry no policy key, which is why they are kept apart from archive runs.
        ArtifactRetentionExecution execution = new ArtifactRetentionExecution(executionIds.incrementAndGet(), null);
        restoreExecutions.add(execution);
        executor.submit(() -> {
            try {
                for (Item item : items) {
                    // Rebuilds the original file path from the archived folder path and name.
                    RepoPath repoPath = RepoPathFactory.create(item.getRepo(), item.getPath() + "/" + item.getName());
                    try (InputStream content = coldInstance.open(item)) {
                        fileService.write(repoPath, content);
                    }
                    item.getProperties().forEach((key, value) -> fileService.setProperty(repoPath, key, value));
                    // Resetting the last-modified time to the archived created time restores the
                    // timestamp that preview reads as created.
                    fileService.getFile(repoPath).setLastModified(item.getCreated());
                    // The cold copy is removed only after the file and its properties were written
                    // back.
                    coldInstance.remove(item);
                    execution.setItems(execution.getItems() + 1);
                    execution.setSize(execution.getSize() + item.getSize());
                }
                // With any missing path, the run ends FAILED even if every found item was
                // restored, and it carries the status holder's message.
                finish(execution, missing.isEmpty() ? Status.COMPLETED : Status.FAILED, status.getStatusMsg());
            } catch (Exception e) {
                log.error("Restore failed", e);
                finish(execution, Status.FAILED, e.getMessage());
            }
        });
    }

    @Override
    public AqlRestResult searchOnColdInstance(String aql, BasicStatusHolder status) throws AqlException {
        try {
            // An IllegalArgumentException from the cold instance is treated as a query parse
            // error. An IOException is reported as 500 on the status holder, and null is returned.
            return new AqlRestResult(coldInstance.search(aql));
        } catch (IllegalArgumentException e) {
            throw new AqlException("Failed to parse query", e);
        } catch (IOException e) {
            status.error("The cold storage instance failed: " + e.getMessage(), HttpStatus.SC_INTERNAL_SERVER_ERROR);
            return null;
        }
    }

    @Override
    public List<ArchiveRepositorySummary> getArchiveStorageSummary() {
        // TreeMap orders the summaries by repository key. Example: two libs items sized 10 and 20
        // give libs, 2, 30.
        return archivedItems().collect(Collectors.groupingBy(Item::getRepo, TreeMap::new, Collectors.toList()))
                .entrySet().stream().map(repo -> new ArchiveRepositorySummary(repo.getKey(), repo.getValue().size(),
                        repo.getValue().stream().mapToLong(Item::getSize).sum())).toList();
    }

    @Override
    public String getArchiveStorageLink() {
        return coldInstance.getUrl();
    }

    /**
     * The cold instance's archive repositories, one per archived repository under this server's namespace (its id).
     */
    @Override
    public List<String> getNamespacedArchiveRepositories() {
        String namespace = ContextHelper.get().getServerId();
        // Example: server id s1 with archived items in libs and docs gives [s1-docs, s1-libs].
        return archivedItems().map(item -> namespace + "-" + item.getRepo()).distinct().sorted().toList();
    }

    private Stream<Item> archivedItems() {
        try {
            // getItems declares a checked IOException, which is rethrown unchecked so stream
            // callers need no catch.
            return coldInstance.getItems().stream();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
