package org.talleto.throttling.lh.mode;

import java.time.Instant;

/**
 * @param changed  false when the mode was already active
 * @param revertAt when the mode in effect reverts to the default
 */
public record ModeUpdateResult(boolean changed, Instant revertAt) {
}
