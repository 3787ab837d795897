package org.jfrog.access.client.project;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Stand-in for the access server's project record (part of the sign-in stand-in, see README): key, display name
 * and the user names of its admins.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ProjectEntity {
    private String projectKey;
    private String name;
    private List<String> admins = new ArrayList<>();
}
