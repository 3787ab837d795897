package org.talleto.mpu;

import lombok.Data;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * The completion of a multipart upload: joining the parts and deploying the file.
 */
@Data
public class MpuTask {

    private volatile Status status = Status.UPLOADING;
    /** Percent done. */
    private volatile int progress;
    private volatile String sha1;
    private volatile String error;

    @Getter
    @RequiredArgsConstructor
    public enum Status {
        UPLOADING("Uploading"), PROCESSING("Processing"), COMPLETED("Completed"), FAILED("Failed");

        private final String displayName;
    }
}
