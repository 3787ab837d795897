package org.jfrog.rtfs.dto.properties;

import lombok.Data;

/** Stand-in for the federation service (RTFS) client library's DTO (see README). */
@Data
public class NodePath {
    private String path;
}
