/*
 * A ThreadPoolExecutor whose settings all come from one ThreadPoolConfig; its threads are daemons
 * named by the config's format, and rejected tasks go to the config's handler.
 */
package org.talleto.concurrent;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * A thread pool built by {@link ArtifactoryExecutorFactory}.
 */
public class ArtifactoryExecutor extends ThreadPoolExecutor {

    ArtifactoryExecutor(ThreadPoolConfig config) {
        super(config.getCorePoolSize(), config.getMaxThreads(), config.getKeepAliveTimeout(),
                config.getKeepAliveTimeoutTimeUnit(), config.getQueue(),
                new ThreadFactoryBuilder().setNameFormat(config.getThreadNameFormat()).setDaemon(true).build(),
                config.getRejectedExecutionHandler());
    }
}
