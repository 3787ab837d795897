package org.jfrog.rtfs.module.member;

import lombok.Value;

/** Stand-in for the federation service (RTFS) client library's DTO (see README). */
@Value
public class MemberRemovalResponse {
    Boolean success;
    String message;
}
