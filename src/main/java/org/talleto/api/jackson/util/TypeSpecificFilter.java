package org.talleto.api.jackson.util;

import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;

/**
 * The property filter of types annotated {@code @JsonFilter("typeSpecificFilter")}: writes every property.
 */
public class TypeSpecificFilter extends SimpleBeanPropertyFilter {
}
