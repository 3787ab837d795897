package org.talleto.federation;

/**
 * Gives the implementation of a federation service in use now.
 */
public interface FederationServiceProxy<T> {

    T getService();
}
