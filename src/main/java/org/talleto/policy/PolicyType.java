package org.talleto.policy;

/**
 * What a policy does to the items it matches.
 */
public enum PolicyType {
    CLEANUP
}
