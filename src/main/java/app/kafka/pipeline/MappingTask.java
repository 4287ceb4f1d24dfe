/*
 * Runs one Kafka-to-MQTT mapping. A consumer is created for the mapping's cluster and id, and a
 * MappingRecordHandler submitted to the executor passes each polled batch to the
 * ConsumerRecordProcessor, together with the MappingCache and the handler's own copy of the
 * mapping config. Config updates are published through an AtomicReference and a changed flag, and
 * the handler picks them up in refreshCache by invalidating the cache and swapping its copy. Each
 * batch completion runs on the executor and either logs a rate-limited error or commits offsets
 * asynchronously, then completes the handler's done future.
 */
package app.kafka.pipeline;

import com.google.common.annotations.VisibleForTesting;
import com.hivemq.commons.rate.limiter.RateLimiter;
import com.hivemq.platform.sdk.api.services.tracing.TracerProvider;
import com.hivemq.platform.sdk.api.services.tracing.TracingService;

import com.hivemq.extensions.kafka.ExtensionContext;
import hka.cache.MappingCache;
import config.model.ExtensionConfig;
import config.model.TopicWrapper;
import hka.mapping.MappingConfig;
import kafka.metrics.MappingMetrics;
import hka.processing.ConsumerRecordProcessor;
import hka.settings.ConsumerConfig;
import hka.task.ExecutorHandle;
import hka.task.TopicFilterFormatter;

import java.time.Instant;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MappingTask extends AbstractKafkaTask {

    private static final @NotNull Logger LOGGER = LoggerFactory.getLogger(MappingTask.class);

    /**
     * Holds the latest mapping config and is written by onConfigUpdate. The handler copies it only
     * when configChanged is raised, so start, stop logging and getTopicFilters can see a newer
     * config than the one batches are currently processed with.
     */
    private final @NotNull AtomicReference<MappingConfig> mappingConfig = new AtomicReference<>();

    // Mapping specific

    /**
     * After a reload request via #onConfigUpdate this is set to true and notifies the record handler in the polling
     * loop.
     * It sets it back to false and then invalidates the cache.
     */
    private final @NotNull AtomicBoolean configChanged = new AtomicBoolean();
    private final @NotNull ConsumerRecordProcessor recordProcessor;
    private final @NotNull MappingMetrics mappingMetrics;
    private final @NotNull RateLimiter rateLimiter;
    /**
     * Cache handed to the record processor with every batch. It is initialized in start,
     * invalidated in refreshCache after a config change, and closed in stop.
     */
    private final @NotNull MappingCache cache;
    /**
     * Polling runnable built in the constructor. It is not final, so tests can replace it before
     * start submits it.
     */
    @VisibleForTesting
    @NotNull MappingRecordHandler recordHandler;

    /**
     * The Kafka consumer is created in the super call from the mapping's cluster and id, before
     * any field of this class is set. It therefore exists as soon as the task is constructed, even
     * if start is never called.
     */
    public MappingTask(
            final @NotNull ExecutorService executorService,
            final @NotNull TracingService tracingService,
            final @NotNull ConsumerConfig consumerConfig,
            final @NotNull ExtensionContext extensionContext,
            final @NotNull ExecutorHandle executorHandle,
            final @NotNull MappingConfig mappingConfig,
            final @NotNull MappingMetrics mappingMetrics,
            final @NotNull ConsumerRecordProcessor recordProcessor,
            final @NotNull MappingCache cache,
            final boolean enableTracing,
            final @NotNull RateLimiter rateLimiter) {
        super(executorService,
                consumerConfig,
                extensionContext.createConsumer(mappingConfig.getCluster(), mappingConfig.getId()),
                mappingMetrics,
                executorHandle,
                tracingService,
                enableTracing);
        this.mappingMetrics = mappingMetrics;
        this.rateLimiter = rateLimiter;
        this.mappingConfig.set(mappingConfig);
        this.cache = cache;
        this.recordProcessor = recordProcessor;
        // Must stay after mappingConfig is set, because the handler constructor reads its initial
        // config from that reference.
        this.recordHandler = new MappingRecordHandler(this, consumerConfig.getPollDuration());
    }

    /**
     * Initializes the cache and the consumer guard before anything else. It then submits the
     * handler, unless the executor is already shut down or terminated; in that case the task is
     * marked stopped and shut down without ever polling.
     */
    public void start() {
        cache.initialize();
        consumerGuard.init();
        final MappingConfig config = mappingConfig.get();
        LOGGER.info("Started kafka-to-mqtt mapping \"{}\" with {} for Kafka Cluster \"{}\" (poll duration: {} ms).",
                config.getId(),
                TopicFilterFormatter.format(mappingConfig.get().getTopics()),
                config.getClusterName(),
                recordHandler.pollDuration.toMillis());

        if (executor.isShutdown() || executor.isTerminated()) {
            stopped.set(true);
            LOGGER.debug("{}: Closing kafka-to-mqtt-mapping '{}' gracefully with a timeout of {} seconds.",
                    "Example Stream Bridge",
                    config.getId(),
                    pollDuration.toSeconds());
            shutdown();
        } else {
            executor.submit(recordHandler);
        }
    }

    @Override
    public @NotNull CompletableFuture<Void> stop() {
        LOGGER.info("Kafka-to-mqtt mapping with id '{}' gets stopped.", mappingConfig.get().getId());
        stopped.set(true);
        cache.close();
        // thenRun defers releasing the guard until stopFuture completes; if stopFuture is already
        // complete, release runs at once on the calling thread.
        stopFuture.thenRun(consumerGuard::release);
        return stopFuture;
    }

    /**
     * Config with no mapping for this id is ignored, and the old config stays active.
     */
    public void onConfigUpdate(final @NotNull ExtensionConfig extensionConfig) {
        // The lookup uses the id of the config currently held. If the new extension config has no
        // entry for that id, nothing changes and no flag is raised.
        final String id = mappingConfig.get().getId();
        final MappingConfig mapping = extensionConfig.findKafkaToMqttMapping(id);
        if (mapping != null) {
            // The config is stored before the flag is raised, so a handler that sees the flag
            // reads this config or a later one.
            mappingConfig.set(mapping);
            configChanged.set(true);
            LOGGER.trace("Notified kafka-to-mqtt-mapping '{}' of new config.", id);
        }
    }

    @Override
    @NotNull Set<TopicWrapper> getTopicFilters() {
        // Reads the latest config rather than the handler's copy, so after an update it reports
        // the new topics even before refreshCache has run.
        return mappingConfig.get().getTopics();
    }

    @VisibleForTesting
    class MappingRecordHandler extends RecordBatchHandler {

        private final @NotNull MappingTask task;
        /**
         * The config actually passed to the processor; only refreshCache replaces it.
         */
        private @NotNull MappingConfig currentConfig;

        MappingRecordHandler(
                final @NotNull MappingTask task,
                final long pollDuration) {
            super(pollDuration);
            this.task = task;
            currentConfig = task.mappingConfig.get();
        }

        @Override
        void processRecords(
                final @NotNull ConsumerRecords<byte[], byte[]> records,
                final @Nullable TracerProvider tracerProvider,
                final @Nullable Instant receivedTimestamp) {
            // Processing is asynchronous. The completion stage runs handleError on the task's
            // executor rather than on the thread that completed the processing future.
            task.recordProcessor.process(
                            taskInfo,
                            cache,
                            records,
                            currentConfig,
                            mappingMetrics,
                            tracerProvider,
                            tracingEnabled.get(),
                            receivedTimestamp)
                    .whenCompleteAsync(
                            (res, throwable) -> handleError(throwable),
                            task.executor);
        }

        /**
         * On failure the error is logged through the rate limiter under a key built from the
         * mapping id and the exception class, and no offsets are committed. For example, repeated
         * TimeoutExceptions in mapping m1 share the key
         * kafkaToMqtt_mapping_commitOffset_m1_TimeoutException and are throttled together, while
         * another exception class gets its own key. On success the batch's offsets are committed
         * asynchronously. In both branches done is completed, and finally ensures this even if
         * commitAsync throws.
         */
        private void handleError(final @Nullable Throwable throwable){
            if (throwable != null) {
                rateLimiter.execute(
                        "kafkaToMqtt_mapping_commitOffset_" + taskInfo.getId() + "_" + throwable.getClass().getSimpleName(),
                        () -> {
                            LOGGER.error("{}: Exception while processing of records in mapping '{}': {}",
                                    "Example Stream Bridge",
                                    task.taskInfo.getId(),
                                    throwable.getClass().getSimpleName());
                            LOGGER.debug("{}: Original throwable: ", "Example Stream Bridge", throwable);
                        },
                        (count, timeframe) -> LOGGER.error(
                                "{}: Stop logging processing errors with the same reason for kafka-to-mqtt-mapping '{}' for {}s, because it appeared at least {} times.",
                                "Example Stream Bridge",
                                taskInfo.getId(),
                                timeframe.toSeconds(),
                                count));
                done.complete(null);
            } else {
                try {
                    consumer.commitAsync(commitCallback);
                } finally {
                    done.complete(null);
                }
            }
        }

        @Override
        void refreshCache() {
            // A pending refresh request triggers reload first, and refreshRequested is cleared
            // only after reload returns.
            if (refreshRequested.get()) {
                reload();
                refreshRequested.set(false);
            }

            // The flag is cleared before the config is read, so an update arriving meanwhile
            // raises it again and is applied on the next call.
            if (task.configChanged.compareAndSet(true, false)) {
                // The cache is emptied before the new config is taken, so entries built under the
                // old config are dropped before the first batch that uses the new one.
                cache.invalidate();
                currentConfig = task.mappingConfig.get();
                LOGGER.trace("Cache for kafka-to-mqtt-mapping '{}' was invalidated.", currentConfig.getId());
            }
        }

    }
}
