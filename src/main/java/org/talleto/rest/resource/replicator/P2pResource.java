/*
 * Serves an admin-only JSON GET endpoint, p2p/license/check, that reports whether the installed
 * license allows peer-to-peer use and, when known, when that license expires.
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
import org.talleto.api.replicator.P2pLicenseCheckResponse;
import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Path("p2p")
@RolesAllowed("admin")
public class P2pResource {

    @Autowired
    private AddonsManager addonsManager;

    @SuppressWarnings({"unused"})
    @Context
    private HttpServletRequest request;

    @GET
    @Path("license/check")
    @Produces(MediaType.APPLICATION_JSON)
    public Response checkLicense(){
        // Without an installed license the endpoint answers 503 with a plain-text message, so
        // callers get no JSON body in that case.
        if (!addonsManager.isLicenseInstalled()) {
            return Response.status(Response.Status.SERVICE_UNAVAILABLE)
                    .entity("No license is installed")
                    .build();
        }

        P2pLicenseCheckResponse.Builder builder = P2pLicenseCheckResponse.builder().
                p2pAllowedByLicense(addonsManager.isP2pLicensed());
        Date licenseValidUntil = addonsManager.getLicenseValidUntil();
        // A null expiry from the manager leaves validUntil unset in the response; otherwise it is
        // printed in ISO-8601 with milliseconds and the JVM default zone's offset.
        if (licenseValidUntil != null) {
            builder.validUntil(ISODateTimeFormat.dateTime().print(new DateTime(licenseValidUntil)));
        }

        return Response.ok(builder.build()).build();
    }

}
