package org.jfrog.common;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Stand-in for the maker's list query parameter (see README): one comma-separated value, as trimmed items.
 */
public class StringList extends ArrayList<String> {

    public StringList(String value) {
        Arrays.stream(value.split(",")).map(String::trim).filter(item -> !item.isEmpty()).forEach(this::add);
    }
}
