package org.talleto.api.context;

/**
 * Static holder of the running {@link ArtifactoryContext}. Set by {@link SpringArtifactoryContext} before any bean
 * is created.
 */
public final class ContextHelper {

    private static volatile ArtifactoryContext context;

    private ContextHelper() {
    }

    public static ArtifactoryContext get() {
        return context;
    }

    public static void set(ArtifactoryContext artifactoryContext) {
        context = artifactoryContext;
    }
}
