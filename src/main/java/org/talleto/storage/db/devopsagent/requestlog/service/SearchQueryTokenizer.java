package org.talleto.storage.db.devopsagent.requestlog.service;

import java.util.Arrays;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * Turns free text into a PostgreSQL tsquery: its words (letters and digits; everything else, operators and quotes
 * included, separates them) as prefixes, joined with {@code &} or {@code |}. The logs' search text is split alike.
 */
public final class SearchQueryTokenizer {

    private SearchQueryTokenizer() {
    }

    /**
     * @return the tsquery, empty when the text has no word
     */
    public static String tokenize(String search, boolean matchAll) {
        if (search == null) {
            return null;
        }
        return Arrays.stream(search.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"))
                .filter(word -> !word.isEmpty())
                .map(word -> word + ":*")
                .collect(Collectors.joining(matchAll ? " & " : " | "));
    }
}
