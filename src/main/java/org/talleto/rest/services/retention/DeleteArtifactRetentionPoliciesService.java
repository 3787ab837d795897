/*
 * Deletes every retention policy whose key appears in the comma-separated policyKeys query
 * parameter, making one addon call per key, and reports how many keys were processed.
 */
package org.talleto.rest.services.retention;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.retention.ArtifactRetentionAddon;
import org.talleto.rest.common.service.ArtifactoryRestRequest;
import org.talleto.rest.common.service.RestResponse;
import org.talleto.rest.common.service.RestService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class DeleteArtifactRetentionPoliciesService implements RestService<String> {
    @Autowired
    private AddonsManager addonsManager;

    @Override
    public void execute(ArtifactoryRestRequest<String> request, RestResponse response) {
        // split keeps empty keys between commas but drops trailing ones: "a,,b," gives [a, "", b],
        // three keys.
        List<String> policyKeys = Arrays.asList(request.getQueryParamByKey("policyKeys").split(","));
        ArtifactRetentionAddon archivingAddon = addonsManager.addonByType(ArtifactRetentionAddon.class);
        // Deletes run in list order; an exception from one stops the rest and leaves earlier
        // deletions in place.
        policyKeys.forEach(archivingAddon::deletePolicy);
        // The count is the number of keys split out, not the number the addon actually removed.
        response.info("Successfully delete " + CollectionUtils.size(policyKeys) + " retention policies.");
    }
}
