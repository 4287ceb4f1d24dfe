/*
 * Holds one immutable mqtt-to-kafka transformer entry that JaVers can compare across two
 * configurations. The entry is matched by its id. The cluster object is left out of the diff. Only
 * the cluster's id, copied into a plain field, takes part, so moving the transformer to another
 * cluster shows up as a change here.
 */
package config.mapping;

import config.model.AckLevel;
import config.model.KafkaClusterConfig;
import config.model.OutboundTracing;

import java.util.Set;

import org.javers.core.metamodel.annotation.DiffIgnore;
import org.javers.core.metamodel.annotation.Id;
import org.javers.core.metamodel.annotation.TypeName;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An mqtt-to-kafka transformer: its transformer class turns the publishes that match its topic
 * filters into Kafka records.
 */
@TypeName("MqttToKafkaTransformer")
public class OutboundEntry {

    @Id
    private final @NotNull String id;
    private final @NotNull String kafkaClusterId;
    /**
     * Ignored by the diff, so changes inside the cluster's own settings are not reported on this
     * entry; only kafkaClusterId is compared.
     */
    @DiffIgnore
    private final @NotNull KafkaClusterConfig cluster;
    private final @NotNull String transformerClass;
    private final @NotNull Set<String> topicFilters;
    private final @NotNull AckLevel acks;
    /**
     * May be null, so callers must check it before unboxing.
     */
    private final @Nullable Integer maxRequestSizeBytes;
    private final @NotNull OutboundTracing tracing;

    /**
     * Stores the given set and tracing object as they are, without copying or checking them, so
     * later changes to the set show through getTopicFilters.
     */
    public OutboundEntry(
            final @NotNull String id,
            final @NotNull KafkaClusterConfig cluster,
            final @NotNull String transformerClass,
            final @NotNull Set<String> topicFilters,
            final @NotNull AckLevel acks,
            final @Nullable Integer maxRequestSizeBytes,
            final @NotNull OutboundTracing tracing) {
        this.id = id;
        // Calls cluster.getId(), so a null cluster fails here with a NullPointerException.
        this.kafkaClusterId = cluster.getId();
        this.cluster = cluster;
        this.transformerClass = transformerClass;
        this.topicFilters = topicFilters;
        this.acks = acks;
        this.maxRequestSizeBytes = maxRequestSizeBytes;
        this.tracing = tracing;
    }

    public @NotNull String getId() {
        return id;
    }

    public @NotNull String getKafkaClusterId() {
        return kafkaClusterId;
    }

    public @NotNull KafkaClusterConfig getCluster() {
        return cluster;
    }

    public @NotNull String getTransformerClass() {
        return transformerClass;
    }

    public @NotNull Set<String> getTopicFilters() {
        return topicFilters;
    }

    public @NotNull AckLevel getAcks() {
        return acks;
    }

    public @Nullable Integer getMaxRequestSizeBytes() {
        return maxRequestSizeBytes;
    }

    public @NotNull OutboundTracing getTracing() {
        return tracing;
    }
}
