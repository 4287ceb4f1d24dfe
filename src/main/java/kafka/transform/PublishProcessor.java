/*
 * Transforms a polled batch with RecordTransformer, then sends each topic-partition's publishes
 * through the PublishService and completes with one TransformResult per partition. A
 * transformation failure fails the returned future, but publish failures do not. Each failed
 * publish is counted, logged and ends its trace span with an error. The whole partition's result
 * is then replaced by an unsuccessful one that starts at the partition's first polled offset, so
 * the partition is taken up again from there. The returned future completes once every partition's
 * publishes have settled.
 */
package kafka.transform;

import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.services.exception.RateLimitExceededException;
import com.hivemq.extension.sdk.api.services.publish.PublishService;
import com.hivemq.platform.sdk.api.services.publish.PlatformPublish;
import com.hivemq.platform.sdk.api.services.tracing.TracerProvider;

import hka.task.MappingInfo;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.context.Context;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import kafka.metrics.PipelineMetrics;

import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.common.TopicPartition;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PublishProcessor {

    private final static @NotNull Logger logger = LoggerFactory.getLogger(PublishProcessor.class);

    private final @NotNull RecordTransformer recordTransformer;
    private final @NotNull PublishService publishService;
    private final @NotNull PipelineMetrics metrics;
    private final @NotNull MappingInfo mappingInfo;

    public PublishProcessor(
            final @NotNull RecordTransformer recordTransformer,
            final @NotNull PublishService publishService,
            final @NotNull PipelineMetrics metrics,
            final @NotNull MappingInfo mappingInfo) {
        this.recordTransformer = recordTransformer;
        this.publishService = publishService;
        this.metrics = metrics;
        this.mappingInfo = mappingInfo;
    }

    /**
     * Returns at once with a future that only the asynchronous stages below complete.
     */
    public @NotNull CompletableFuture<Map<TopicPartition, TransformResult>> publishBatch(
            final @NotNull ConsumerRecords<byte[], byte[]> consumerRecords,
            final @Nullable TracerProvider tracerProvider,
            final boolean traceRequired,
            final @Nullable Instant lastRecordProcessedTimestamp) {
        // transforms all records and groups them by topic-partition
        final CompletableFuture<Map<TopicPartition, TransformResult>> transformBatchFuture =
                recordTransformer.transformBatch(consumerRecords, tracerProvider,
                        traceRequired, lastRecordProcessedTimestamp);

        // this is the final resulting future for the whole batch (transform and publish)
        final CompletableFuture<Map<TopicPartition, TransformResult>> transformAndPublishFuture =
                new CompletableFuture<>();

        // once the batch is transformed, publish it; a failed transformation fails the batch
        transformBatchFuture.whenComplete((recordsByTopicPartition, throwable) -> {
            // On a transformation failure recordsByTopicPartition is null, so the batch fails and
            // nothing is published.
            if (throwable != null) {
                transformAndPublishFuture.completeExceptionally(throwable);
                return;
            }
            // Sizes both the list of partition futures and the array handed to allOf at the end.
            int partitionsCount = recordsByTopicPartition.size();
            final ConcurrentHashMap<TopicPartition, TransformResult> publishResults =
                    new ConcurrentHashMap<>();
            final ArrayList<CompletableFuture<?>> publishBatchFutures =
                    new ArrayList<>(partitionsCount);

            // all records are fully transformed, now publish them topic-partition wise
            for (final var recordsByPartition : recordsByTopicPartition.entrySet()) {
                final ImmutableList<PlatformPublish> allPublishes =
                        recordsByPartition.getValue().getPublishes();
                final int publishesCount = allPublishes.size();
                // With zero publishes the array is empty and allOf completes at once, so a
                // partition whose records were all ignored keeps its transformation result.
                final CompletableFuture<?>[] currentPublishFutures =
                        new CompletableFuture<?>[publishesCount];
                // send the publishes of this topic-partition
                for (int i = 0; i < publishesCount; i++) {
                    final PlatformPublish publish = allPublishes.get(i);
                    // Read before publishing so that either callback can end the record's span; a
                    // null context means the publish is not traced.
                    final Context traceContext = publish.getTraceContext();
                    // The raw publish future goes into the array, not the stage returned by
                    // thenRun or exceptionally. A failed publish therefore still fails the
                    // partition's allOf below, even though its own handler returns null.
                    currentPublishFutures[i] = publishService.publish(publish);
                    currentPublishFutures[i]
                            .thenRun(() -> {
                                metrics.onPublished();

                                if (traceContext != null) {
                                    Span.fromContext(traceContext).end();
                                }
                            })
                            .exceptionally(throwableFromPublish -> {
                                // Failures reach exceptionally wrapped in a CompletionException by
                                // the thenRun stage, so the rate-limit check looks at the cause.
                                if (throwableFromPublish.getCause() instanceof RateLimitExceededException) {
                                    metrics.onRateLimited();
                                }
                                // Every failed publish counts as a failed transformation, whether
                                // or not it was rate limited.
                                metrics.onTransformationFailed();
                                logger.warn("Publishing failed with exception '{}'. Publish will be reprocessed.",
                                        throwableFromPublish.getClass().getSimpleName());
                                logger.debug("Original throwable was: ", throwableFromPublish);
                                if (traceContext != null) {
                                    Span.fromContext(traceContext).recordException(
                                            throwableFromPublish)
                                            .setStatus(StatusCode.ERROR,
                                                    "Publishing failed with exception")
                                            .end();
                                }
                                return null;
                            });
                }
                // aggregate all publish futures for a single topic-partition
                final CompletableFuture<Void> topicPartitionPublishesFinishedFuture =
                        CompletableFuture.allOf(currentPublishFutures)
                                .thenRun(() ->
                                        publishResults.put(recordsByPartition.getKey(), recordsByPartition.getValue()))
                                .exceptionally(throwableFromPublishBatch -> {
                                    logger.error("Failed mqtt PUBLISH for {} {}, because of '{}'.",
                                            mappingInfo.getKind(),
                                            mappingInfo.getId(),
                                            throwableFromPublishBatch.getMessage());
                                    if (logger.isDebugEnabled()) {
                                        logger.debug("Original exception", throwableFromPublishBatch);
                                    }
                                    // Polled again from the partition's first record: a failed
                                    // transformation moves the result's min offset past it.
                                    final long firstOffset =
                                            consumerRecords.records(recordsByPartition.getKey()).get(0).offset();
                                    // Both offsets are the first record's offset, and the
                                    // publishes already built are kept. For a first offset of 10
                                    // the result is unsuccessful with min 10 and max 10.
                                    publishResults.put(recordsByPartition.getKey(),
                                            new TransformResult(false,
                                                    firstOffset,
                                                    recordsByPartition.getValue().getPublishes(),
                                                    firstOffset));
                                    return null;
                                });
                // This future completes normally unless its handler throws. Success stores the
                // transformation result unchanged, including a false success flag from a
                // transformer failure, and failure stores the replacement result.
                publishBatchFutures.add(topicPartitionPublishesFinishedFuture);
            }

            // wait for the publishes of all topic-partitions
            CompletableFuture.allOf(publishBatchFutures.toArray(new CompletableFuture<?>[partitionsCount]))
                    .whenComplete((v, batchThrowable) -> {
                        // The partition handlers return null instead of throwing, so this logs
                        // only when an exceptionally handler itself threw; that partition may then
                        // be missing from the map.
                        if (batchThrowable != null) {
                            logger.info(
                                    "Exception while collecting of the publish futures: {}",
                                    batchThrowable.getClass().getSimpleName());
                        }
                        // Completes normally in every case and hands over the live map. The
                        // per-publish callbacks are not ordered against this, so metrics and spans
                        // may still be updating.
                        transformAndPublishFuture.complete(publishResults);
                    });
        });
        return transformAndPublishFuture;
    }
}
