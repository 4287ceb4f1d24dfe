/*
 * Builds a TransformerTask with its own processing chain for each transformer config. Each call
 * creates a MappingInfo from the transformer id, the mapping context id, the transformer class and
 * the cluster name, a TransformerMetrics registered in the shared metric registry, and a
 * PublishProcessor wrapping a RecordTransformer with an ErrorSink for the cluster. The injected
 * executors, publish service, tracing service, rate limiter and consumer settings are shared by
 * every task this factory creates. The metrics, transformer, error sink and publish processor are
 * new for each call.
 */
package app.kafka.pipeline;

import com.codahale.metrics.MetricRegistry;
import com.hivemq.commons.rate.limiter.RateLimiter;
import com.hivemq.extension.sdk.api.services.publish.PublishService;
import com.hivemq.platform.sdk.api.services.tracing.TracingService;

import com.hivemq.extensions.kafka.ExtensionContext;
import kafka.context.MappingContext;
import kafka.records.ErrorSink;
import kafka.monitoring.ForwardingConfig;
import hka.inbound.TransformerInfo;
import kafka.metrics.GlobalMetrics;
import kafka.metrics.TransformerMetrics;
import hka.settings.ConsumerConfig;
import hka.task.MappingInfo;
import kafka.transform.PublishProcessor;
import kafka.transform.RecordTransformer;

import java.util.concurrent.ExecutorService;

import javax.inject.Inject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TransformerTaskFactory {

    @Inject
    public TransformerTaskFactory(
            final @NotNull ExecutorService consumerExecutor,
            final @NotNull ExecutorService processorExecutor,
            final @NotNull PublishService publishService,
            final @NotNull TracingService tracingService,
            final @NotNull ConsumerConfig consumerConfig,
            final @NotNull ExtensionContext extensionContext,
            final @NotNull GlobalMetrics globalMetrics,
            final @Nullable ForwardingConfig forwardingConfig,
            final @NotNull RateLimiter rateLimiter,
            final @NotNull MetricRegistry metricRegistry) {
        this.consumerExecutor = consumerExecutor;
        this.processorExecutor = processorExecutor;
        this.publishService = publishService;
        this.tracingService = tracingService;
        this.consumerConfig = consumerConfig;
        this.extensionContext = extensionContext;
        this.globalMetrics = globalMetrics;
        this.forwardingConfig = forwardingConfig;
        // Read once here, and the same value is used for every task this factory creates.
        this.pollDuration = consumerConfig.getPollDuration();
        this.rateLimiter = rateLimiter;
        this.metricRegistry = metricRegistry;
    }

    private final @NotNull ExecutorService consumerExecutor;
    private final @NotNull ExecutorService processorExecutor;
    private final @NotNull PublishService publishService;
    private final @NotNull TracingService tracingService;
    private final @NotNull ConsumerConfig consumerConfig;
    private final @NotNull ExtensionContext extensionContext;
    private final @NotNull GlobalMetrics globalMetrics;
    private final @Nullable ForwardingConfig forwardingConfig;
    private final long pollDuration;
    private final @NotNull RateLimiter rateLimiter;
    private final @NotNull MetricRegistry metricRegistry;


    public @NotNull TransformerTask createTransformer(
            final @NotNull TransformerInfo transformerConfig,
            final @NotNull MappingContext mappingContext) {
        final var clusterConfig = transformerConfig.getCluster();
        // One MappingInfo instance is shared by the RecordTransformer, the PublishProcessor and
        // the task, so all three report the same id and context.
        final var mappingInfo = new MappingInfo(transformerConfig.getId(), mappingContext.getContextId(), transformerConfig.getTransformerClass(), clusterConfig.getName());
        // Metrics are keyed by the transformer id and the cluster id; the same instance is handed
        // to the transformer, the publisher and the task.
        final var pipelineMetrics =
                new TransformerMetrics(globalMetrics, forwardingConfig, transformerConfig.getId(),
                        clusterConfig.getId(), metricRegistry);

        final var publishProcessor = new PublishProcessor(
                new RecordTransformer(mappingContext,
                        transformerConfig,
                        pipelineMetrics,
                        new ErrorSink(clusterConfig.getId(), clusterConfig.getName()),
                        processorExecutor, mappingInfo, rateLimiter),
                publishService,
                pipelineMetrics,
                mappingInfo);

        // The task receives the cluster config so that its consumer is created for that cluster.
        // The tracing flag is read once from the transformer's sampling setting.
        return new TransformerTask(
                consumerExecutor,
                tracingService,
                consumerConfig,
                extensionContext,
                mappingInfo,
                transformerConfig.getTopics(),
                clusterConfig,
                pipelineMetrics,
                publishProcessor,
                pollDuration,
                transformerConfig.getTracing().getSampling().isEnabled(),
                rateLimiter);
    }
}
