package org.talleto.metrics.framework.adoption;

import org.talleto.api.metrics.FeatureAdoptionAction;
import org.talleto.api.metrics.FeatureAdoptionFeature;

/**
 * Records feature-adoption events. Never throws.
 */
public interface FeatureAdoptionService {

    void trackAdoption(FeatureAdoptionFeature feature, FeatureAdoptionAction action, boolean success, String label);
}
