package org.talleto.federation;

public interface FederatedReplaceURLService {

    /**
     * Rebinds every member URL and member queue under the old base URL onto the new one; with {@code propagate} the
     * changed repositories' members get a config sync. An {@link IllegalStateException} when no member uses the old
     * base URL.
     */
    void replaceUrlAndQueues(String oldBaseUrl, String newBaseUrl, boolean propagate);
}
