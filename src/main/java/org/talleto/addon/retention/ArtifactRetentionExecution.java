package org.talleto.addon.retention;

import lombok.Data;

/**
 * One archive run of a policy, or one restore (no policy key): times in epoch millis, items and bytes moved.
 */
@Data
public class ArtifactRetentionExecution {

    public enum Status { RUNNING, COMPLETED, STOPPED, FAILED }

    private final long id;
    private final String policyKey;
    private final long startTime = System.currentTimeMillis();
    private volatile Status status = Status.RUNNING;
    private Long endTime;
    private int items;
    private long size;
    private String message;
}
