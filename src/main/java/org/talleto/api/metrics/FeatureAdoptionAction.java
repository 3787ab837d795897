/*
 * Two constants naming actions for feature adoption metrics.
 */
package org.talleto.api.metrics;

public enum FeatureAdoptionAction {
    CREATED, VISITED
}
