package org.jfrog.app.service.trust.dto;

/**
 * Stand-in for the service-trust library's message body (see README).
 */
public record MessageResponse(String message) {
}
