package org.jfrog.rtfs.dto.sync;

/** Stand-in for the federation service (RTFS) client library's DTO (see README). */
public record SaveFileResponse(String path) {
}
