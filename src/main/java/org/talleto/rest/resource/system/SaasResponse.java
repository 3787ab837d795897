/*
 * Data holder with one boolean flag; Lombok generates accessors, equals, hashCode and toString.
 */
package org.talleto.rest.resource.system;

import lombok.Data;

@Data
public class SaasResponse {
    private boolean isSaas;
}
