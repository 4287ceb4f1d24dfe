/*
 * Records the metrics of one Kafka-to-MQTT mapping through the PipelineMetrics callbacks. The
 * constructor resolves a per-cluster polled counter and a per-mapping latency timer and counters
 * by putting the ids into fixed name templates. Each callback then updates the per-mapping counter
 * together with the matching shared counter in GlobalMetrics. Retry, failure, rate-limit and
 * ignore events do nothing here, and onRequestStart and onRequestEnd must come in pairs to keep
 * the shared in-flight count right.
 */
package kafka.metrics;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;

import kafka.monitoring.ForwardingConfig;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MappingMetrics implements PipelineMetrics {

    /**
     * Named by cluster id alone, so every mapping and transformer on the same cluster increments
     * one shared counter in the registry.
     */
    private final @NotNull Counter clusterPolled;
    private final @NotNull Timer latency;
    private final @NotNull Counter polledRecords;
    private final @NotNull Counter sendPublishes;
    private final @NotNull Counter invalidMessages;
    private final @NotNull GlobalMetrics globalMetrics;
    private final @Nullable ForwardingConfig forwardingConfig;

    /**
     * For mapping id m1 the timer is kafka-extension.kafka-to-mqtt-mapping.m1.latency, and two
     * instances with the same ids share the same registry metrics.
     */
    public MappingMetrics(
            final @NotNull GlobalMetrics globalMetrics,
            final @Nullable ForwardingConfig forwardingConfig,
            final @NotNull String mappingId,
            final @NotNull String clusterId,
            final @NotNull MetricRegistry registry) {
        this.globalMetrics = globalMetrics;
        this.forwardingConfig = forwardingConfig;
        clusterPolled = registry.counter("kafka-extension.kafka-cluster.[kafka-cluster].polled-record.count"
                .replace("[kafka-cluster]", clusterId));
        latency = registry.timer("kafka-extension.kafka-to-mqtt-mapping.[mapping-id].latency"
                .replace("[mapping-id]", mappingId));
        polledRecords = registry.counter("kafka-extension.kafka-to-mqtt-mapping.[mapping-id].polled-record.count"
                .replace("[mapping-id]", mappingId));
        sendPublishes = registry.counter("kafka-extension.kafka-to-mqtt-mapping.[mapping-id].send-publishes.count"
                .replace("[mapping-id]", mappingId));
        invalidMessages = registry.counter("kafka-extension.kafka-to-mqtt-mapping.[mapping-id].invalid-messages.count"
                .replace("[mapping-id]", mappingId));
    }

    @Override
    public void onRequestStart() {
        globalMetrics.getMappingTotal().inc();
    }

    @Override
    public void onRequestEnd() {
        globalMetrics.getMappingTotal().dec();
    }

    @Override
    public @NotNull Timer.Context startTimer() {
        // Latency is recorded only when the caller stops or closes the returned context.
        return latency.time();
    }

    @Override
    public void onPolled(final long count) {
        // One poll of n records adds n to four counters, so the global polled and incoming counts
        // move together.
        polledRecords.inc(count);
        clusterPolled.inc(count);
        globalMetrics.getPolledTotal().inc(count);
        globalMetrics.getIncomingRecords().inc(count);
    }

    /**
     * Same effect as calling onPublished count times, but not part of the PipelineMetrics
     * interface.
     */
    public void onPublishedBatch(final long count) {
        sendPublishes.inc(count);
        globalMetrics.getSendPublishesTotal().inc(count);
    }

    @Override
    public void onPublished() {
        sendPublishes.inc();
        globalMetrics.getSendPublishesTotal().inc();
    }

    @Override
    public void onInvalid() {
        // Counted per mapping only, because GlobalMetrics has no invalid-message counter.
        invalidMessages.inc();
    }

    @Override
    public void onRetry() {
        // only relevant for transformer metrics
    }

    @Override
    public void onTransformationFailed() {
        // only relevant for transformer metrics
    }

    @Override
    public void onRateLimited() {
        // only relevant for transformer metrics
    }

    @Override
    public void onIgnored() {
        // only relevant for transformer metrics
    }

    @Override
    public @Nullable ForwardingConfig getForwardingConfig() {
        return forwardingConfig;
    }
}
