/*
 * Describes which builds to delete, as a mutable Lombok bean with a no-args and an all-args
 * constructor.
 */
package org.talleto.rest.resource.build;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"buildName", "buildRepo", "project", "buildNumbers", "deleteArtifacts", "deleteAll"})))
public class BuildsDeletionModel {
    private String buildName;
    private String buildRepo;
    private String project;
    private List<String> buildNumbers;
    // Both flags start false under the no-args constructor; the all-args constructor takes them
    // from its arguments.
    private boolean deleteArtifacts = false;
    private boolean deleteAll = false;
}
