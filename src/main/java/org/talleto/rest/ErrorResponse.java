package org.talleto.rest;

/**
 * The JSON body of an error response.
 */
public record ErrorResponse(int status, String message) {
}
