/*
 * Runs the mapping's transformer over every polled record, one asynchronous task per
 * topic-partition on the given executor, and collects a TransformResult per partition. Within a
 * partition the records are transformed in order on one thread. The first throwing transformer
 * call stops that partition and yields an unsuccessful result that keeps the publishes of the
 * earlier records and starts at the failed record. Records with no output are counted as ignored,
 * and both empty results and failures are logged through the rate limiter. The batch future fails
 * only when a partition task throws outside the guarded transformer block, for example while
 * building the tracing context or the input record.
 */
package kafka.transform;

import com.google.common.collect.ImmutableList;
import com.hivemq.commons.rate.limiter.RateLimiter;
import com.hivemq.platform.sdk.api.services.publish.PlatformPublish;
import com.hivemq.platform.sdk.api.services.tracing.TracerProvider;

import kafka.builders.KafkaRecordBuilder;
import hka.task.MappingInfo;
import kafka.context.MappingContext;
import hka.inbound.TransformerInfo;
import kafka.records.ErrorSink;
import kafka.records.KafkaRecord;
import kafka.sdk.TransformerInput;
import kafka.sdk.TransformerOutput;
import kafka.tracing.TracingHelper;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.context.Context;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import kafka.metrics.PipelineMetrics;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.header.Header;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecordTransformer {

    private static final @NotNull Logger logger = LoggerFactory.getLogger(RecordTransformer.class);

    /**
     * Supplies the transformer and its class loader, read anew for every record.
     */
    private final @NotNull MappingContext context;
    private final @NotNull TransformerInfo transformerInfo;
    private final @NotNull PipelineMetrics metrics;
    private final @NotNull ErrorSink reporter;
    /**
     * Each partition becomes one task here, so this executor decides how many partitions run at
     * once.
     */
    private final @NotNull ExecutorService executor;
    private final @NotNull MappingInfo mappingInfo;
    /**
     * The empty-result logging and the failure logging both pass the same key, built from the
     * transformer id.
     */
    private final @NotNull RateLimiter rateLimiter;

    public RecordTransformer(
            final @NotNull MappingContext context,
            final @NotNull TransformerInfo transformerInfo,
            final @NotNull PipelineMetrics metrics,
            final @NotNull ErrorSink reporter,
            final @NotNull ExecutorService executor,
            final @NotNull MappingInfo mappingInfo,
            final @NotNull RateLimiter rateLimiter) {
        this.context = context;
        this.transformerInfo = transformerInfo;
        this.metrics = metrics;
        this.reporter = reporter;
        this.executor = executor;
        this.mappingInfo = mappingInfo;
        this.rateLimiter = rateLimiter;
    }

    /**
     * Starts every partition's task before waiting. It then completes with the filled map, or with
     * a failure from one of the partition futures.
     */
    public @NotNull CompletableFuture<Map<TopicPartition, TransformResult>> transformBatch(
            final @NotNull ConsumerRecords<byte[], byte[]> consumerRecords,
            final @Nullable TracerProvider tracerProvider,
            final boolean traceRequired,
            final @Nullable Instant lastRecordProcessedTimestamp) {
        final CompletableFuture<Map<TopicPartition, TransformResult>> future = new CompletableFuture<>();
        final Set<TopicPartition> recordsPartitions = consumerRecords.partitions();
        final ConcurrentHashMap<TopicPartition, TransformResult> results =
                new ConcurrentHashMap<>();

        // One slot per partition, filled by i in the order the set is iterated.
        final CompletableFuture<?>[] transformFutures =
                new CompletableFuture<?>[recordsPartitions.size()];
        int i = 0;
        for (final TopicPartition recordsPartition : recordsPartitions) {
            final CompletableFuture<TransformResult> partitionFuture = transformRecords(
                    consumerRecords.records(recordsPartition), tracerProvider, traceRequired,
                    lastRecordProcessedTimestamp);
            // Results are written from executor threads, hence the concurrent map; a partition
            // whose future failed never writes its entry.
            transformFutures[i++] = partitionFuture
                    .thenAccept(
                            transformResult -> results.put(recordsPartition, transformResult));
        }
        // allOf on an empty array completes at once, so an empty poll yields an empty map. A
        // partition that failed outside its transformer call fails the batch.
        CompletableFuture.allOf(transformFutures).whenComplete((result, throwable) -> {
            if (throwable != null) {
                future.completeExceptionally(throwable);
            } else {
                future.complete(results);
            }
        });

        return future;
    }

    private @NotNull CompletableFuture<TransformResult> transformRecords(
            final @NotNull List<ConsumerRecord<byte[], byte[]>> consumerRecords,
            final @Nullable TracerProvider tracerProvider,
            final boolean traceRequired,
            final @Nullable Instant lastRecordProcessedTimestamp) {
        // A separate future is needed because runAsync yields no value; the task completes this
        // one with its TransformResult.
        final CompletableFuture<TransformResult> future = new CompletableFuture<>();

        // runAsync hands an exception thrown outside the transformer call to the partition future.
        CompletableFuture.runAsync(() -> {
            // -1 marks that no offset has been seen yet, since Kafka offsets are never negative.
            // If the first record fails, maxOffset is still -1 and TransformResult raises it to
            // that record's offset.
            long maxOffset = -1;
            long minOffset = -1;
            final var publishesBuilder = ImmutableList.<PlatformPublish>builder();
            // Captured before the loop so each record can put the pool thread's own loader back
            // after the transformer call.
            final var currentClassLoader = Thread.currentThread().getContextClassLoader();
            for (final ConsumerRecord<byte[], byte[]> record : consumerRecords) {
                // Created outside the guarded block. It may be null, which every later use checks
                // before touching it.
                final Context tracingContext =
                        TracingHelper.createRecordContext(tracerProvider, record, traceRequired,
                                lastRecordProcessedTimestamp, mappingInfo);

                // minOffset is set before the transformer runs. maxOffset only moves after a
                // successful call. A failure reports the failed record as the min: offsets 10, 11,
                // 12 where 11 throws give min 11 and max 10, with the publishes of 10.
                if (minOffset < 0) {
                    minOffset = record.offset();
                } else {
                    minOffset = Math.min(minOffset, record.offset());
                }

                // The record is converted outside the guarded block, so a failure here fails the
                // whole partition future instead of producing an unsuccessful result.
                final TransformerInput input = new TransformerInput(toKafkaRecord(record), reporter);
                final TransformerOutput output = new TransformerOutput(tracingContext);

                // The guard avoids the class-name lookup when trace logging is off.
                if (logger.isTraceEnabled()) {
                    logger.trace("Transforming record from topic {}, partition {}, offset {} via transformer class {}.",
                            record.topic(),
                            record.partition(),
                            record.offset(),
                            context.getTransformer().getClass().getCanonicalName());
                }

                final Span transformerSpan =
                        TracingHelper.startTransformerSpan(tracerProvider, tracingContext, mappingInfo.getSpanName());
                try {
                    try {
                        // the transformer runs with its own class loader
                        Thread.currentThread().setContextClassLoader(context.getClassLoader());
                        context.getTransformer().transformKafkaToMqtt(input, output);
                    } finally {
                        // Restored in finally so that a throwing transformer does not leave the
                        // pooled thread on the transformer's class loader.
                        Thread.currentThread().setContextClassLoader(currentClassLoader);
                    }
                    // Reached only when the transformer returned. A record with empty output still
                    // advances maxOffset and so counts as processed.
                    maxOffset = Math.max(maxOffset, record.offset());
                    if (output.getPublishes().isEmpty()) {
                        // The first callback logs the empty result. The second receives the values
                        // it logs as the suppressed count and the pause length.
                        rateLimiter.execute("kafkaToMqtt_transformer_processing_" + transformerInfo.getId(), () -> {
                            logger.debug(
                                    "Kafka-to-mqtt transformer '{}' for record on kafka-topic '{}' produced an empty result. Discarding kafka record.",
                                    transformerInfo.getId(),
                                    record.topic());
                        }, (suppressed, time) -> {
                            logger.debug(
                                    "{}: Stop logging processing errors with the same reason for kafka-to-mqtt-transformer '{}' for {}s, because it appeared at least {} times.",
                                    "Example Connector",
                                    transformerInfo.getId(),
                                    time.toSeconds(),
                                    suppressed);
                        });
                        metrics.onIgnored();
                        if (tracingContext != null) {
                            // With no publish to finish it, the record's span ends here; records
                            // that produced publishes leave it open.
                            Span.fromContext(tracingContext).end();
                        }
                        if (transformerSpan != null) {
                            transformerSpan.addEvent("No Publishes created for Kafka record.");
                        }
                    }

                    // Ends the transformer span for empty and non-empty output alike, after the
                    // no-publishes event has been added.
                    if (transformerSpan != null) {
                        transformerSpan.end();
                    }

                    // Adding an empty list changes nothing, and the publishes keep record order
                    // within the partition.
                    publishesBuilder.addAll(output.getPublishes());
                } catch (final Throwable throwable) {
                    if (transformerSpan != null) {
                        transformerSpan.recordException(throwable);
                        transformerSpan.setStatus(StatusCode.ERROR);
                        transformerSpan.end();
                    }
                    // No publish ends the record's span either.
                    if (tracingContext != null) {
                        Span.fromContext(tracingContext).setStatus(StatusCode.ERROR).end();
                    }
                    rateLimiter.execute(
                            "kafkaToMqtt_transformer_processing_" + transformerInfo.getId(), () -> {
                                logger.error(
                                        "Transformer with id {} threw an unhandled {} with message {} while processing a record from topic {}, partition {} with offset {}."
                                                + " Transformers are responsible for their own exception handling.",
                                        transformerInfo.getId(),
                                        throwable.getClass().getSimpleName(),
                                        throwable.getMessage(),
                                        record.topic(),
                                        record.partition(),
                                        record.offset());
                                logger.debug("Original exception", throwable);
                            }, (suppressed, time) -> {
                                logger.error(
                                        "{}: Stop logging processing errors with the same reason for kafka-to-mqtt-transformer '{}' for {}s, because it appeared at least {} times.",
                                        "Example Connector",
                                        transformerInfo.getId(),
                                        time.toSeconds(),
                                        suppressed);
                            });
                    // Counted at most once per partition task, since the partition stops at its
                    // first failure.
                    metrics.onTransformationFailed();
                    // The partition's remaining records are skipped. The records before the
                    // failed one keep their publishes; the partition goes on at the failed record.
                    future.complete(new TransformResult(false, maxOffset, publishesBuilder.build(), record.offset()));
                    // Leaves the task without reaching the successful completion after the loop.
                    return;
                }
            }
            // All records went through. For offsets 5, 6 and 7 the result is successful with min 5
            // and max 7.
            future.complete(new TransformResult(true, maxOffset, publishesBuilder.build(), minOffset));
        }, executor).exceptionally(throwable -> {
            future.completeExceptionally(throwable);
            return null;
        });

        return future;
    }

    /**
     * A null key or value leaves that builder field unset, and every header is copied in order,
     * including repeated keys.
     */
    private @NotNull KafkaRecord toKafkaRecord(final @NotNull ConsumerRecord<byte[], byte[]> record) {
        final KafkaRecordBuilder builder = new KafkaRecordBuilder().topic(record.topic())
                .partition(record.partition())
                .timestamp(record.timestamp())
                .offset(record.offset());
        if (record.key() != null) {
            builder.key(record.key());
        }
        if (record.value() != null) {
            builder.value(record.value());
        }

        for (final Header header : record.headers().toArray()) {
            builder.header(header.key(), header.value());
        }

        return builder.build();
    }
}
