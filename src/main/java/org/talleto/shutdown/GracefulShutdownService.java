package org.talleto.shutdown;

import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.talleto.common.ConstantValues;

/**
 * Counts running downloads and uploads, so that a stop can wait for them.
 */
@Slf4j
@Service
public class GracefulShutdownService {

    public enum Result {
        COMPLETED, TIMEOUT, ERROR
    }

    private int running;

    /**
     * A transfer starts; each call is paired with one {@link #transferEnded()}.
     */
    public synchronized void transferStarted() {
        running++;
    }

    public synchronized void transferEnded() {
        running--;
        notifyAll();
    }

    /**
     * Waits until no transfer runs, at most {@code gracefulShutdownTimeoutSecs}.
     */
    public synchronized Result waitProcessesCompletion() {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(ConstantValues.gracefulShutdownTimeoutSecs.getLong());
        try {
            while (running > 0) {
                long left = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
                if (left <= 0) {
                    log.warn("{} downloads or uploads still run", running);
                    return Result.TIMEOUT;
                }
                wait(left);
            }
            return Result.COMPLETED;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return Result.ERROR;
        }
    }
}
