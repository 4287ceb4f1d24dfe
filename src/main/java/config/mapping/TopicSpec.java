/*
 * Holds one immutable mqtt-to-kafka mapping entry that JaVers compares between two configurations.
 * Entries are matched by id. The referenced cluster is left out of the diff and stands in only
 * through its copied id. All other fields, including the Kafka topic, filters, acks, size limit,
 * headers and tracing, take part in the comparison.
 */
package config.mapping;

import config.model.AckLevel;
import config.model.KafkaClusterConfig;
import config.model.KafkaHeader;
import config.model.OutboundTracing;

import java.util.List;
import java.util.Set;

import org.javers.core.metamodel.annotation.DiffIgnore;
import org.javers.core.metamodel.annotation.Id;
import org.javers.core.metamodel.annotation.TypeName;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An mqtt-to-kafka mapping: publishes that match its topic filters are written to its Kafka topic.
 */
@TypeName("MqttToKafkaMapping")
public class TopicSpec {

    /**
     * JaVers pairs old and new mappings by this id; changing it reads as one mapping removed and
     * another added.
     */
    @Id
    private final @NotNull String id;
    private final @NotNull String kafkaClusterId;
    /**
     * Excluded from the diff, so edits to the cluster itself do not mark this mapping as changed;
     * kafkaClusterId carries the link instead.
     */
    @DiffIgnore
    private final @NotNull KafkaClusterConfig cluster;
    private final @NotNull Set<String> topicFilters;
    private final @NotNull String kafkaTopic;
    private final @NotNull AckLevel acks;
    /**
     * Nullable, so callers must null-check it before unboxing.
     */
    private final @Nullable Integer maxRequestSizeBytes;
    private final @NotNull List<KafkaHeader> headers;
    private final @NotNull OutboundTracing tracing;

    /**
     * Stores the collections as given, without copies or checks; the getters return the same set
     * and list, so changes made by the caller stay visible.
     */
    public TopicSpec(
            final @NotNull String id,
            final @NotNull KafkaClusterConfig cluster,
            final @NotNull Set<String> topicFilters,
            final @NotNull String kafkaTopic,
            final @NotNull AckLevel acks,
            final @Nullable Integer maxRequestSizeBytes,
            final @NotNull List<KafkaHeader> headers,
            final @NotNull OutboundTracing tracing) {
        this.id = id;
        // Depends on a non-null cluster, since getId is called on it before anything is stored.
        this.kafkaClusterId = cluster.getId();
        this.cluster = cluster;
        this.topicFilters = topicFilters;
        this.kafkaTopic = kafkaTopic;
        this.acks = acks;
        this.maxRequestSizeBytes = maxRequestSizeBytes;
        this.headers = headers;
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

    public @NotNull Set<String> getTopicFilters() {
        return topicFilters;
    }

    public @NotNull String getKafkaTopic() {
        return kafkaTopic;
    }

    public @NotNull AckLevel getAcks() {
        return acks;
    }

    public @Nullable Integer getMaxRequestSizeBytes() {
        return maxRequestSizeBytes;
    }

    public @NotNull List<KafkaHeader> getHeaders() {
        return headers;
    }

    public @NotNull OutboundTracing getTracing() {
        return tracing;
    }
}
