package org.talleto.api.security;

import java.util.concurrent.Callable;

import org.talleto.repo.RepoPath;

/**
 * Security of the current request thread.
 */
public interface SecurityService {

    String currentUsername();

    boolean isAdmin();

    /**
     * @return whether the current user administers the project of the path's repository (an admin always does)
     */
    boolean isProjectAdmin(RepoPath repoPath);

    /**
     * Runs the task as the system user and restores the caller's authentication afterwards.
     */
    <T> T callAsSystem(Callable<T> task) throws Exception;
}
