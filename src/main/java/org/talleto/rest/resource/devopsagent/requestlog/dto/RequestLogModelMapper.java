/*
 * Copies storage rows field for field into the JSON wire records. There is one method per row
 * kind, plus list variants that stream a whole page of rows through it.
 */
package org.talleto.rest.resource.devopsagent.requestlog.dto;

import java.util.List;

import org.talleto.storage.db.devopsagent.requestlog.entity.OutboundRequestLogRow;
import org.talleto.storage.db.devopsagent.requestlog.entity.RequestLogRow;

/**
 * Translates storage-layer rows ({@link RequestLogRow}, {@link OutboundRequestLogRow})
 * into wire-shape records ({@link RequestLogEntryModel}, {@link OutboundRequestLogEntryModel}).
 */
public final class RequestLogModelMapper {

    private RequestLogModelMapper() {}

    /**
     * Arguments must follow the record component order; several neighbours share a type (long,
     * String), so a swap would still compile but would put values under the wrong JSON keys.
     */
    public static RequestLogEntryModel toModel(RequestLogRow row) {
        return new RequestLogEntryModel(
            row.id(),
            row.requestTime(),
            row.traceId(),
            row.username(),
            row.httpMethod(),
            row.requestPath(),
            row.statusCode(),
            row.durationMs());
    }

    /**
     * Keeps input order, and Stream.toList returns an unmodifiable list; a null rows list, or a
     * null row in it, throws NullPointerException.
     */
    public static List<RequestLogEntryModel> toInboundModels(List<RequestLogRow> rows) {
        return rows.stream().map(RequestLogModelMapper::toModel).toList();
    }

    public static OutboundRequestLogEntryModel toOutboundModel(OutboundRequestLogRow row) {
        return new OutboundRequestLogEntryModel(
            row.id(),
            row.requestTime(),
            row.traceId(),
            row.repoKey(),
            row.httpMethod(),
            row.requestUrl(),
            row.statusCode(),
            row.durationMs());
    }

    public static List<OutboundRequestLogEntryModel> toOutboundModels(List<OutboundRequestLogRow> rows) {
        return rows.stream().map(RequestLogModelMapper::toOutboundModel).toList();
    }
}
