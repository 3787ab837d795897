package org.talleto.throttling.lh.mode;

/**
 * The operating modes of the Load Healer; {@link #DEFAULT} applies when no mode was set or its revert time passed.
 */
public enum LoadHealerMode {
    ACTIVE, MONITOR, DISABLED;

    public static final LoadHealerMode DEFAULT = ACTIVE;
}
