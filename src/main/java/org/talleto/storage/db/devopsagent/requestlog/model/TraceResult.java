package org.talleto.storage.db.devopsagent.requestlog.model;

import java.util.List;

import org.talleto.storage.db.devopsagent.requestlog.entity.OutboundRequestLogRow;
import org.talleto.storage.db.devopsagent.requestlog.entity.RequestLogRow;

/**
 * The rows of one trace, each list capped; the flags tell when a cap cut it.
 */
public record TraceResult(List<RequestLogRow> inbound, boolean truncatedInbound,
                          List<OutboundRequestLogRow> outbound, boolean truncatedOutbound) {
}
