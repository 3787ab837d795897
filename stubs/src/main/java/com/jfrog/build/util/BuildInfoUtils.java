package com.jfrog.build.util;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import org.apache.commons.lang3.StringUtils;

/**
 * Stand-in for the build-info library's time helper (see README): the build-info {@code started} text.
 */
public final class BuildInfoUtils {

    public static final DateTimeFormatter BUILD_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

    private BuildInfoUtils() {
    }

    /**
     * @param started epoch milliseconds, or a build-info time
     * @return that time as build-info text in UTC; throws on anything else
     */
    public static String formatBuildTime(String started) {
        Instant time = StringUtils.isNumeric(started) ? Instant.ofEpochMilli(Long.parseLong(started))
                : OffsetDateTime.parse(started, BUILD_TIME).toInstant();
        return BUILD_TIME.format(time.atOffset(ZoneOffset.UTC));
    }

    public static long parseBuildTime(String started) {
        return OffsetDateTime.parse(started, BUILD_TIME).toInstant().toEpochMilli();
    }
}
