package org.talleto.rest.services.devopsagent;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.IThrowableProxy;
import ch.qos.logback.core.AppenderBase;
import com.google.common.hash.Hashing;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.talleto.rest.resource.devopsagent.dto.ErrorCatalogEntry;
import org.talleto.rest.resource.devopsagent.dto.ErrorCatalogEventEntry;

/**
 * The error catalog, in memory: a Logback appender on the root logger that groups each WARN or ERROR event into a
 * template by its signature (severity, logger, exception class, message pattern) and keeps each occurrence as an
 * event. It holds the {@link #MAX_TEMPLATES} most recently occurred templates and the {@link #MAX_EVENTS} newest
 * events.
 */
@Component
public class ErrorCatalogAppender extends AppenderBase<ILoggingEvent> {

    static final int MAX_TEMPLATES = 1000;
    static final int MAX_EVENTS = 10000;

    private final Map<String, ErrorCatalogEntry> templates = new LinkedHashMap<>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, ErrorCatalogEntry> eldest) {
            return size() > MAX_TEMPLATES;
        }
    };
    private final Deque<ErrorCatalogEventEntry> events = new ArrayDeque<>();
    private long lastTemplateId;
    private long lastEventId;

    // Spring Boot has set up Logback before any bean is built, so the appender stays attached.
    public ErrorCatalogAppender() {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        setContext(context);
        setName("errorCatalog");
        start();
        context.getLogger(Logger.ROOT_LOGGER_NAME).addAppender(this);
    }

    // Called under this appender's lock (AppenderBase.doAppend is synchronized).
    @Override
    protected void append(ILoggingEvent event) {
        if (!event.getLevel().isGreaterOrEqual(Level.WARN)) {
            return;
        }
        IThrowableProxy thrown = event.getThrowableProxy();
        String exceptionClass = thrown == null ? null : thrown.getClassName();
        String severity = event.getLevel().toString();
        String signature = String.join("\n", severity, event.getLoggerName(), exceptionClass, event.getMessage());
        long at = event.getTimeStamp();
        ErrorCatalogEntry template = templates.get(signature);
        template = template == null
                ? new ErrorCatalogEntry(++lastTemplateId, Hashing.sha256().hashString(signature, StandardCharsets.UTF_8).toString(),
                        severity, event.getLoggerName(), exceptionClass, event.getMessage(), at, at, 1)
                : new ErrorCatalogEntry(template.id(), template.signatureHash(), severity, template.loggerClass(),
                        exceptionClass, template.templateMessage(), template.firstOccurrenceAt(), at, template.occurrenceCount() + 1);
        templates.put(signature, template);
        events.addLast(new ErrorCatalogEventEntry(++lastEventId, template.id(), at, event.getFormattedMessage()));
        if (events.size() > MAX_EVENTS) {
            events.removeFirst();
        }
    }

    /** The templates held, by id. */
    synchronized List<ErrorCatalogEntry> templates() {
        return templates.values().stream().sorted(Comparator.comparingLong(ErrorCatalogEntry::id)).toList();
    }

    /** The events held, oldest first. */
    synchronized List<ErrorCatalogEventEntry> events() {
        return List.copyOf(events);
    }
}
