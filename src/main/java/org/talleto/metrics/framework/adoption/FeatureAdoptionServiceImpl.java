package org.talleto.metrics.framework.adoption;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.talleto.api.metrics.FeatureAdoptionAction;
import org.talleto.api.metrics.FeatureAdoptionFeature;

/**
 * Counts adoption events per feature, action, outcome and label, and logs each with its count.
 */
@Slf4j
@Service
public class FeatureAdoptionServiceImpl implements FeatureAdoptionService {

    private final Map<String, AtomicLong> counts = new ConcurrentHashMap<>();

    @Override
    public void trackAdoption(FeatureAdoptionFeature feature, FeatureAdoptionAction action, boolean success, String label) {
        String key = feature + "/" + action + "/" + (success ? "success" : "failure") + "/" + label;
        log.info("Feature adoption {}: {}", key, counts.computeIfAbsent(key, k -> new AtomicLong()).incrementAndGet());
    }
}
