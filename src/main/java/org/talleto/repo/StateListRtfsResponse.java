/*
 * Federation service answer listing each federation's repository key, state and member count, with
 * a Lombok builder.
 */
package org.talleto.repo;

import java.util.List;

import lombok.Builder;

@Builder
public record StateListRtfsResponse(List<Federation> federations) {

    public record Federation(String repoKey, String state, int members) {
    }
}
