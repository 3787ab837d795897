package org.talleto.concurrent;

import org.talleto.api.context.ArtifactoryContext;

public final class ArtifactoryExecutorFactory {

    private ArtifactoryExecutorFactory() {
    }

    /**
     * The pool's threads are daemons. {@link org.talleto.api.context.ContextHelper} is global, so its workers see the
     * context without {@code context}; {@code propagate} is accepted as the callers pass it.
     */
    public static ArtifactoryExecutor newClassicThreadPool(ThreadPoolConfig config, ArtifactoryContext context,
            boolean propagate) {
        return new ArtifactoryExecutor(config);
    }
}
