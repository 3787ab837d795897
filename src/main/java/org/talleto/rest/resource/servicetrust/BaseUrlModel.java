/*
 * Carries a single base URL in request and response bodies, read and written in JSON under the key
 * base_url through the annotated constructor.
 */
package org.talleto.rest.resource.servicetrust;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.beans.ConstructorProperties;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
public class BaseUrlModel {
    @JsonProperty(value = "base_url")
    private final String baseUrl;

    @ConstructorProperties("baseUrl")
    public BaseUrlModel(String baseUrl) {
        this.baseUrl = baseUrl;
    }
}
