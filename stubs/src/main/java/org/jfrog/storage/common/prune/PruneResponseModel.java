package org.jfrog.storage.common.prune;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Stand-in for the storage library's prune response (see README): the message of a pruning task's answer.
 */
@Getter
@AllArgsConstructor
public class PruneResponseModel {
    private String message;
}
