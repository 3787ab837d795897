/*
 * Lets admins set or remove one system property in the central configuration through PUT update
 * and DELETE delete. Both handlers validate first. The deployment must be AOL and the caller a
 * dashboard user, or the request fails with 403. Exactly one entry must be given, starting with
 * the aolSubscriptionType property name, or it fails with 400. The handlers then edit the mutable
 * descriptor from CentralConfigService and save and reload it. The update also passes the new
 * property descriptors and, on AOL, refreshes the subscription type on the access service.
 */
package org.talleto.rest.resource.system;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.talleto.activity.ActivityDetails;
import org.talleto.aol.AolService;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.context.ContextHelper;
import org.talleto.common.ConstantValues;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.descriptor.property.SystemPropertyDescriptor;
import org.talleto.rest.exception.BadRequestException;
import org.talleto.rest.exception.ForbiddenException;
import org.talleto.security.access.AccessService;
import org.talleto.util.AolUtils;
import org.talleto.util.KeyValueList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RolesAllowed("admin")
@ActivityDetails(group = "manage")
public class SystemPropertyResource {
    private static final Logger log = LoggerFactory.getLogger(SystemPropertyResource.class);

    private final CentralConfigService centralConfigService;
    private final AccessService accessService;

    SystemPropertyResource(CentralConfigService centralConfigService, AccessService accessService) {
        this.centralConfigService = centralConfigService;
        this.accessService = accessService;
    }

    @PUT
    @Path("update")
    @Produces(MediaType.TEXT_PLAIN)
    public Response updateSystemProperty(@QueryParam("properties") KeyValueList properties) {
        validatePropertiesRequest(properties);
        Map<String, List<String>> propertyListMap = properties.toStringMap();

        MutableCentralConfigDescriptor configDescriptor = centralConfigService.getMutableDescriptor();
        List<SystemPropertyDescriptor> systemPropertyDescriptors = new ArrayList<>();
        propertyListMap.forEach((key, value) -> {
            // Multiple values for a key are joined with commas, so values [a, b] become "a,b".
            SystemPropertyDescriptor systemProperty = new SystemPropertyDescriptor(key, String.join(",", value));
            systemPropertyDescriptors.add(systemProperty);
            // Removing before adding leaves one descriptor per key, so an existing value is
            // replaced rather than duplicated.
            configDescriptor.removeSystemProperty(key);
            configDescriptor.addSystemProperty(systemProperty);
        });

        // Saved and reloaded once, after all edits to the descriptor.
        centralConfigService.saveEditedDescriptorAndReload(configDescriptor, systemPropertyDescriptors);
        // Validation already required AOL, so this refresh runs whenever the save returns
        // normally.
        if (AolUtils.isAol()) {
            accessService.setSubscriptionTypeOnAccess();
        }
        // 201 with no body; every failure surfaces as an exception from validation or the save.
        return Response.status(HttpStatus.SC_CREATED).build();
    }

    @DELETE
    @Path("delete")
    @Produces(MediaType.TEXT_PLAIN)
    public Response deleteSystemProperty(@QueryParam("properties") List<String> properties) {
        validatePropertiesRequest(properties);

        MutableCentralConfigDescriptor configDescriptor = centralConfigService.getMutableDescriptor();
        // Validation limits the list to one name; a name with no matching property is still passed
        // to removeSystemProperty.
        properties.forEach(configDescriptor::removeSystemProperty);
        centralConfigService.saveEditedDescriptorAndReload(configDescriptor);
        // 202 with no body.
        return Response.status(HttpStatus.SC_ACCEPTED).build();
    }

    private void validatePropertiesRequest(List<String> properties) {
        validateRequestPreConditions();
        // check if no properties are passed then throw bad request
        if (properties == null || properties.isEmpty()) {
            String message = "No properties are passed to reload";
            log.error("The property request is not valid. " + message);
            throw new BadRequestException(message);
        }
        // Example: properties=a&properties=b gives size 2 and a 400.
        if (properties.size() > 1) {
            String message = "Found multiple properties. Currently supported only one property per request";
            log.error(message);
            throw new BadRequestException(message);
        }
        // Prefix check on the raw entry: for update it is the whole key-value text, for delete the
        // bare name. Any entry beginning with the subscription type property name passes.
        if (!properties.get(0).startsWith(ConstantValues.aolSubscriptionType.getPropertyName())) {
            String message = "Properties request only supported to a specific system property. Found " + properties.get(0) +
                    " that is not supported via this api";
            log.error(message);
            throw new BadRequestException(message);
        }
    }

    private void validateRequestPreConditions() {
        // throw forbidden exception if the call to the rest is in non saas env
        // throw forbidden exception if it is not a dashboard user
        if (!AolUtils.isAol()) {
            String message = "Changes in the system property rest api supported only for cloud versions";
            log.error(message);
            // The logged text and the exception text differ; the caller sees the shorter one.
            throw new ForbiddenException("Supported rest api only for cloud versions");
        }
        // AolService is fetched from the application context on each call instead of being a
        // constructor dependency.
        AolService aolService = ContextHelper.get().beanForType(AolService.class);
        if (!aolService.isDashboardUser()) {
            String message = "Artifactory Online does not support reload of properties. Please contact support@company.example for further assistance if required.";
            log.error(message);
            throw new ForbiddenException(message);
        }
    }
}
