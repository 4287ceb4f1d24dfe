/*
 * Maps each record of a polled batch to zero or more publishes, hands them to the publish service,
 * and joins the per-record futures into one batch future. For each record, process opens a tracing
 * context, and map picks a decoder from the mapping's schema-registry setting and returns the
 * publishes. Every publish that succeeds bumps the published metric. A record whose decoding or
 * mapping throws gives an empty list and an invalid count instead of failing the batch, but a
 * failed publish does fail its record's future and with it the batch future.
 */
package hka.processing;

import com.hivemq.extension.sdk.api.services.publish.PublishService;
import com.hivemq.platform.sdk.api.services.publish.PlatformPublish;
import com.hivemq.platform.sdk.api.services.tracing.TracerProvider;

import hka.avro.AvroPublishMapper;
import hka.cache.MappingCache;
import hka.json.JsonPublishMapper;
import hka.mapping.MappingConfig;
import hka.schema.AvroSchemaSettings;
import hka.schemadata.SchemaHolder;
import hka.task.ExecutorHandle;
import kafka.metrics.MappingMetrics;
import kafka.tracing.TracingHelper;

import io.confluent.kafka.schemaregistry.avro.AvroSchema;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.context.Context;

import java.nio.ByteBuffer;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.everit.json.schema.Schema;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns the records of a kafka-to-mqtt mapping's batch into publishes and publishes them. How a
 * value is read follows the mapping's use-schema-registry: as it is (none), with the local schema
 * of its topic (local), or with the schema its Confluent wire format header names (confluent).
 */
public class ConsumerRecordProcessor {

    private static final @NotNull Logger LOG = LoggerFactory.getLogger(ConsumerRecordProcessor.class);

    /**
     * Used for local Avro schemas and for every Confluent record.
     */
    private final @NotNull AvroPublishMapper avroMapper;
    /**
     * Used for local JSON schemas and for mappings without a schema, where the value is not
     * decoded.
     */
    private final @NotNull JsonPublishMapper jsonMapper;
    private final @NotNull PublishService publishService;

    public ConsumerRecordProcessor(
            final @NotNull AvroPublishMapper avroMapper,
            final @NotNull JsonPublishMapper jsonMapper,
            final @NotNull PublishService publishService) {
        this.avroMapper = avroMapper;
        this.jsonMapper = jsonMapper;
        this.publishService = publishService;
    }

    /**
     * A record that does not decode is counted invalid and skipped.
     *
     * @return completes when every publish of the batch completed; fails when one failed
     */
    public @NotNull CompletableFuture<Void> process(
            final @NotNull ExecutorHandle taskInfo,
            final @NotNull MappingCache cache,
            final @NotNull ConsumerRecords<byte[], byte[]> records,
            final @NotNull MappingConfig mappingConfig,
            final @NotNull MappingMetrics metrics,
            final @Nullable TracerProvider tracerProvider,
            final boolean tracingEnabled,
            final @Nullable Instant receivedTimestamp) {
        // One future per record, so the returned future waits for every record.
        final List<CompletableFuture<Void>> batch = new ArrayList<>();
        for (final ConsumerRecord<byte[], byte[]> record : records) {
            // The context can be null; the span handling below runs only when it is not.
            final Context context = TracingHelper.createRecordContext(
                    tracerProvider, record, tracingEnabled, receivedTimestamp, taskInfo);
            final List<CompletableFuture<Void>> published = new ArrayList<>();
            for (final PlatformPublish publish : map(record, cache, mappingConfig, context, metrics)) {
                // onPublished runs only after a publish completes normally; a failed publish skips
                // it and fails the record's future.
                published.add(publishService.publish(publish).thenRun(metrics::onPublished));
            }
            // With no publishes, as for an invalid record, allOf over an empty array is already
            // complete, so the record counts as done at once.
            final CompletableFuture<Void> recordDone = CompletableFuture.allOf(published.toArray(CompletableFuture[]::new));
            if (context != null) {
                // The record's span ends once all its publishes have settled, whether they
                // succeeded or failed, and is marked as an error if any failed.
                recordDone.whenComplete((result, throwable) -> {
                    final Span span = Span.fromContext(context);
                    if (throwable != null) {
                        span.recordException(throwable).setStatus(StatusCode.ERROR, "Publishing failed");
                    }
                    span.end();
                });
            }
            batch.add(recordDone);
        }
        // Completes only after every record future has completed, and completes exceptionally if
        // any of them did.
        return CompletableFuture.allOf(batch.toArray(CompletableFuture[]::new));
    }

    @SuppressWarnings("unchecked")
    private @NotNull List<PlatformPublish> map(
            final @NotNull ConsumerRecord<byte[], byte[]> record,
            final @NotNull MappingCache cache,
            final @NotNull MappingConfig mappingConfig,
            final @Nullable Context context,
            final @NotNull MappingMetrics metrics) {
        try {
            switch (mappingConfig.getSchemaRegistry()) {
                case LOCAL: {
                    // The local schema is looked up by the record's topic, and the type of the
                    // holder's settings decides between Avro and JSON decoding.
                    final SchemaHolder<?> holder = cache.getLocalSchema(record.topic());
                    if (holder.getDefinition() instanceof AvroSchemaSettings) {
                        return avroMapper.mapRecord(record, (SchemaHolder<AvroSchema>) holder, mappingConfig, context, metrics);
                    }
                    // Any definition that is not AvroSchemaSettings is taken as JSON, the other of
                    // the two kinds a holder carries.
                    return jsonMapper.mapRecord(record, (SchemaHolder<Schema>) holder, mappingConfig, context, metrics);
                }
                case CONFLUENT: {
                    final byte[] value = record.value();
                    // The Confluent wire format starts with a 0 byte followed by a 4-byte schema
                    // id, so values shorter than 5 bytes or with another first byte are rejected
                    // before any registry lookup.
                    if (value == null || value.length < 5 || value[0] != 0) {
                        throw new IllegalArgumentException("The value is not in the Confluent wire format.");
                    }
                    // Bytes 1 to 4 are read as a big-endian int, which is ByteBuffer's default
                    // order: 00 00 00 00 2A gives schema id 42.
                    return avroMapper.mapRecord(record, cache.getConfluentSchema(ByteBuffer.wrap(value, 1, 4).getInt()),
                            mappingConfig, context, metrics);
                }
                default:
                    // Without a schema the value is not decoded, so the JSON mapper gets a null
                    // object graph and uses configured values as written.
                    return jsonMapper.mapObjectGraph(null, mappingConfig, record, context, metrics);
            }
        } catch (final MappingCache.SchemaException | RuntimeException e) {
            // A schema lookup failure or any runtime failure while decoding or mapping makes only
            // this record invalid; the batch continues.
            LOG.warn("Not able to deserialize record value of topic '{}' at offset {} for kafka-to-mqtt mapping with id '{}'. Reason: {}",
                    record.topic(), record.offset(), mappingConfig.getId(), e.getMessage());
            metrics.onInvalid();
            // The empty list gives process an already completed future for this record.
            return List.of();
        }
    }
}
