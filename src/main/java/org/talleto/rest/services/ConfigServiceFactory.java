/*
 * A Spring lookup-method factory: the container implements each @Lookup method to return the bean
 * of its declared type, so callers obtain the storage summary services through this interface.
 */
package org.talleto.rest.services;

import org.springframework.beans.factory.annotation.Lookup;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.talleto.rest.services.storage.CalculateReposStorageSummaryService;
import org.talleto.rest.services.storage.GetStorageSummaryService;

/**
 * Factory for storage summary services
 */
@Component
@Scope("prototype")
public interface ConfigServiceFactory {

    @Lookup
    GetStorageSummaryService getStorageSummaryService();

    @Lookup
    CalculateReposStorageSummaryService calculateStorageSummaryService();
}
