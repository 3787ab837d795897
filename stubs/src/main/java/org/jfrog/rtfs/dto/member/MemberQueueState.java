package org.jfrog.rtfs.dto.member;

/** Stand-in for the federation service (RTFS) client library's DTO (see README). */
public enum MemberQueueState {
    RUNNING, STOPPED, DEREGISTERED
}
