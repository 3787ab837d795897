/*
 * Features whose adoption can be recorded; cold storage is the only one.
 */
package org.talleto.api.metrics;

public enum FeatureAdoptionFeature {
    COLD_STORAGE
}
