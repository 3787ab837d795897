/*
 * Checks the error catalog served under devopsagent/errors. Warnings and errors logged through
 * SLF4J are grouped by message template, with counts, first and last times and a hash, and the
 * single events of chosen templates can be fetched by id. Before each test, logWarningsAndErrors
 * logs one error, two warnings of one template and an info line under a fresh logger name, and it
 * notes a time mid between the error and the warnings. The tests then filter, search and page over
 * those records by that logger name.
 */
package org.talleto.rest.resource.devopsagent;

import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.StreamSupport;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talleto.rest.AbstractServerTest;

import static org.assertj.core.api.Assertions.assertThat;

class ErrorCatalogTest extends AbstractServerTest {

    private String logger;
    private long mid;

    @BeforeEach
    void logWarningsAndErrors() throws InterruptedException {
        // A random logger name keeps records from other tests and runs out of the results.
        logger = "errorcatalog.test." + UUID.randomUUID();
        Logger log = LoggerFactory.getLogger(logger);
        log.error("Boom in {}", "x", new IllegalStateException("bad"));
        // The 5 ms sleeps on both sides put mid strictly after the error and before both warnings,
        // so time filters at mid split them.
        Thread.sleep(5);
        mid = System.currentTimeMillis();
        Thread.sleep(5);
        log.warn("Disk {} is full", "a");
        // INFO is below the levels the catalog collects, so it adds no template and no event.
        log.info("Not caught");
        log.warn("Disk {} is full", "b");
    }

    @Test
    void searchGroupsWarningsAndErrorsIntoTemplates() {
        JsonNode page = json("errors?logger_class=" + logger);
        assertThat(page.get("hasMore").asBoolean()).isFalse();
        assertThat(texts(page.get("logs"), "templateMessage")).containsExactly("Boom in {}", "Disk {} is full");
        JsonNode boom = page.get("logs").get(0);
        JsonNode disk = page.get("logs").get(1);
        assertThat(boom.get("severity").asText()).isEqualTo("ERROR");
        assertThat(boom.get("exceptionClass").asText()).isEqualTo("java.lang.IllegalStateException");
        assertThat(disk.get("severity").asText()).isEqualTo("WARN");
        // The two warnings differ only in their argument, so they share one template with a count
        // of 2.
        assertThat(disk.get("occurrenceCount").asLong()).isEqualTo(2);
        assertThat(disk.get("firstOccurrenceAt").asLong()).isGreaterThan(mid).isLessThanOrEqualTo(disk.get("lastOccurrenceAt").asLong());
        // The signature hash is 64 characters long and differs between the two templates.
        assertThat(disk.get("signatureHash").asText()).hasSize(64).isNotEqualTo(boom.get("signatureHash").asText());
        assertThat(get("devopsagent/errors", "user:password").statusCode()).isEqualTo(403);
    }

    @Test
    void eventsOfTemplatesNewestFirstWithinTimeRange() {
        String ids = templateIds();
        JsonNode all = json("errors/events?template_ids=" + ids);
        assertThat(all.has("nextPageToken")).isFalse();
        assertThat(texts(all.get("events"), "rawMessage")).containsExactly("Disk b is full", "Disk a is full", "Boom in x");
        // occurred_from=mid keeps the two warnings and occurred_to=mid keeps the error, since mid
        // lies between them.
        assertThat(texts(json("errors/events?template_ids=" + ids + "&occurred_from=" + mid).get("events"), "rawMessage"))
                .containsExactly("Disk b is full", "Disk a is full");
        assertThat(texts(json("errors/events?template_ids=" + ids + "&occurred_to=" + mid).get("events"), "rawMessage"))
                .containsExactly("Boom in x");
    }

    /**
     * Rows are query | expected templates joined by ';'. Search terms match regardless of case and
     * order, and one term is enough unless match_all=true. So disk and boom find both templates,
     * but none when both are required, and illegalstate matches the exception class. MID is
     * replaced by the mid time.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "severity=error,info | Boom in {}",
            "exception_class=java.lang.IllegalStateException | Boom in {}",
            "occurrence_count_from=2 | Disk {} is full",
            "occurrence_count_to=1 | Boom in {}",
            "first_occurrence_from=MID | Disk {} is full",
            "last_occurrence_to=MID | Boom in {}",
            "search=DISK%20boom | Boom in {};Disk {} is full",
            "search=disk%20boom&match_all=true | ''",
            "search=full%20disk&match_all=true | Disk {} is full",
            "search=illegalstate | Boom in {}"})
    void searchFilters(String query, String expected) {
        JsonNode page = json("errors?logger_class=" + logger + "&" + query.replace("MID", Long.toString(mid)));
        // An empty expected value needs its own branch, since splitting an empty string on ';'
        // gives one empty string, not an empty list.
        assertThat(texts(page.get("logs"), "templateMessage")).isEqualTo(
                expected.isEmpty() ? List.of() : Arrays.asList(expected.split(";")));
    }

    @Test
    void pagesByOffsetAndByToken() {
        JsonNode first = json("errors?limit=1&logger_class=" + logger);
        JsonNode second = json("errors?limit=1&offset=1&logger_class=" + logger);
        assertThat(first.get("hasMore").asBoolean()).isTrue();
        assertThat(second.get("hasMore").asBoolean()).isFalse();
        assertThat(texts(second.get("logs"), "templateMessage")).containsExactly("Disk {} is full");
        // Filtering by the first template's id returns just that template.
        assertThat(texts(json("errors?id=" + first.get("logs").get(0).get("id")).get("logs"), "templateMessage"))
                .containsExactly("Boom in {}");

        JsonNode page = json("errors/events?limit=2&template_ids=" + templateIds());
        assertThat(texts(page.get("events"), "rawMessage")).containsExactly("Disk b is full", "Disk a is full");
        // Token paging over three events with limit 2 gives 2 events, then the last 1 with no
        // further token.
        JsonNode last = json("errors/events?limit=2&template_ids=" + templateIds() + "&page_token=" + page.get("nextPageToken").asText());
        assertThat(texts(last.get("events"), "rawMessage")).containsExactly("Boom in x");
        assertThat(last.has("nextPageToken")).isFalse();
    }

    /**
     * Rows: an id list holding a non-number, limit 0, a negative offset, and a page token that
     * cannot be read. Each answer carries a message field.
     */
    @ParameterizedTest
    @ValueSource(strings = {"errors?id=1,x", "errors?limit=0", "errors?offset=-1", "errors/events?page_token=YWJj"})
    void badInputAnswers400(String query) {
        HttpResponse<String> response = get("devopsagent/" + query, "admin:password");
        assertThat(response.statusCode()).isEqualTo(400);
        assertThat(response.body()).contains("\"message\":\"");
    }

    /**
     * Joins the ids of the two templates this test's logger produced, in the order the search
     * returns them.
     */
    private String templateIds() {
        JsonNode logs = json("errors?logger_class=" + logger).get("logs");
        return logs.get(0).get("id") + "," + logs.get(1).get("id");
    }

    private JsonNode json(String path) {
        return json(get("devopsagent/" + path, "admin:password"), 200);
    }

    /**
     * Collects one text field from each element of a JSON array, in array order.
     */
    private static List<String> texts(JsonNode array, String field) {
        return StreamSupport.stream(array.spliterator(), false).map(n -> n.get(field).asText()).toList();
    }
}
