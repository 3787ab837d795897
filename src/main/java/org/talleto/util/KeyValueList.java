/*
 * Splits a value into non-blank entries at construction, then maps each entry's key to its
 * comma-separated values in entry order. For example, a=1,2;b=3 gives {a=[1,2], b=[3]}.
 */
package org.talleto.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * A query value of {@code key=value[,value...]} entries separated by {@code ;}, one element per entry.
 */
public class KeyValueList extends ArrayList<String> {

    public KeyValueList(String value) {
        Arrays.stream(StringUtils.split(value, ';')).filter(StringUtils::isNotBlank).forEach(this::add);
    }

    public Map<String, List<String>> toStringMap() {
        Map<String, List<String>> map = new LinkedHashMap<>();
        for (String entry : this) {
            // A repeated key keeps its last values but stays at its first position. An entry with
            // no = maps its whole text to an empty list.
            map.put(StringUtils.substringBefore(entry, "="), List.of(StringUtils.split(StringUtils.substringAfter(entry, "="), ',')));
        }
        return map;
    }
}
