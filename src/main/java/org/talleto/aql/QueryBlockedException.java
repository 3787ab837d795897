/*
 * Unchecked exception that keeps the blocked query, the row limit it passed and the rows counted.
 * Its message holds the limit and the count.
 */
package org.talleto.aql;

import lombok.Getter;

/**
 * A query stopped for passing the universal row limit.
 */
@Getter
public class QueryBlockedException extends RuntimeException {

    private final String query;
    private final long limit;
    private final long rowsCount;

    public QueryBlockedException(String query, long limit, long rowsCount) {
        super("Query blocked: it passed the row limit of " + limit + " (" + rowsCount + " rows)");
        this.query = query;
        this.limit = limit;
        this.rowsCount = rowsCount;
    }
}
