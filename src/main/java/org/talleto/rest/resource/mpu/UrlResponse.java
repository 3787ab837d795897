/*
 * Response body wrapping the URL returned for one upload part.
 */
package org.talleto.rest.resource.mpu;

record UrlResponse(String url) {
}
