package kafka.tracing;

import com.hivemq.platform.sdk.api.services.tracing.TracerProvider;

import hka.task.ExecutorHandle;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.propagation.TextMapGetter;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.header.Headers;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The spans of traced kafka-to-mqtt records: one span per record, which continues a trace context
 * that the record's headers carry, and one span per transformer call inside it.
 */
public final class TracingHelper {

    private static final @NotNull TextMapGetter<Headers> HEADERS = new TextMapGetter<>() {
        @Override
        public @NotNull Iterable<String> keys(final @NotNull Headers headers) {
            final List<String> keys = new ArrayList<>();
            headers.forEach(header -> keys.add(header.key()));
            return keys;
        }

        @Override
        public @Nullable String get(final @Nullable Headers headers, final @NotNull String key) {
            final Header header = headers == null ? null : headers.lastHeader(key);
            return header == null || header.value() == null ? null : new String(header.value(), StandardCharsets.UTF_8);
        }
    };

    private TracingHelper() {
    }

    /**
     * @return the context of the record's span (started at the time the record was received), or
     * null when the record is not traced
     */
    public static @Nullable Context createRecordContext(
            final @Nullable TracerProvider tracerProvider,
            final @NotNull ConsumerRecord<byte[], byte[]> record,
            final boolean traceRequired,
            final @Nullable Instant receivedTimestamp,
            final @NotNull ExecutorHandle taskInfo) {
        if (tracerProvider == null || !traceRequired) {
            return null;
        }
        final Context parent = tracerProvider.getPropagator().extract(Context.root(), record.headers(), HEADERS);
        final Span span = tracerProvider.getTracer()
                .spanBuilder(taskInfo.getKind() + " " + taskInfo.getId())
                .setParent(parent)
                .setSpanKind(SpanKind.CONSUMER)
                .setStartTimestamp(receivedTimestamp == null ? Instant.now() : receivedTimestamp)
                .setAttribute("messaging.destination.name", record.topic())
                .setAttribute("messaging.kafka.offset", record.offset())
                .startSpan();
        return parent.with(span);
    }

    /**
     * @return the span of a transformer call inside the record's span, or null when the record is
     * not traced
     */
    public static @Nullable Span startTransformerSpan(
            final @Nullable TracerProvider tracerProvider,
            final @Nullable Context recordContext,
            final @NotNull String spanName) {
        if (tracerProvider == null || recordContext == null) {
            return null;
        }
        return tracerProvider.getTracer().spanBuilder(spanName).setParent(recordContext).startSpan();
    }
}
