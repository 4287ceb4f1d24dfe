/*
 * Binds one MQTT-to-Kafka mapping from XML: which topic filters feed which Kafka topic on which
 * cluster, with producer settings, tracing, record headers and an optional partition strategy.
 * JAXB fills the fields directly and omitted optional sections keep their initializers, so readers
 * get non-null acks, tracing and header list even when those elements are missing. The getters
 * hand out the stored objects themselves rather than copies.
 */
package com.hivemq.extensions.kafka.configuration.entities.mqtttokafka;

import com.hivemq.extensions.kafka.configuration.entities.KafkaAcksEntity;
import com.hivemq.extensions.kafka.configuration.entities.mqtttokafka.partitionstrategy.KafkaPartitionStrategyEntity;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementRef;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * An empty propOrder allows the mapping's child elements in any order.
 */
@XmlType(propOrder = {})
@XmlAccessorType(XmlAccessType.FIELD)
public class MqttToKafkaMappingEntity {

    //Unique id of the mapping
    @XmlElement(name = "id", required = true)
    private @NotNull String id;

    //Identifier to a defined kafka connection
    @XmlElement(name = "cluster-id", required = true)
    private @NotNull String kafkaClusterId;

    //Defined mqtt topic filters to map to a single kafka topic
    @XmlElementWrapper(name = "mqtt-topic-filters", required = true)
    @XmlElement(name = "mqtt-topic-filter")
    private @NotNull Set<String> topicFilters;

    //Kafka topic to handle all mqtt topic filters
    @XmlElement(name = "kafka-topic", required = true)
    private @NotNull String kafkaTopic;

    //message acknowledgements when producing to kafka
    @XmlElement(name = "kafka-acks")
    private @NotNull KafkaAcksEntity kafkaAcks = KafkaAcksEntity.ONE;

    //maximum request size when producing to kafka
    @XmlElement(name = "kafka-max-request-size-bytes")
    private @Nullable Integer maxRequestSizeBytes;

    //tracing section
    @XmlElement(name = "tracing")
    private @NotNull MqttToKafkaTracingEntity mqttToKafkaTracingEntity = new MqttToKafkaTracingEntity();

    //kafka-record-headers section, containing list of kafka-record-header
    @XmlElementWrapper(name = "kafka-record-headers")
    @XmlElementRef(required = false)
    private @NotNull List<KafkaHeaderEntity> kafkaHeaderEntities = new ArrayList<>();

    //partitionStrategy section
    @XmlElementRef(required = false)
    private @Nullable KafkaPartitionStrategyEntity kafkaPartitionStrategyEntity;

    public @NotNull String getId() {
        return id;
    }

    public @NotNull String getKafkaClusterId() {
        return kafkaClusterId;
    }

    // A Set, so a filter listed twice is kept once; with no initializer and required not enforced
    // at unmarshal time, this stays null if the mqtt-topic-filters wrapper is absent.
    public @NotNull Set<String> getTopicFilters() {
        return topicFilters;
    }

    public @NotNull String getKafkaTopic() {
        return kafkaTopic;
    }

    // ONE when kafka-acks is omitted, because the field initializer survives unmarshalling.
    public @NotNull KafkaAcksEntity getKafkaAcks() {
        return kafkaAcks;
    }

    // Null means no maximum request size was configured.
    public @Nullable Integer getMaxRequestSizeBytes() {
        return maxRequestSizeBytes;
    }

    // Never null after unmarshalling without a tracing element, since a default tracing entity is
    // created, and that default has outbound propagation enabled.
    public @NotNull MqttToKafkaTracingEntity getTracingEntity() {
        return mqttToKafkaTracingEntity;
    }

    // Items come from kafka-record-header elements inside the kafka-record-headers wrapper,
    // resolved through the element reference; the list is empty when the wrapper is absent.
    public @NotNull List<KafkaHeaderEntity> getKafkaHeaderEntities() {
        return kafkaHeaderEntities;
    }

    // Bound through an element reference with no wrapper, so the element name comes from the root
    // element declared for the referenced type, not from this field; null when no such element is
    // present.
    public @Nullable KafkaPartitionStrategyEntity getKafkaPartitionStrategyEntity() {
        return kafkaPartitionStrategyEntity;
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
    public void setTopicFilters(final @NotNull Set<String> topicFilters) {
        this.topicFilters = topicFilters;
    }

    @VisibleForTesting
    public void setKafkaTopic(final @NotNull String kafkaTopic) {
        this.kafkaTopic = kafkaTopic;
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
