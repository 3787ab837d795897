package org.talleto.addon.retention;

import lombok.Data;

/**
 * An archive policy as it is written: its key, description and candidate criteria.
 */
@Data
public class ArtifactRetentionPolicyBaseModel {
    private String key;
    private String description;
    private ArtifactRetentionCandidateCriteria searchCriteria = new ArtifactRetentionCandidateCriteria();
}
