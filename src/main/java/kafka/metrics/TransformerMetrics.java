/*
 * Records the metrics of one Kafka-to-MQTT transformer through the PipelineMetrics callbacks, in
 * the same way as MappingMetrics but under transformer-id names. The constructor resolves the
 * per-cluster polled counter and the per-transformer timer and counters once. Each callback then
 * updates its own counter together with the matching shared counter in GlobalMetrics. Unlike the
 * mapping variant it counts retries, failed transformations, ignored records and rate limiting,
 * while invalid messages are not counted.
 */
package kafka.metrics;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;

import kafka.monitoring.ForwardingConfig;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TransformerMetrics implements PipelineMetrics {

    /**
     * Has the same name as the cluster counter in MappingMetrics, so mappings and transformers on
     * one cluster add to one count.
     */
    private final @NotNull Counter clusterPolled;
    private final @NotNull Timer latency;
    private final @NotNull Counter polledRecords;
    private final @NotNull Counter sendPublishes;
    private final @NotNull Counter failedTransformations;
    private final @NotNull Counter ignored;
    private final @NotNull Counter retries;
    private final @NotNull GlobalMetrics globalMetrics;
    private final @Nullable ForwardingConfig forwardingConfig;

    /**
     * For transformer id t1 the retry counter is
     * kafka-extension.kafka-to-mqtt-transformer.t1.retry.count.
     */
    public TransformerMetrics(
            final @NotNull GlobalMetrics globalMetrics,
            final @Nullable ForwardingConfig forwardingConfig,
            final @NotNull String transformerId,
            final @NotNull String clusterId,
            final @NotNull MetricRegistry registry) {
        this.globalMetrics = globalMetrics;
        this.forwardingConfig = forwardingConfig;
        clusterPolled = registry.counter("kafka-extension.kafka-cluster.[kafka-cluster].polled-record.count"
                .replace("[kafka-cluster]", clusterId));
        latency = registry.timer("kafka-extension.kafka-to-mqtt-transformer.[transformer-id].latency"
                .replace("[transformer-id]", transformerId));
        polledRecords = registry.counter("kafka-extension.kafka-to-mqtt-transformer.[transformer-id].polled-record.count"
                .replace("[transformer-id]", transformerId));
        sendPublishes = registry.counter("kafka-extension.kafka-to-mqtt-transformer.[transformer-id].send-publishes.count"
                .replace("[transformer-id]", transformerId));
        failedTransformations = registry.counter("kafka-extension.kafka-to-mqtt-transformer.[transformer-id].failed-transformation.count"
                .replace("[transformer-id]", transformerId));
        ignored = registry.counter("kafka-extension.kafka-to-mqtt-transformer.[transformer-id].ignored.count"
                .replace("[transformer-id]", transformerId));
        retries = registry.counter("kafka-extension.kafka-to-mqtt-transformer.[transformer-id].retry.count"
                .replace("[transformer-id]", transformerId));
    }

    @Override
    public void onRequestStart() {
        // Paired with onRequestEnd, which decrements the same counter; a start without an end
        // leaves the shared in-flight count one too high.
        globalMetrics.getTransformerTotal().inc();
    }

    @Override
    public void onRequestEnd() {
        globalMetrics.getTransformerTotal().dec();
    }

    @Override
    public @NotNull Timer.Context startTimer() {
        return latency.time();
    }

    @Override
    public void onPolled(final long count) {
        // Updates the same four counters as MappingMetrics.onPolled, so the polled and incoming
        // totals stay equal across both kinds of pipeline.
        polledRecords.inc(count);
        clusterPolled.inc(count);
        globalMetrics.getIncomingRecords().inc(count);
        globalMetrics.getPolledTotal().inc(count);
    }

    @Override
    public void onPublished() {
        sendPublishes.inc();
        globalMetrics.getSendPublishesTotal().inc();
    }

    @Override
    public void onInvalid() {
        // only relevant for mapping metrics
    }

    @Override
    public void onRetry() {
        retries.inc();
        globalMetrics.getRetryTotal().inc();
    }

    @Override
    public void onTransformationFailed() {
        // PublishProcessor also calls this for each failed publish, so the count covers publish
        // failures as well as transformer exceptions.
        failedTransformations.inc();
        globalMetrics.getFailedTotal().inc();
    }

    @Override
    public void onRateLimited() {
        // Only a global counter exists for rate limiting. PublishProcessor follows this call with
        // onTransformationFailed, so a rate-limited publish also counts as failed.
        globalMetrics.getRateLimitExceeded().inc();
    }

    @Override
    public void onIgnored() {
        ignored.inc();
        globalMetrics.getIgnoredTotal().inc();
    }

    @Override
    public @Nullable ForwardingConfig getForwardingConfig() {
        return forwardingConfig;
    }
}
