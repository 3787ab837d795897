package org.talleto.rest.compression;

import jakarta.ws.rs.NameBinding;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Used to mark the compression support feature for a selected set of resources.
 */
@NameBinding
@Retention(RetentionPolicy.RUNTIME)
public @interface Compress {
}
