/*
 * Response body carrying the token that the create endpoint hands back for a new upload.
 */
package org.talleto.rest.resource.mpu;

record CreateResponse(String token) {
}
