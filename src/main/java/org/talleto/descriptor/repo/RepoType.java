/*
 * Maps each package type to its lowercase URL and JSON name; Jackson writes getType() and reads
 * through fromType.
 */
package org.talleto.descriptor.repo;

import java.util.Arrays;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Repository package types. {@link #getType()} is the type's segment in package API URLs, {@code /api/<type>/...},
 * and its name in {@code etc/config.json}.
 */
public enum RepoType {
    Generic("generic"),
    Maven("maven"),
    Gradle("gradle"),
    Npm("npm"),
    Docker("docker"),
    Pypi("pypi"),
    Nuget("nuget"),
    Go("go"),
    Helm("helm"),
    Debian("deb"),
    Rpm("rpm"),
    Conan("conan"),
    Cargo("cargo"),
    Terraform("terraform"),
    TerraformBackend("terraformbackend"),
    BuildInfo("buildinfo"),
    ReleaseBundles("releasebundles");

    private final String type;

    RepoType(String type) {
        this.type = type;
    }

    /**
     * The serialised form, e.g. Debian is written as "deb".
     */
    @JsonValue
    public String getType() {
        return type;
    }

    /**
     * Differs from getType() where the constant and its type differ: Debian gives "debian" here
     * but "deb" there.
     */
    public String typeNameLowercase() {
        return name().toLowerCase();
    }

    @JsonCreator
    public static RepoType fromType(String type) {
        // Accepts either the type or the constant name in any case, so "deb", "DEB" and "Debian"
        // all give Debian; null or any other string throws.
        return Arrays.stream(values()).filter(value -> value.type.equalsIgnoreCase(type) || value.name().equalsIgnoreCase(type))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("Unknown package type: " + type));
    }
}
