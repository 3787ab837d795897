/*
 * Accepts two lists of route paths from JSON and works out which routes leave Core. Unknown JSON
 * properties are ignored. Each setter stores an unmodifiable copy and turns null into an empty
 * list, so the getters never return null. The static computeUnloadFromCore does not read the
 * instance fields; callers pass the lists and the rollout flag to it.
 */
package org.talleto.rest.resource.mfe;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashSet;
import java.util.List;

/**
 * Migrated-routes state contributed by the MFE.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MigratedRoutesPayload {

    /**
     * Starts as an empty immutable list, so a payload without this property still yields a
     * non-null list.
     */
    private List<String> routesList = List.of();
    private List<String> rolloutPhaseList = List.of();

    public List<String> getRoutesList() {
        return routesList;
    }

    @JsonProperty("routesList")
    public void setRoutesList(List<String> routesList) {
        // List.copyOf rejects null elements, so a JSON array containing null makes this setter
        // throw NullPointerException.
        this.routesList = routesList != null ? List.copyOf(routesList) : List.of();
    }

    public List<String> getRolloutPhaseList() {
        return rolloutPhaseList;
    }

    @JsonProperty("rolloutPhaseList")
    public void setRolloutPhaseList(List<String> rolloutPhaseList) {
        this.rolloutPhaseList = rolloutPhaseList != null ? List.copyOf(rolloutPhaseList) : List.of();
    }

    /**
     * Routes to unload from Core: all of {@code routesList}, except that entries of
     * {@code rolloutPhaseList} stay in Core while rollout is disabled.
     */
    public static List<String> computeUnloadFromCore(
            List<String> routesList, List<String> rolloutPhaseList, boolean rolloutEnabled) {
        // LinkedHashSet keeps first-occurrence order and drops duplicates. For example, routesList
        // [a,b,a,c] with rolloutPhaseList [b] gives [a,c] when rollout is disabled and [a,b,c]
        // when it is enabled.
        LinkedHashSet<String> unload = new LinkedHashSet<>(routesList);
        // When rollout is enabled, rollout-phase routes are unloaded along with the rest.
        if (!rolloutEnabled) {
            for (String path : rolloutPhaseList) {
                unload.remove(path);
            }
        }
        // The result is an immutable list.
        return List.copyOf(unload);
    }
}
