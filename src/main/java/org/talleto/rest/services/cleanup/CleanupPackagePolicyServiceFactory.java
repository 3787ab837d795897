/*
 * Spring overrides each @Lookup method to fetch the named service bean from the container on every
 * call. All five services are prototype-scoped, so each call returns a new instance instead of a
 * shared one.
 */
package org.talleto.rest.services.cleanup;

import org.springframework.beans.factory.annotation.Lookup;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Factory for cleanup package policy services
 */
@Component
@Scope("prototype")
public interface CleanupPackagePolicyServiceFactory {

    @Lookup
    GetAllCleanupPackagePolicyService getAllCleanupPackagePolicyService();

    @Lookup
    GetCleanupPackagePolicyService getCleanupPackagePolicyService();

    @Lookup
    CreateCleanupPackagePolicyService createCleanupPackagePolicyService();

    @Lookup
    UpdateCleanupPackagePolicyService updateCleanupPackagePolicyService();

    @Lookup
    DeleteCleanupPackagePolicyService deleteCleanupPackagePolicyService();
}
