package org.talleto.aol;

/**
 * SaaS mode and its dashboard users.
 */
public interface AolService {

    boolean isAol();

    /**
     * @return whether the current user is a SaaS dashboard user; always false outside SaaS mode
     */
    boolean isDashboardUser();
}
