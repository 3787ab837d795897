package org.jfrog.access.common;

import lombok.EqualsAndHashCode;

/**
 * Stand-in for the access library's token permission scope (see README): {@code <domain>:<resource>:<action>},
 * compared verbatim.
 */
@EqualsAndHashCode
public final class PermissionScope {

    private final String scope;

    private PermissionScope(String scope) {
        this.scope = scope;
    }

    /**
     * @throws IllegalArgumentException when the text is not three non-empty parts separated by {@code :}
     */
    public static PermissionScope parse(String scope) {
        String[] parts = scope == null ? new String[0] : scope.split(":", -1);
        if (parts.length != 3 || parts[0].isBlank() || parts[1].isBlank() || parts[2].isBlank()) {
            throw new IllegalArgumentException("Invalid permission scope: '" + scope + "'");
        }
        return new PermissionScope(scope);
    }

    @Override
    public String toString() {
        return scope;
    }
}
