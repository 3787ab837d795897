package org.talleto.mpu;

/**
 * The state of an upload's completion: its task, the SHA-1 of the deployed file and the error, if any.
 */
public record MultipartStatusResult(MpuTask task, String token, String message) {
}
