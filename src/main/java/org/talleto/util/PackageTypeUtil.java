package org.talleto.util;

import org.apache.commons.lang3.StringUtils;

public final class PackageTypeUtil {

    private PackageTypeUtil() {
    }

    /**
     * @return the segment after {@code /api/} of a package API URL {@code .../api/<type>/...}, else null
     */
    public static String extractPackageType(String requestUrl) {
        return StringUtils.substringBetween(requestUrl, "/api/", "/");
    }
}
