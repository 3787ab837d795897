package org.talleto.storage.db.devopsagent.requestlog.model;

import java.util.List;

/**
 * A page of rows; {@code nextCursor} continues after it while {@code hasMore}.
 */
public record SearchResult<T>(List<T> rows, boolean hasMore, Cursor nextCursor) {
}
