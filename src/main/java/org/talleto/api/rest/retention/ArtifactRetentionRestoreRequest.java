package org.talleto.api.rest.retention;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * The archived artifacts to restore, by their original {@code repoKey/path/name}.
 */
@Data
public class ArtifactRetentionRestoreRequest {
    private List<String> paths = new ArrayList<>();
}
