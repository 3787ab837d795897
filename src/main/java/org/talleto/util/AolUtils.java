/*
 * Static checks of SaaS mode and of the current user, for callers that refuse an operation by
 * throwing a REST exception. Each call looks up the AolService bean in ContextHelper's current
 * context, and nothing is cached.
 */
package org.talleto.util;

import org.talleto.aol.AolService;
import org.talleto.api.context.ContextHelper;
import org.talleto.rest.exception.BadRequestException;
import org.talleto.rest.exception.ForbiddenException;

public final class AolUtils {

    private AolUtils() {
    }

    public static boolean isAol() {
        return aolService().isAol();
    }

    /**
     * @throws BadRequestException when the current user is not a SaaS dashboard user
     */
    public static void assertDashboardUser() {
        if (!aolService().isDashboardUser()) {
            throw new BadRequestException("This operation is allowed only for a dashboard user");
        }
    }

    /**
     * @throws ForbiddenException in SaaS mode
     */
    public static void assertNotAol(String featureName) {
        if (isAol()) {
            throw new ForbiddenException(featureName + " is not supported in SaaS mode");
        }
    }

    private static AolService aolService() {
        // Looked up on every call, so it follows whatever context ContextHelper holds at that
        // moment.
        return ContextHelper.get().beanForType(AolService.class);
    }
}
