/*
 * Rewrites Jersey's resource model so that child resources with one of two fixed path templates
 * are also exposed under a shadow/ prefix, but only while the shadowing flag is on; sub-resource
 * models pass through unchanged.
 */
package org.talleto.rest.servlet;

import jakarta.ws.rs.core.Configuration;

import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.talleto.common.ConstantValues;
import org.glassfish.jersey.server.model.ModelProcessor;
import org.glassfish.jersey.server.model.Resource;
import org.glassfish.jersey.server.model.ResourceModel;

@Slf4j
public class ShadowModelProcessor implements ModelProcessor {

    /**
     * Matched against the exact template text, so a child with any other spelling is not shadowed.
     */
    Set<String> pathsToShadow = Set.of(
            "{packageType}/{context}",
            "{packageType}/{version: v[0-9]+}/{repoKey}"
    );

    public ResourceModel processResourceModel(ResourceModel resourceModel, Configuration configuration) {
        ResourceModel.Builder newResourceModelBuilder = new ResourceModel.Builder(false);
        try {
            // With the flag off, the incoming model is returned as is and the new builder is
            // discarded.
            if (!ConstantValues.shadowingEnabled.getBoolean()) {
                log.debug("processResourceModel: packageHandlerShadowingEnabled is false, skipping");
                return resourceModel;
            }

            resourceModel.getResources().forEach(resource ->
                            newResourceModelBuilder.addResource(addShadowing(resource, false)));

        } catch (Exception e) {
            log.error("Failed to process resource model", e);
        }
        return newResourceModelBuilder.build();
    }

    public ResourceModel processSubResource(ResourceModel subResourceModel, Configuration configuration) {
        return subResourceModel;
    }

    /**
     * The builder starts from the given resource and gets a copy of each matching child, built
     * recursively so nested matches are shadowed too. Only those copies get the prefix:
     * "{packageType}/{context}" becomes "shadow/{packageType}/{context}", while top-level
     * resources keep their path.
     */
    private Resource addShadowing(Resource resource, boolean isChildResource) {
        Resource.Builder resourceBuilder = Resource.builder(resource);

        resource.getChildResources().stream()
                .filter(childResource -> pathsToShadow.contains(childResource.getPath()))
                .forEach(childResource -> resourceBuilder.addChildResource(addShadowing(childResource, true)));

        if (!isChildResource) {
            return resourceBuilder.build();
        }

        Resource updatedResource = resourceBuilder.path("shadow/" + resource.getPath()).build();
        log.debug("Added shadowing to resource with path {} and pathPattern {}", resource.getPath(), resource.getPathPattern());
        return updatedResource;
    }

}
