package org.talleto.common.federation;

import org.springframework.stereotype.Component;

/**
 * Flags of the current federation request, per thread.
 */
@Component
public class FederatedRequestCustomContext {

    private static final ThreadLocal<Boolean> SKIP_DISABLED_CHECK = new ThreadLocal<>();

    public void setSkipDisabledCheck(boolean skip) {
        SKIP_DISABLED_CHECK.set(skip);
    }

    /**
     * @return whether a disabled member may be changed (removed) in this request
     */
    public boolean isSkipDisabledCheck() {
        return Boolean.TRUE.equals(SKIP_DISABLED_CHECK.get());
    }

    public void clear() {
        SKIP_DISABLED_CHECK.remove();
    }
}
