package org.talleto.concurrent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.TimeUnit;

import lombok.Builder;
import lombok.Getter;

/**
 * The settings of a thread pool; {@code threadNameFormat} takes the thread's number as {@code %s}.
 */
@Getter
@Builder
public class ThreadPoolConfig {
    private final int corePoolSize;
    private final int maxThreads;
    private final long keepAliveTimeout;
    private final TimeUnit keepAliveTimeoutTimeUnit;
    private final BlockingQueue<Runnable> queue;
    private final String threadNameFormat;
    private final RejectedExecutionHandler rejectedExecutionHandler;
}
