package org.jfrog.rtfs.dto.member;

import lombok.Data;

/** Stand-in for the federation service (RTFS) client library's DTO (see README). */
@Data
public class MirrorMemberInfo {
    private String url;
    private String repoKey;
}
