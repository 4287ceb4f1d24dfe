/*
 * Holds one kafka-to-mqtt mapping's configuration: id, cluster, Kafka topics or patterns, MQTT
 * topics, schema-registry choice, publish fields, payload and tracing. The JaVers annotations fix
 * how old and new versions are matched and how each changed property is labelled. The record
 * processor reads the schema-registry choice to pick a decoder, and the publish mapper reads the
 * MQTT topics, payload and publish fields to build each publish.
 */
package hka.mapping;

import com.hivemq.extensions.kafka.configuration.entities.kafkatomqtt.SchemaRegistryEnumEntity;

import config.model.KafkaClusterConfig;
import config.model.MqttPublishFields;
import config.model.MqttTopicWrapper;
import config.model.TopicWrapper;
import config.model.Tracing;

import java.util.Set;

import org.javers.core.metamodel.annotation.DiffIgnore;
import org.javers.core.metamodel.annotation.Id;
import org.javers.core.metamodel.annotation.PropertyName;
import org.javers.core.metamodel.annotation.TypeName;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A kafka-to-mqtt mapping: the records of its Kafka topics become publishes on its MQTT topics.
 */
@TypeName("KafkaToMqttMapping")
public class MappingConfig {

    /**
     * JaVers diffs two configurations with the same id as one mapping; a new id counts as a
     * removed and an added mapping.
     */
    @Id
    private final @NotNull String id;
    /**
     * The cluster's id is copied at construction, so a switch to another cluster still appears in
     * the diff although the cluster object is ignored.
     */
    private final @NotNull String clusterId;
    /**
     * A change of the cluster reaches the mapping through the cluster's own changes.
     */
    @DiffIgnore
    private final @NotNull KafkaClusterConfig cluster;
    @PropertyName("KafkaTopicOrPattern")
    private final @NotNull Set<TopicWrapper> topics;
    @PropertyName("MqttTopics")
    private final @NotNull Set<MqttTopicWrapper> mqttTopics;
    /**
     * Chooses how the processor reads record values: no schema, a local schema looked up per
     * topic, or a Confluent registry schema.
     */
    @PropertyName("SchemaRegistryEnum")
    private final @NotNull SchemaRegistryEnumEntity schemaRegistry;
    /**
     * Written into every publish of the mapping; values in it may refer to the decoded record.
     */
    @PropertyName("MqttPublishFields")
    private final @NotNull MqttPublishFields publishFields;
    /**
     * When null, the record value bytes become the payload unchanged; otherwise this text is
     * resolved, either directly or as a reference into the decoded value.
     */
    @PropertyName("MqttPayload")
    private final @Nullable String payload;
    private final @NotNull Tracing tracing;

    public MappingConfig(
            final @NotNull String id,
            final @NotNull KafkaClusterConfig cluster,
            final @NotNull Set<TopicWrapper> topics,
            final @NotNull Set<MqttTopicWrapper> mqttTopics,
            final @NotNull SchemaRegistryEnumEntity schemaRegistry,
            final @NotNull MqttPublishFields publishFields,
            final @Nullable String payload,
            final @NotNull Tracing tracing) {
        this.id = id;
        this.clusterId = cluster.getId();
        this.cluster = cluster;
        this.topics = topics;
        this.mqttTopics = mqttTopics;
        this.schemaRegistry = schemaRegistry;
        this.publishFields = publishFields;
        this.payload = payload;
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

    /**
     * The name is read from the cluster on each call rather than stored.
     */
    public @NotNull String getClusterName() {
        return cluster.getName();
    }

    public @NotNull Set<TopicWrapper> getTopics() {
        return topics;
    }

    public @NotNull Set<MqttTopicWrapper> getMqttTopics() {
        return mqttTopics;
    }

    public @NotNull SchemaRegistryEnumEntity getSchemaRegistry() {
        return schemaRegistry;
    }

    public @NotNull MqttPublishFields getPublishFields() {
        return publishFields;
    }

    /**
     * @return what becomes the MQTT payload, or null for the record value as it is
     */
    public @Nullable String getPayload() {
        return payload;
    }

    public @NotNull Tracing getTracing() {
        return tracing;
    }
}
