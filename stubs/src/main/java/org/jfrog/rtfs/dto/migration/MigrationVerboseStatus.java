package org.jfrog.rtfs.dto.migration;

import java.util.Map;

import lombok.Data;

/** Stand-in for the federation service (RTFS) client library's DTO (see README). */
@Data
public class MigrationVerboseStatus {
    private String status;
    private String message;
    private Map<String, String> repositories;
}
