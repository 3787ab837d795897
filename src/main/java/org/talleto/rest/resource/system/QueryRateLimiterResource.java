/*
 * Binds the shared rate limiter config endpoints to v1/system/query_rate_limiter for admins. It
 * hands the query rate limiter service to the base class and supplies the name that starts its
 * success messages.
 */
package org.talleto.rest.resource.system;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Path;

import org.talleto.activity.ActivityDetails;
import org.talleto.throtlling.qrl.service.QueryRateLimiterService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Path("v1/system/query_rate_limiter")
@RolesAllowed("admin")
@ActivityDetails(group = "manage")
public class QueryRateLimiterResource extends RateLimiterResource {

    /**
     * Gives texts such as "Query rate limiter configuration was updated successfully".
     */
    static final String QRL_NAME = "Query rate limiter";

    @Autowired
    QueryRateLimiterResource(QueryRateLimiterService qrlService) {
        super(qrlService);
    }

    @Override
    String getName() {
        return QRL_NAME;
    }
}
