/*
 * Binds the whole kafka-configuration XML document onto plain fields, so the XML binder reads and
 * writes the fields directly and the getters only hand them out. The empty propOrder lets the
 * child sections appear in any order. Each repeated section is a wrapper element that holds its
 * entries. Every list starts empty, so a missing section gives an empty list rather than null. The
 * single schema-registries element has no starting value, so it stays null when absent.
 */
package com.hivemq.extensions.kafka.configuration.entities;

import com.hivemq.extensions.kafka.configuration.entities.kafkatomqtt.KafkaToMqttMappingEntity;
import com.hivemq.extensions.kafka.configuration.entities.kafkatomqtt.KafkaToMqttTransformerEntity;
import com.hivemq.extensions.kafka.configuration.entities.mqtttokafka.MqttToKafkaMappingEntity;
import com.hivemq.extensions.kafka.configuration.entities.mqtttokafka.MqttToKafkaTransformerEntity;
import com.hivemq.extensions.kafka.configuration.entities.schemaregistry.SchemaRegistriesEntity;

import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The root element of conf/config.xml.
 */
@XmlRootElement(name = "kafka-configuration")
@XmlType(propOrder = {})
@XmlAccessorType(XmlAccessType.FIELD)
public class KafkaExtensionEntity {

    // Each kafka-cluster element inside the kafka-clusters wrapper becomes one list entry; with no
    // wrapper element, the list stays the empty one created here.
    @XmlElementWrapper(name = "kafka-clusters")
    @XmlElement(name = "kafka-cluster")
    private @NotNull List<KafkaClusterEntity> kafkaClusters = new ArrayList<>();

    @XmlElementWrapper(name = "kafka-to-mqtt-mappings")
    @XmlElement(name = "kafka-to-mqtt-mapping")
    private @NotNull List<KafkaToMqttMappingEntity> kafkaToMqttMappings = new ArrayList<>();

    @XmlElementWrapper(name = "kafka-to-mqtt-transformers")
    @XmlElement(name = "kafka-to-mqtt-transformer")
    private @NotNull List<KafkaToMqttTransformerEntity> kafkaToMqttTransformers = new ArrayList<>();

    @XmlElementWrapper(name = "mqtt-to-kafka-mappings")
    @XmlElement(name = "mqtt-to-kafka-mapping")
    private @NotNull List<MqttToKafkaMappingEntity> mqttToKafkaMappings = new ArrayList<>();

    @XmlElementWrapper(name = "mqtt-to-kafka-transformers")
    @XmlElement(name = "mqtt-to-kafka-transformer")
    private @NotNull List<MqttToKafkaTransformerEntity> mqttToKafkaTransformers = new ArrayList<>();

    // Unlike the lists, this has no wrapper and no starting value, so callers must check it for
    // null.
    @XmlElement(name = "schema-registries")
    private @Nullable SchemaRegistriesEntity schemaRegistries;

    // Each option element nested inside the internal element becomes one entry here.
    @XmlElementWrapper(name = "internal")
    @XmlElement(name = "option")
    private @NotNull List<InternalOptionEntity> internalOptions = new ArrayList<>();

    // The getters return the stored lists themselves, not copies, so a caller that changes a
    // returned list changes this entity.
    public @NotNull List<KafkaClusterEntity> getKafkaClusters() {
        return kafkaClusters;
    }

    public @NotNull List<KafkaToMqttMappingEntity> getKafkaToMqttMappings() {
        return kafkaToMqttMappings;
    }

    public @NotNull List<KafkaToMqttTransformerEntity> getKafkaToMqttTransformers() {
        return kafkaToMqttTransformers;
    }

    public @NotNull List<MqttToKafkaMappingEntity> getMqttToKafkaMappings() {
        return mqttToKafkaMappings;
    }

    public @NotNull List<MqttToKafkaTransformerEntity> getMqttToKafkaTransformers() {
        return mqttToKafkaTransformers;
    }

    public @Nullable SchemaRegistriesEntity getSchemaRegistries() {
        return schemaRegistries;
    }

    public @NotNull List<InternalOptionEntity> getInternalOptions() {
        return internalOptions;
    }
}
