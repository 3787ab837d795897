package org.talleto.model;

import java.util.List;

import lombok.Data;

/**
 * A grid of the Grid service: its name and the base URLs of its members.
 */
@Data
public class GridTopology {
    private String name;
    private List<String> members;
}
