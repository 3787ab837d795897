/*
 * Answers identity and permission questions from the authentication that AuthenticationHelper
 * holds for the current thread. Username, admin and scope checks read that authentication
 * directly. The project-admin check falls back from global admin to the project that owns the
 * path's repository. callAsSystem swaps in the built-in system identity for one task and restores
 * the caller's identity afterwards.
 */
package org.talleto.security;

import java.util.concurrent.Callable;

import lombok.RequiredArgsConstructor;

import org.jfrog.access.common.PermissionScope;
import org.springframework.stereotype.Service;
import org.talleto.api.repo.RepositoryService;
import org.talleto.api.security.AuthorizationService;
import org.talleto.api.security.SecurityService;
import org.talleto.model.RepoConfig;
import org.talleto.projects.ProjectsService;
import org.talleto.repo.RepoPath;
import org.talleto.security.access.AccessTokenAuthentication;

@Service
@RequiredArgsConstructor
public class SecurityServiceImpl implements SecurityService, AuthorizationService {

    /**
     * Reported as the username when no authentication is set.
     */
    private static final String ANONYMOUS = "anonymous";

    private final ProjectsService projectsService;
    private final RepositoryService repositoryService;

    @Override
    public String currentUsername() {
        UserAuthentication authentication = AuthenticationHelper.getAuthentication();
        return authentication == null ? ANONYMOUS : authentication.getUsername();
    }

    @Override
    public boolean isAdmin() {
        UserAuthentication authentication = AuthenticationHelper.getAuthentication();
        return authentication != null && authentication.getRoles().contains("admin");
    }

    @Override
    public boolean isProjectAdmin(RepoPath repoPath) {
        // Global admins pass without a repository or project lookup.
        if (isAdmin()) {
            return true;
        }
        RepoConfig repo = repositoryService.getRepoConfigByKey(repoPath.getRepoKey());
        // Yields false, without asking the projects service, when the repository key has no config
        // or the repository belongs to no project.
        return repo != null && repo.getProjectKey() != null && projectsService.isProjectAdmin(repo.getProjectKey());
    }

    @Override
    public <T> T callAsSystem(Callable<T> task) throws Exception {
        UserAuthentication caller = AuthenticationHelper.getAuthentication();
        // The caller is read before the swap, even when it is null. SYSTEM has the admin role, so
        // isAdmin is true inside the task.
        AuthenticationHelper.setAuthentication(UserAuthentication.SYSTEM);
        try {
            return task.call();
        } finally {
            // Restoring in finally means an exception from the task cannot leave this thread
            // running as the system user.
            AuthenticationHelper.setAuthentication(caller);
        }
    }

    @Override
    public boolean isGrantedByAccessToken(PermissionScope scope) {
        // Only access-token sign-ins carry scopes, so Basic sign-ins and missing authentication
        // yield false. The scope matches only when the token's list holds exactly the text that
        // the scope's toString produces.
        return AuthenticationHelper.getAuthentication() instanceof AccessTokenAuthentication auth
                && auth.getScopes().contains(scope.toString());
    }
}
