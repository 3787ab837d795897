/*
 * Outcome of one shadow replay, as classified by executeShadow.
 */
package org.talleto.shadow;

public enum ShadowResponseType {
    SUCCEEDED, NOT_IMPLEMENTED, FAILED
}
