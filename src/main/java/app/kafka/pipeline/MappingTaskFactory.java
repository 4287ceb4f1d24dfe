/*
 * Builds one MappingTask per kafka-to-mqtt mapping config. Every task receives the same injected
 * executor, tracing service, extension context, consumer settings, record processor, cache and
 * rate limiter, while the config, metrics and executor handle differ per task. Because every task
 * gets the same MappingCache and ConsumerRecordProcessor instances, any state those objects hold
 * is shared across mappings.
 */
package app.kafka.pipeline;

import com.hivemq.commons.rate.limiter.RateLimiter;
import com.hivemq.platform.sdk.api.services.tracing.TracingService;

import com.hivemq.extensions.kafka.ExtensionContext;
import hka.cache.MappingCache;
import hka.mapping.MappingConfig;
import kafka.metrics.MappingMetrics;
import hka.processing.ConsumerRecordProcessor;
import hka.settings.ConsumerConfig;
import hka.task.ExecutorHandle;
import hka.task.TaskType;

import java.util.concurrent.ExecutorService;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.jetbrains.annotations.NotNull;

@Singleton
public class MappingTaskFactory {

    /**
     * Executor on which each created task runs its polling loop and its batch completions.
     */
    private final @NotNull ExecutorService consumerExecutor;
    private final @NotNull TracingService tracingService;
    private final @NotNull ExtensionContext extensionContext;
    private final @NotNull ConsumerConfig consumerConfig;
    private final @NotNull ConsumerRecordProcessor recordProcessor;
    /**
     * Single cache instance passed to every task this factory creates.
     */
    private final @NotNull MappingCache cache;
    private final @NotNull RateLimiter rateLimiter;

    @Inject
    MappingTaskFactory(
            final @NotNull ExecutorService consumerExecutor,
            final @NotNull TracingService tracingService,
            final @NotNull ExtensionContext extensionContext,
            final @NotNull ConsumerConfig consumerConfig,
            final @NotNull ConsumerRecordProcessor recordProcessor,
            final @NotNull MappingCache cache,
            final @NotNull RateLimiter rateLimiter) {
        this.consumerExecutor = consumerExecutor;
        this.tracingService = tracingService;
        this.extensionContext = extensionContext;
        this.consumerConfig = consumerConfig;
        this.recordProcessor = recordProcessor;
        this.cache = cache;
        this.rateLimiter = rateLimiter;
    }

    /**
     * The handle is typed TOPIC_MAPPING and keyed by the mapping id. The tracing flag is read once
     * here from the mapping's tracing sampling setting.
     */
    public @NotNull MappingTask createMapping(
            final @NotNull MappingConfig mappingConfig,
            final @NotNull MappingMetrics mappingMetrics) {
        // A new ExecutorHandle is made on each call. Two calls with the same config therefore
        // yield two tasks with separate handles, and each creates its own Kafka consumer in its
        // constructor.
        return new MappingTask(
                consumerExecutor,
                tracingService,
                consumerConfig,
                extensionContext,
                new ExecutorHandle(TaskType.TOPIC_MAPPING, mappingConfig.getId()),
                mappingConfig,
                mappingMetrics,
                recordProcessor,
                cache,
                mappingConfig.getTracing().getSampling().isEnabled(),
                rateLimiter);
    }
}
