package org.talleto.unifiedevent.constants;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * The events the server's stored files give, for consumers and workers.
 */
@Getter
@RequiredArgsConstructor
public enum SupportedUnifiedEvents {
    ARTIFACT_DEPLOYED("An artifact was deployed"),
    ARTIFACT_DOWNLOADED("An artifact was downloaded"),
    ARTIFACT_DELETED("An artifact was deleted"),
    PROPERTY_ADDED("A property was set on an item"),
    PROPERTY_DELETED("A property was removed from an item");

    private final String description;
}
