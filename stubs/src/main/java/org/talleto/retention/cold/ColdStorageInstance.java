package org.talleto.retention.cold;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.DateTimeException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.util.PatternMatchUtils;
import org.talleto.common.home.ArtifactoryHome;

/**
 * Stand-in for the cold-storage instance, the other server archived artifacts move to. It keeps the archived files
 * under {@code data/cold-storage/files/<repo>/<path>/<name>} and their original places, times and properties in
 * {@code data/cold-storage/items.json}, and answers the AQL the program sends it: {@code items.find(<criteria>)} on
 * {@code repo}, {@code path}, {@code name}, {@code size}, {@code created}, {@code downloaded} (ISO instants) and
 * {@code @<property>}, with {@code $and}, {@code $or}, {@code $eq}, {@code $ne}, {@code $match}, {@code $nmatch}
 * ({@code *} wildcards), {@code $lt}, {@code $gt}. A malformed query is an {@link IllegalArgumentException}.
 */
@Component
public class ColdStorageInstance {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Only a bare items.find(...) call is accepted: with a trailing .include(...), .sort(...) or
     * .limit(...), which real AQL accepts, the greedy group takes the extra text, the JSON parse
     * fails and the query is refused.
     */
    private static final Pattern FIND = Pattern.compile("\\s*items\\.find\\((.*)\\)\\s*", Pattern.DOTALL);

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Item {
        private String repo;
        private String path;
        private String name;
        private long size;
        private long created;
        private long downloaded;
        private Map<String, String> properties = new HashMap<>();

        public String fullPath() {
            return repo + "/" + (path.isEmpty() ? "" : path + "/") + name;
        }
    }

    public String getUrl() {
        return dir().toUri().toString();
    }

    public synchronized List<Item> getItems() throws IOException {
        Path index = dir().resolve("items.json");
        return Files.exists(index) ? MAPPER.readValue(index.toFile(), new TypeReference<>() {
        }) : new ArrayList<>();
    }

    public synchronized void archive(Item item, InputStream content) throws IOException {
        Path file = file(item);
        Files.createDirectories(file.getParent());
        Files.copy(content, file, StandardCopyOption.REPLACE_EXISTING);
        List<Item> items = getItems();
        items.removeIf(i -> i.fullPath().equals(item.fullPath()));
        items.add(item);
        save(items);
    }

    public InputStream open(Item item) throws IOException {
        return Files.newInputStream(file(item));
    }

    public synchronized void remove(Item item) throws IOException {
        Files.deleteIfExists(file(item));
        List<Item> items = getItems();
        items.removeIf(i -> i.fullPath().equals(item.fullPath()));
        save(items);
    }

    public List<Map<String, Object>> search(String aql) throws IOException {
        Matcher find = FIND.matcher(aql);
        if (!find.matches()) {
            throw new IllegalArgumentException("Expected items.find(<criteria>) but got: " + aql);
        }
        JsonNode criteria;
        try {
            criteria = MAPPER.readTree(find.group(1));
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Malformed criteria: " + e.getOriginalMessage());
        }
        matches(new Item(), criteria);
        List<Map<String, Object>> results = new ArrayList<>();
        for (Item item : getItems()) {
            if (matches(item, criteria)) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("repo", item.getRepo());
                row.put("path", item.getPath());
                row.put("name", item.getName());
                row.put("size", item.getSize());
                row.put("created", Instant.ofEpochMilli(item.getCreated()).toString());
                row.put("downloaded", Instant.ofEpochMilli(item.getDownloaded()).toString());
                results.add(row);
            }
        }
        return results;
    }

    private boolean matches(Item item, JsonNode criteria) {
        if (!criteria.isObject()) {
            throw new IllegalArgumentException("Criteria must be an object: " + criteria);
        }
        boolean all = true;
        for (Map.Entry<String, JsonNode> entry : criteria.properties()) {
            String field = entry.getKey();
            JsonNode value = entry.getValue();
            if (field.equals("$and") || field.equals("$or")) {
                if (!value.isArray()) {
                    throw new IllegalArgumentException(field + " takes an array: " + value);
                }
                boolean any = false;
                boolean every = true;
                for (JsonNode element : value) {
                    boolean match = matches(item, element);
                    any |= match;
                    every &= match;
                }
                all &= field.equals("$and") ? every : any;
            } else if (value.isObject()) {
                for (Map.Entry<String, JsonNode> condition : value.properties()) {
                    all &= test(item, field, condition.getKey(), condition.getValue().asText());
                }
            } else {
                all &= test(item, field, "$eq", value.asText());
            }
        }
        return all;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private boolean test(Item item, String field, String operator, String operand) {
        Comparable actual = switch (field) {
            case "repo" -> item.getRepo();
            case "path" -> item.getPath();
            case "name" -> item.getName();
            case "size" -> item.getSize();
            case "created" -> item.getCreated();
            case "downloaded" -> item.getDownloaded();
            default -> {
                if (!field.startsWith("@")) {
                    throw new IllegalArgumentException("Unknown field: " + field);
                }
                yield item.getProperties().get(field.substring(1));
            }
        };
        Comparable expected = operand;
        try {
            if (field.equals("created") || field.equals("downloaded")) {
                expected = Instant.parse(operand).toEpochMilli();
            } else if (field.equals("size")) {
                expected = Long.parseLong(operand);
            }
        } catch (DateTimeException e) {
            throw new IllegalArgumentException("Not a time for " + field + ": " + operand);
        }
        // simpleMatch knows only the * wildcard, so a ? is taken literally here, unlike AQL, where
        // ? matches one character.
        boolean match = actual != null && PatternMatchUtils.simpleMatch(operand, String.valueOf(actual));
        return switch (operator) {
            case "$eq" -> actual != null && actual.compareTo(expected) == 0;
            case "$ne" -> actual == null || actual.compareTo(expected) != 0;
            case "$lt" -> actual != null && actual.compareTo(expected) < 0;
            case "$gt" -> actual != null && actual.compareTo(expected) > 0;
            case "$match" -> match;
            case "$nmatch" -> !match;
            // Only these six operators exist here; AQL's $gte and $lte and its relative-time
            // operators such as $before and $last are refused as unknown.
            default -> throw new IllegalArgumentException("Unknown operator: " + operator);
        };
    }

    private Path dir() {
        return ArtifactoryHome.get().getDataDir().toPath().resolve("cold-storage");
    }

    private Path file(Item item) {
        return dir().resolve("files").resolve(item.fullPath());
    }

    private void save(List<Item> items) throws IOException {
        Files.createDirectories(dir());
        MAPPER.writeValue(dir().resolve("items.json").toFile(), items);
    }
}
