package org.talleto.rest.resource.system.locks;

/** A warning of the cluster locks response. */
public record LocksResponseWarning(String code, String message) {
}
