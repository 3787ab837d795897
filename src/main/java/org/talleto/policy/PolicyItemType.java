package org.talleto.policy;

/**
 * The kind of item a policy acts on.
 */
public enum PolicyItemType {
    PACKAGE;

    public String getCode() {
        return name().toLowerCase();
    }
}
