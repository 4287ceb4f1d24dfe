/*
 * Holds the counters that every mapping and transformer pipeline adds to, plus a broker-count
 * gauge and counters named per schema registry, all kept in one injected Dropwizard
 * MetricRegistry. The fixed counters are looked up once in the constructor and handed out by
 * getters. The per-registry counters are looked up by name on each call. MappingMetrics and
 * TransformerMetrics update these shared counters next to their own per-pipeline ones.
 */
package kafka.metrics;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;

import kafka.monitoring.BrokerCountGauge;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.kafka.clients.admin.AdminClient;
import org.jetbrains.annotations.NotNull;

@Singleton
public class GlobalMetrics {

    /**
     * MappingMetrics increments this at request start and decrements it at request end, so it
     * reads as the number of mapping requests in progress rather than a running total.
     */
    private final @NotNull Counter mappingTotal;
    private final @NotNull Counter transformerTotal;
    private final @NotNull Counter rateLimitExceeded;
    private final @NotNull Counter incomingRecords;
    private final @NotNull Counter polledTotal;
    private final @NotNull Counter ignoredTotal;
    private final @NotNull Counter sendPublishesTotal;
    private final @NotNull Counter failedTotal;
    private final @NotNull Counter retryTotal;
    private final @NotNull MetricRegistry registry;

    @Inject
    public GlobalMetrics(final @NotNull MetricRegistry registry) {
        // MetricRegistry.counter returns the counter already registered under a name, so a second
        // GlobalMetrics over the same registry shares these counts instead of starting at zero.
        mappingTotal = registry.counter("kafka-extension.kafka-to-mqtt-mapping.total.count");
        transformerTotal = registry.counter("kafka-extension.kafka-to-mqtt-transformer.total.count");
        rateLimitExceeded = registry.counter("kafka-extension.kafka-to-mqtt.failure.rate-limiting.exceeded.count");
        polledTotal = registry.counter("kafka-extension.kafka-to-mqtt.total.polled-record.count");
        failedTotal = registry.counter("kafka-extension.kafka-to-mqtt.total.failed.count");
        ignoredTotal = registry.counter("kafka-extension.kafka-to-mqtt.total.ignored.count");
        incomingRecords = registry.counter("kafka-extension.kafka-consumer.incoming.record.count");
        retryTotal = registry.counter("kafka-extension.kafka-to-mqtt.total.retry.count");
        sendPublishesTotal = registry.counter("kafka-extension.kafka-to-mqtt.total.send-publishes.count");
        this.registry = registry;
    }

    public @NotNull Counter getMappingTotal() {
        return mappingTotal;
    }

    public @NotNull Counter getTransformerTotal() {
        return transformerTotal;
    }

    /**
     * MetricRegistry.register throws IllegalArgumentException when the name is already taken, so
     * calling this twice without unregisterBrokersGauge in between fails.
     */
    public void registerBrokersGauge(
            final @NotNull Map<String, AdminClient> clusterId2Clients) {
        registry.register(
                "kafka-extension.kafka-to-mqtt-mapping.kafka-brokers.count", new BrokerCountGauge(clusterId2Clients));
    }

    public void unregisterBrokersGauge() {
        // remove returns false and changes nothing when no gauge is registered, so this may be
        // called before any registration.
        registry.remove("kafka-extension.kafka-to-mqtt-mapping.kafka-brokers.count");
    }

    public @NotNull Counter getRateLimitExceeded() {
        return rateLimitExceeded;
    }

    public @NotNull Counter getFailedTotal() {
        return failedTotal;
    }

    public @NotNull Counter getIgnoredTotal() {
        return ignoredTotal;
    }

    public @NotNull Counter getIncomingRecords() {
        return incomingRecords;
    }

    public @NotNull Counter getPolledTotal() {
        return polledTotal;
    }

    public @NotNull Counter getRetryTotal() {
        return retryTotal;
    }

    public @NotNull Counter getSendPublishesTotal() {
        return sendPublishesTotal;
    }

    /**
     * Builds the name on every call. For registry name sr1 it is
     * kafka-extension.kafka-to-mqtt-mapping.sr1.schema.retry.count, and repeated calls get the
     * same counter back from the registry.
     */
    public @NotNull Counter getSchemaRetry(final @NotNull String registryName) {
        return registry.counter("kafka-extension.kafka-to-mqtt-mapping.[schema-registry-name].schema.retry.count"
                .replace("[schema-registry-name]", registryName));
    }

    /**
     * Unlike the retry counter, the two auth counters sit under the confluent-schema-registry
     * prefix, and the name is substituted exactly as given.
     */
    public @NotNull Counter getAuthFailed(final @NotNull String registryName) {
        return registry.counter("kafka-extension.confluent-schema-registry.[schema-registry-name].auth-failed.count".replace(
                "[schema-registry-name]", registryName));
    }

    public @NotNull Counter getAuthSuccessful(final @NotNull String registryName) {
        return registry.counter("kafka-extension.confluent-schema-registry.[schema-registry-name].auth-successful.count".replace(
                "[schema-registry-name]", registryName));
    }
}
