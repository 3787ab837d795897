/*
 * Serves a JSON license check under pdn/license/check, restricted to the admin role, that reports
 * whether the installed license grants the PDN entitlement and, when known, when the license
 * expires. All license facts come from the injected AddonsManager. Without an installed license
 * the endpoint answers 503 with a plain text message instead of a response object.
 */
package org.talleto.rest.resource.replicator;

import java.util.Date;

import jakarta.annotation.security.RolesAllowed;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.talleto.addon.AddonsManager;
import org.talleto.api.replicator.PdnLicenseCheckResponse;
import org.talleto.entitlement.EntitlementType;
import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Path("pdn")
@RolesAllowed("admin")
public class PdnResource {

    @Autowired
    private AddonsManager addonsManager;

    @SuppressWarnings("unused")
    @Context
    private HttpServletRequest request;

    @GET
    @Path("license/check")
    @Produces(MediaType.APPLICATION_JSON)
    public Response checkLicense() {
        // Checking for a license first means entitlement and expiry are only queried when one
        // exists.
        if (!addonsManager.isLicenseInstalled()) {
            return Response.status(Response.Status.SERVICE_UNAVAILABLE)
                    .entity("No license is installed")
                    .build();
        }
        PdnLicenseCheckResponse.Builder builder = PdnLicenseCheckResponse.builder()
                .pdnAllowedByLicense(addonsManager.isEntitled(EntitlementType.PDN));
        Date licenseValidUntil = addonsManager.getLicenseValidUntil();
        // A null expiry leaves validUntil unset in the response instead of failing.
        if (licenseValidUntil != null) {
            // Joda's dateTime formatter prints an ISO-8601 timestamp with milliseconds and zone
            // offset, using the default time zone of the new DateTime.
            builder.validUntil(ISODateTimeFormat.dateTime().print(new DateTime(licenseValidUntil)));
        }
        return Response.ok(builder.build())
                .build();
    }

}
