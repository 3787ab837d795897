/*
 * Holds one grid topology change (its change type, topology id and topology), with Lombok
 * generating accessors, equals/hashCode, a builder and both no-arg and all-args constructors.
 */
package org.talleto.rest.resource.federation;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.talleto.federation.GridTopologyChangeType;
import org.talleto.model.GridTopology;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class GridTopologyChangeEvent {
    private GridTopologyChangeType changeType;
    private String gridTopologyId;
    private GridTopology gridTopology;
}
