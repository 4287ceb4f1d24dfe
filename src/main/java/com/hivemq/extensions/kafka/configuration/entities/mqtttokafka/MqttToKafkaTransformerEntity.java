/*
 * Binds one MQTT-to-Kafka transformer entry, pairing a transformer name with a cluster id, a set
 * of MQTT topic filters and the producer settings for acks, request size and tracing. With NONE
 * access only the annotated fields are read from XML, and the field initializers supply the values
 * for any optional element left out.
 */
package com.hivemq.extensions.kafka.configuration.entities.mqtttokafka;

import com.hivemq.extensions.kafka.configuration.entities.KafkaAcksEntity;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlType;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * An empty propOrder lets the elements appear in any order, and with NONE access only annotated
 * fields are bound.
 */
@XmlType(propOrder = {})
@XmlAccessorType(XmlAccessType.NONE)
public class MqttToKafkaTransformerEntity {

    //Unique id of the mapping
    @XmlElement(name = "id", required = true)
    private @NotNull String id;

    //Identifier to a defined kafka connection
    @XmlElement(name = "cluster-id", required = true)
    private @NotNull String kafkaClusterId;

    //The transformer to be executed for this mapping
    @XmlElement(name = "transformer", required = true)
    private @NotNull String transformer;

    //Defined mqtt topic filters
    @XmlElementWrapper(name = "mqtt-topic-filters", required = true)
    @XmlElement(name = "mqtt-topic-filter", required = true)
    private @NotNull Set<String> topicFilters = new HashSet<>();

    //Optional message acknowledgements when producing to kafka, default ONE
    @XmlElement(name = "kafka-acks", defaultValue = "ONE")
    private @NotNull KafkaAcksEntity kafkaAcks = KafkaAcksEntity.ONE;

    //Optional configurable maximum request size
    @XmlElement(name = "kafka-max-request-size-bytes")
    private @Nullable Integer maxRequestSizeBytes = null;

    //tracing section
    @XmlElement(name = "tracing")
    private @NotNull MqttToKafkaTracingEntity mqttToKafkaTracingEntity = new MqttToKafkaTracingEntity();

    public @NotNull String getId() {
        return id;
    }

    public @NotNull String getKafkaClusterId() {
        return kafkaClusterId;
    }

    // Only the transformer's name text is stored here, exactly as configured.
    public @NotNull String getTransformer() {
        return transformer;
    }

    // Starts as an empty HashSet, so it is not null when the mqtt-topic-filters wrapper is
    // missing; duplicate filters collapse to one entry.
    public @NotNull Set<String> getTopicFilters() {
        return topicFilters;
    }

    // Falls back to ONE from the field initializer when kafka-acks is omitted.
    public @NotNull KafkaAcksEntity getKafkaAcks() {
        return kafkaAcks;
    }

    // Null unless kafka-max-request-size-bytes is present; no range is checked here, so zero or
    // negative values pass through unchanged.
    public @Nullable Integer getMaxRequestSizeBytes() {
        return maxRequestSizeBytes;
    }

    // Defaults to a fresh tracing entity, so outbound propagation is enabled unless configured
    // otherwise.
    public @NotNull MqttToKafkaTracingEntity getTracingEntity() {
        return mqttToKafkaTracingEntity;
    }

    @VisibleForTesting
    public void setId(final @NotNull String id) {
        this.id = id;
    }

    @VisibleForTesting
    public void setKafkaClusterId(final @NotNull String kafkaClusterId) {
        this.kafkaClusterId = kafkaClusterId;
    }

    @VisibleForTesting
    public void setTransformer(final @NotNull String transformer) {
        this.transformer = transformer;
    }

    @VisibleForTesting
    public void setTopicFilters(final @NotNull Set<String> topicFilters) {
        // Stores the given set reference instead of a copy, so later changes to that set show
        // through getTopicFilters.
        this.topicFilters = topicFilters;
    }

    @VisibleForTesting
    public void setKafkaAcks(final @NotNull KafkaAcksEntity kafkaAcks) {
        this.kafkaAcks = kafkaAcks;
    }

    @VisibleForTesting
    public void setMaxRequestSizeBytes(final @Nullable Integer maxRequestSizeBytes) {
        this.maxRequestSizeBytes = maxRequestSizeBytes;
    }

    @VisibleForTesting
    public void setMqttToKafkaTracingEntity(final @NotNull MqttToKafkaTracingEntity mqttToKafkaTracingEntity) {
        this.mqttToKafkaTracingEntity = mqttToKafkaTracingEntity;
    }
}
