package org.talleto.addon.retention;

import java.io.IOException;
import java.util.List;

import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.rest.retention.ArtifactRetentionRestoreRequest;
import org.talleto.aql.AqlException;
import org.talleto.aql.result.AqlRestResult;

/**
 * Archiving to the cold-storage instance: policies, their runs, restore, search and the archive's storage.
 * Background operations report errors in the status holder (message and HTTP code).
 */
public interface ArtifactRetentionAddon {

    List<ArtifactRetentionPolicyModel> getPolicies();

    ArtifactRetentionPolicyModel getPolicy(String policyKey);

    ArtifactRetentionPolicyBaseModel addPolicy(String policyKey, ArtifactRetentionPolicyBaseModel policy);

    ArtifactRetentionPolicyBaseModel updatePolicy(String policyKey, ArtifactRetentionPolicyBaseModel policy);

    void deletePolicy(String policyKey);

    List<ArtifactRetentionCandidate> preview(ArtifactRetentionPolicyBaseModel policy);

    String convertToAql(ArtifactRetentionCandidateCriteria criteria);

    void triggerPolicy(String policyKey, BasicStatusHolder status);

    void markPolicyExecutionAsStopped(String policyKey, BasicStatusHolder status);

    /**
     * @param from epoch millis, or empty
     * @param to   epoch millis, or empty
     */
    List<ArtifactRetentionExecution> getArchiveExecutions(String from, String to, String searchStr);

    List<ArtifactRetentionExecution> getRestoreExecutions(String from, String to);

    void restore(ArtifactRetentionRestoreRequest request, BasicStatusHolder status) throws IOException;

    AqlRestResult searchOnColdInstance(String aql, BasicStatusHolder status) throws AqlException;

    List<ArchiveRepositorySummary> getArchiveStorageSummary();

    String getArchiveStorageLink();

    List<String> getNamespacedArchiveRepositories();
}
