package org.talleto.exceptions;

/**
 * A federation request could not be propagated to, or collected from, the other HA nodes.
 */
public class HaFederationPropagationException extends RuntimeException {
}
