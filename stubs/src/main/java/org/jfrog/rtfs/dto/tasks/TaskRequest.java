package org.jfrog.rtfs.dto.tasks;

/** Stand-in for the federation service (RTFS) client library's DTO (see README). */
public record TaskRequest(String repoKey, String sha1) {
}
