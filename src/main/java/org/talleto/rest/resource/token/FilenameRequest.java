/*
 * Immutable request value holding a repository key, a filename and an expiry; Lombok generates its
 * getters and both constructors.
 */
package org.talleto.rest.resource.token;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.Value;

@Value
@AllArgsConstructor
@NoArgsConstructor(force = true, access = AccessLevel.PRIVATE)
public class FilenameRequest {

    String repoKey;
    String filename;

    Long expiresIn;
}
