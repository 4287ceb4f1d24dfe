/*
 * Runs one Kafka-to-MQTT transformer. A consumer is created for the cluster and mapping id, and a
 * TransformerRecordHandler on the executor passes each polled batch to PublishProcessor; the
 * per-partition TransformResults then decide which offsets are committed. For a successful
 * partition the commit goes one past its highest offset. For a failed partition the commit is its
 * lowest offset, and the consumer is repositioned with the consumer guard resumed or paused,
 * depending on whether manual commit is configured for the id. Topic changes arrive through
 * onConfigUpdate, which swaps the topic set and raises refreshRequested so the handler reloads on
 * its next refreshCache call.
 */
package app.kafka.pipeline;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.hivemq.commons.rate.limiter.RateLimiter;
import com.hivemq.platform.sdk.api.services.tracing.TracerProvider;
import com.hivemq.platform.sdk.api.services.tracing.TracingService;

import com.hivemq.extensions.kafka.ExtensionContext;
import config.model.KafkaClusterConfig;
import config.model.TopicWrapper;
import kafka.metrics.PipelineMetrics;
import hka.settings.ConsumerConfig;
import hka.task.MappingInfo;
import hka.task.TopicFilterFormatter;
import kafka.transform.PublishProcessor;
import kafka.transform.TransformResult;

import java.time.Instant;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransformerTask extends AbstractKafkaTask {

    private static final @NotNull Logger LOGGER = LoggerFactory.getLogger(TransformerTask.class);

    /**
     * Current topic set, returned by getTopicFilters and replaced as a whole by onConfigUpdate.
     */
    private final @NotNull AtomicReference<Set<TopicWrapper>> assignedTopics;
    // Transformer specific
    private final @NotNull RateLimiter rateLimiter;
    private final @NotNull TransformerRecordHandler recordHandler;
    private final @NotNull MappingInfo mappingInfo;
    /**
     * True when this mapping id is among the consumer config's manual-commit ids. It is decided
     * once at construction and chooses how seekOffsets repositions failed partitions.
     */
    private final boolean manualCommit;


    // Construction
    public TransformerTask(
            final @NotNull ExecutorService executorService,
            final @NotNull TracingService tracingService,
            final @NotNull ConsumerConfig consumerConfig,
            final @NotNull ExtensionContext extensionContext,
            final @NotNull MappingInfo mappingInfo,
            final @NotNull Set<TopicWrapper> initialTopics,
            final @NotNull KafkaClusterConfig clusterConfig,
            final @NotNull PipelineMetrics pipelineMetrics,
            final @NotNull PublishProcessor publishProcessor,
            final long currentPollDuration,
            final boolean isTracingEnabled,
            final @NotNull RateLimiter rateLimiter) {
        // The consumer is created here from the cluster config and mapping id, and mappingInfo
        // also serves as the task's executor handle.
        super(executorService, consumerConfig,
                extensionContext.createConsumer(clusterConfig, mappingInfo.getId()), pipelineMetrics,
                mappingInfo, tracingService, isTracingEnabled);
        assignedTopics = new AtomicReference<>(initialTopics);
        this.rateLimiter = rateLimiter;
        recordHandler = new TransformerRecordHandler(publishProcessor, currentPollDuration);
        this.mappingInfo = mappingInfo;
        manualCommit = consumerConfig.getManualCommitIds().contains(mappingInfo.getId());
    }

    /**
     * Unlike MappingTask, this initializes the consumer guard only when the handler is actually
     * submitted. On an executor that is already shut down, the task is marked stopped and shut
     * down without the guard being initialized.
     */
    public void start() {
        LOGGER.info(
                "Started kafka-to-mqtt transformer \"{}\" with {} and transformer class \"{}\" for Kafka Cluster \"{}\" (poll duration: {} ms).",
                taskInfo.getId(),
                TopicFilterFormatter.format(assignedTopics.get()),
                mappingInfo.getTransformerClass(),
                mappingInfo.getClusterName(),
                recordHandler.pollDuration.toMillis());
        if (executor.isShutdown() || executor.isTerminated()) {
            stopped.set(true);
            LOGGER.debug("Closing Kafka consumer for kafka-to-mqtt-transformer '{}' gracefully with a timeout of {} seconds.",
                    taskInfo.getId(),
                    pollDuration.toSeconds());
            shutdown();
        } else {
            consumerGuard.init();
            executor.submit(recordHandler);
        }
    }

    // Life cycle
    public void onConfigUpdate(final @NotNull Set<TopicWrapper> topics) {
        // Synchronizes on the object returned by taskInfo.getId(). refreshCache does not take this
        // lock, so it only orders this block against other code locking the same object.
        synchronized (taskInfo.getId()) {
            // The topics are stored before the flag is raised, so a handler that clears the flag
            // and reloads sees the new set.
            assignedTopics.set(topics);
            refreshRequested.set(true);
        }
    }

    @Override
    public @NotNull CompletableFuture<Void> stop() {
        LOGGER.info("Stopping Kafka-to-mqtt transformer {} with id '{}'.", taskInfo.getType(), taskInfo.getId());
        stopped.set(true);
        // The guard release waits on the handler's done future, while the caller receives
        // stopFuture.
        recordHandler.done.thenRun(consumerGuard::release);
        return stopFuture;
    }

    @Override
    @NotNull Set<TopicWrapper> getTopicFilters() {
        return assignedTopics.get();
    }

    @VisibleForTesting
    class TransformerRecordHandler extends RecordBatchHandler {

        private final @NotNull PublishProcessor publishProcessor;

        TransformerRecordHandler(
                final @NotNull PublishProcessor publishProcessor,
                final long pollDuration) {
            super(pollDuration);
            this.publishProcessor = publishProcessor;
        }

        @Override
        void processRecords(
                final @NotNull ConsumerRecords<byte[], byte[]> records,
                final @Nullable TracerProvider tracerProvider,
                final @Nullable Instant receivedTimestamp) {
            // Publishing is asynchronous, and onTransformed runs on the task's executor once the
            // batch future completes.
            publishProcessor.publishBatch(records, tracerProvider, tracingEnabled.get(), receivedTimestamp)
                    .whenCompleteAsync(this::onTransformed, executor);
        }

        @Override
        void refreshCache() {
            // compareAndSet clears the flag atomically before reload. An update that arrives
            // during the reload raises the flag again and causes another reload on the next call.
            if (refreshRequested.compareAndSet(true, false)) {
                reload();
            }
        }

        /**
         * On failure the error is logged through the rate limiter under a key made of the
         * transformer id and the exception class, and nothing is committed or repositioned. On
         * success, offsets are computed per partition and committed, then failed partitions are
         * repositioned. done is completed in every branch.
         */
        private void onTransformed(final @NotNull Map<TopicPartition, TransformResult> results, final @Nullable Throwable throwable) {
            if (throwable != null) {
                rateLimiter.execute(
                        "kafkaToMqtt_transformer_processing_" + taskInfo.getId() + "_" + throwable.getClass().getSimpleName(),
                        () -> {
                            LOGGER.error("{}: Exception while processing of records in transformer '{}': {}",
                                    "Example Stream Bridge",
                                    taskInfo.getId(),
                                    throwable.getClass().getSimpleName());
                            LOGGER.debug("{}: Original throwable: ", "Example Stream Bridge", throwable);
                        },
                        (count, timeframe) -> LOGGER.error("{}: Stop logging processing errors with the same reason for kafka-to-mqtt-transformer '{}' for {}s, because it appeared at least {} times.",
                            "Example Stream Bridge",
                                taskInfo.getId(),
                                timeframe.toSeconds(),
                                count));
                done.complete(null);
            } else {
                try {
                    final ImmutableMap<TopicPartition, OffsetAndMetadata> newOffsets = results.entrySet()
                            .stream()
                            .collect(ImmutableMap.toImmutableMap(Map.Entry::getKey, entry -> {
                                final TransformResult result = entry.getValue();
                                // A successful partition commits one past its last record; a
                                // failed one commits its first record so that it is read again.
                                // For example, success with maxOffset 41 commits 42, and failure
                                // with minOffset 30 commits 30.
                                final long committedOffset = result.isSuccess() ?
                                        result.getMaxOffset() + 1 :
                                        result.getMinOffset();
                                return new OffsetAndMetadata(committedOffset);
                            }));
                    // The commit is issued before seekOffsets, so the seek does not change the
                    // offsets being committed.
                    consumer.commitAsync(newOffsets, commitCallback);
                    seekOffsets(results, manualCommit);
                } catch (final Throwable throwableCaught) {
                    rateLimiter.execute(
                            "kafkaToMqtt_transformer_commitOffset_" + taskInfo.getId() + "_" + throwableCaught.getClass().getSimpleName(),
                            () -> {
                                LOGGER.info("{}: Exception occurred while calculating and committing of the new kafka offsets: '{}'.",
                                        "Example Stream Bridge",
                                        throwableCaught.getClass().getSimpleName());
                                LOGGER.debug("{}: Original throwable was: ", "Example Stream Bridge", throwableCaught);
                            },
                            (count, timeframe) -> LOGGER.info(
                                    "{}: Stop logging processing errors with the same reason for kafka-to-mqtt-transformer '{}' for {}s, because it appeared at least {} times.",
                                    "Example Stream Bridge",
                                    taskInfo.getId(),
                                    timeframe.toSeconds(),
                                    count));
                } finally {
                    done.complete(null);
                }
            }
        }

        /**
         * Only failed partitions are touched; successful ones keep the consumer's position after
         * the batch. For a failure with minOffset 30, manual commit seeks to 31 and resumes the
         * guard, and otherwise it seeks to 30 and pauses the guard. The guard call happens once
         * per failed partition, so several failures in one batch pause or resume it repeatedly.
         */
        private void seekOffsets(final @NotNull Map<TopicPartition, TransformResult> results, final boolean manualCommit) {
            for (final var entry : results.entrySet()) {
                if (!entry.getValue().isSuccess()) {
                    if (manualCommit) {
                        consumer.seek(entry.getKey(), entry.getValue().getMinOffset() + 1);
                        consumerGuard.resume();
                    } else {
                        consumer.seek(entry.getKey(), entry.getValue().getMinOffset());
                        consumerGuard.pause();
                    }
                }
            }
        }
    }
}
