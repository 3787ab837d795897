/*
 * JSON body telling a client whether multipart upload is available to it.
 */
package org.talleto.rest.resource.mpu;

record ConfigResponse(boolean supported) {
}
