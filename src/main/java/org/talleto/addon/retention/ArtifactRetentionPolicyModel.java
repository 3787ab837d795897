package org.talleto.addon.retention;

/**
 * An archive policy as it is stored in the central config.
 */
public class ArtifactRetentionPolicyModel extends ArtifactRetentionPolicyBaseModel {
}
