package org.talleto.unifiedevent.constants;

/**
 * What an event filter matches: repository keys or paths.
 */
public enum FilterCriteriaType {
    REPO_KEY, PATH
}
