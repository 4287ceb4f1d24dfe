/*
 * Describes one Kafka-to-MQTT mapping bound from XML: which Kafka cluster and which topics or
 * patterns to read, which MQTT topics to publish to, and how to build the outgoing message. Unlike
 * the auth entities it uses field access, so every non-static, non-transient field is bound, not
 * only the annotated ones. Several fields start with defaults (an empty MQTT topic set, NONE
 * schema registry, fresh publish-field and tracing entities) that remain when the XML omits those
 * elements. The getters return the live fields, so changing a returned set changes this entity.
 */
package com.hivemq.extensions.kafka.configuration.entities.kafkatomqtt;

import com.hivemq.extensions.kafka.configuration.entities.KafkaPatternWrapperEntity;
import com.hivemq.extensions.kafka.configuration.entities.KafkaTopicOrPatternEntity;
import com.hivemq.extensions.kafka.configuration.entities.KafkaTopicWrapperEntity;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlElements;
import jakarta.xml.bind.annotation.XmlType;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * The empty propOrder lets the child elements appear in any order within the mapping element.
 */
@XmlType(propOrder = {})
@XmlAccessorType(XmlAccessType.FIELD)
public class KafkaToMqttMappingEntity {

    @XmlElement(name = "id", required = true)
    private @NotNull String id;

    @XmlElement(name = "cluster-id", required = true)
    private @NotNull String kafkaClusterId;

    // Each mqtt-topic sits inside an mqtt-topics wrapper; being a Set, repeated topics collapse to
    // one entry and document order is not kept. Without the wrapper the initial empty set remains.
    @XmlElementWrapper(name = "mqtt-topics")
    @XmlElement(name = "mqtt-topic")
    private @NotNull Set<String> mqttTopics = new HashSet<>();

    // Each child is either kafka-topic-pattern or kafka-topic, unmarshalled into the matching
    // wrapper class and stored together under their shared KafkaTopicOrPatternEntity type. Unlike
    // mqttTopics it has no initializer, so its value comes only from the XML or the setter.
    @XmlElementWrapper(name = "kafka-topics")
    @XmlElements({
        @XmlElement(name = "kafka-topic-pattern", type = KafkaPatternWrapperEntity.class),
        @XmlElement(name = "kafka-topic", type = KafkaTopicWrapperEntity.class)
    })
    private @NotNull Set<KafkaTopicOrPatternEntity> kafkaTopicOrPatterns;

    // The initializer covers a missing element, while defaultValue covers one that is present but
    // empty, so both cases give NONE.
    @XmlElement(name = "use-schema-registry", defaultValue = "NONE")
    private @NotNull SchemaRegistryEnumEntity schemaRegistryEnum = SchemaRegistryEnumEntity.NONE;

    @XmlElement(name = "mqtt-publish-fields")
    private @NotNull MqttPublishFieldsEntity mqttPublishFields = new MqttPublishFieldsEntity();

    // Null unless an mqtt-payload element is given; no default is set here.
    @XmlElement(name = "mqtt-payload")
    private @Nullable String mqttPayload;

    // Starts as a default tracing entity, so a mapping without a tracing element still yields one
    // with default sampling.
    @XmlElement(name = "tracing")
    private @NotNull KafkaToMqttTracingEntity kafkaToMqttTracingEntity = new KafkaToMqttTracingEntity();

    public @NotNull String getId() {
        return id;
    }

    public @NotNull String getKafkaClusterId() {
        return kafkaClusterId;
    }

    public @NotNull Set<String> getMqttTopics() {
        return mqttTopics;
    }

    public @NotNull SchemaRegistryEnumEntity getSchemaRegistryEnum() {
        return schemaRegistryEnum;
    }

    public @NotNull MqttPublishFieldsEntity getMqttPublishFields() {
        return mqttPublishFields;
    }

    public @Nullable String getMqttPayload() {
        return mqttPayload;
    }

    public @NotNull KafkaToMqttTracingEntity getTracingEntity() {
        return kafkaToMqttTracingEntity;
    }

    public @NotNull Set<KafkaTopicOrPatternEntity> getKafkaTopicOrPatterns() {
        return kafkaTopicOrPatterns;
    }

    @VisibleForTesting
    public void setId(final @NotNull String id) {
        this.id = id;
    }

    @VisibleForTesting
    public void setKafkaClusterId(final @NotNull String kafkaClusterId) {
        this.kafkaClusterId = kafkaClusterId;
    }

    // Replaces the whole set rather than adding to it, so the caller's set becomes the live field.
    @VisibleForTesting
    public void setMqttTopics(final @NotNull Set<String> mqttTopics) {
        this.mqttTopics = mqttTopics;
    }

    @VisibleForTesting
    public void setKafkaTopicOrPatterns(final @NotNull Set<KafkaTopicOrPatternEntity> kafkaTopicOrPatterns) {
        this.kafkaTopicOrPatterns = kafkaTopicOrPatterns;
    }

    @VisibleForTesting
    public void setSchemaRegistryEnum(final @NotNull SchemaRegistryEnumEntity schemaRegistryEnum) {
        this.schemaRegistryEnum = schemaRegistryEnum;
    }

    @VisibleForTesting
    public void setMqttPublishFields(final @NotNull MqttPublishFieldsEntity mqttPublishFields) {
        this.mqttPublishFields = mqttPublishFields;
    }

    @VisibleForTesting
    public void setMqttPayload(final @NotNull String mqttPayload) {
        this.mqttPayload = mqttPayload;
    }

    @VisibleForTesting
    public void setKafkaToMqttTracingEntity(final @NotNull KafkaToMqttTracingEntity kafkaToMqttTracingEntity) {
        this.kafkaToMqttTracingEntity = kafkaToMqttTracingEntity;
    }
}
