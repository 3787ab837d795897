/*
 * Hands out the artifact retention and archive services through Spring lookup methods, one per
 * service type and eighteen in all. The container implements each @Lookup method to return the
 * bean of its declared return type, so callers reach every retention, restore, execution, search
 * and storage service through this one interface.
 */
package org.talleto.rest.services.retention;

import org.springframework.beans.factory.annotation.Lookup;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Factory for artifact retention (archive) services
 */
@Component
@Scope("prototype")
public interface ArtifactRetentionArchiveServiceFactory {

    /**
     * Each call asks the container again, so a prototype-scoped service comes back as a new
     * instance every time.
     */
    @Lookup
    GetAllArtifactRetentionPolicyService getAllRetentionPolicyService();

    @Lookup
    GetArtifactRetentionPolicyService getRetentionPolicyService();

    @Lookup
    CreateArtifactRetentionPolicyService createRetentionPolicyService();

    @Lookup
    DeleteArtifactRetentionPolicyService deleteRetentionPolicyService();

    @Lookup
    DeleteArtifactRetentionPoliciesService deleteRetentionPoliciesService();

    @Lookup
    UpdateArtifactRetentionPolicyService updateRetentionPolicyService();

    @Lookup
    PreviewArtifactRetentionPolicyService previewRetentionPolicyService();

    @Lookup
    ConvertArtifactRetentionCriteriaToAqlService convertPolicySearchCriteriaToAqlService();

    @Lookup
    ArtifactRetentionTriggerPolicyService getArtifactRetentionTriggerPolicyService();

    @Lookup
    ArtifactRetentionPreviewByPolicyKeyService getArtifactRetentionPreviewByPolicyKeyService();

    @Lookup
    ArtifactRetentionStopPolicyService getArtifactRetentionStopPolicyService();

    @Lookup
    ArtifactRetentionRestoreService retentionRestoreService();

    @Lookup
    GetArtifactRetentionRestoreExecutionsService getRetentionRestorePoliciesExecutionsService();

    @Lookup
    GetArtifactRetentionArchiveExecutionsService getRetentionArchivePoliciesExecutionsService();

    @Lookup
    ArtifactRetentionSearchService getArtifactRetentionSearchService();

    @Lookup
    GetArtifactRetentionArchiveStorageSummaryService getArtifactRetentionArchiveStorageSummaryService();

    @Lookup
    ArtifactRetentionStorageLinkService getArtifactRetentionStorageLinkService();

    @Lookup
    GetArtifactRetentionArchiveRepositoriesService getArtifactRetentionArchiveRepositoriesService();
}
