/*
 * Holds one kafka-to-mqtt transformer's id, cluster, transformer class, Kafka topics or patterns
 * and tracing. The JaVers annotations decide how two configurations of it are compared: the id
 * identifies the entity, the topic set is reported under a fixed property name, and the cluster
 * object itself is left out of the diff.
 */
package hka.inbound;

import config.model.KafkaClusterConfig;
import config.model.TopicWrapper;
import config.model.Tracing;

import java.util.Set;

import org.javers.core.metamodel.annotation.DiffIgnore;
import org.javers.core.metamodel.annotation.Id;
import org.javers.core.metamodel.annotation.PropertyName;
import org.javers.core.metamodel.annotation.TypeName;
import org.jetbrains.annotations.NotNull;

/**
 * A kafka-to-mqtt transformer: its transformer class turns the records of its Kafka topics into
 * publishes.
 */
@TypeName("KafkaToMqttTransformer")
public class TransformerInfo {

    /**
     * JaVers matches old and new instances by this id, so a changed id shows up as one transformer
     * removed and another added.
     */
    @Id
    private final @NotNull String id;
    /**
     * The cluster's id is copied at construction, so moving to another cluster still shows in the
     * diff even though the cluster object below is ignored.
     */
    private final @NotNull String clusterId;
    @DiffIgnore
    private final @NotNull KafkaClusterConfig cluster;
    private final @NotNull String transformerClass;
    @PropertyName("KafkaTopicOrPattern")
    private final @NotNull Set<TopicWrapper> topics;
    private final @NotNull Tracing tracing;

    public TransformerInfo(
            final @NotNull String id,
            final @NotNull KafkaClusterConfig cluster,
            final @NotNull String transformerClass,
            final @NotNull Set<TopicWrapper> topics,
            final @NotNull Tracing tracing) {
        this.id = id;
        this.clusterId = cluster.getId();
        this.cluster = cluster;
        this.transformerClass = transformerClass;
        this.topics = topics;
        this.tracing = tracing;
    }

    public @NotNull String getId() {
        return id;
    }

    public @NotNull String getClusterId() {
        return clusterId;
    }

    public @NotNull KafkaClusterConfig getCluster() {
        return cluster;
    }

    public @NotNull String getTransformerClass() {
        return transformerClass;
    }

    public @NotNull Set<TopicWrapper> getTopics() {
        return topics;
    }

    public @NotNull Tracing getTracing() {
        return tracing;
    }
}
