/*
 * Describes one Kafka record header in the MQTT-to-Kafka direction: a required key plus either a
 * literal value or one of several mqtt-* elements. JAXB fills the fields directly and the class
 * only exposes getters. Its root element name is what lets the mapping's header list pick these
 * entries up by element reference.
 */
package com.hivemq.extensions.kafka.configuration.entities.mqtttokafka;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The element-reference list in the mapping finds this type through this root name, so each list
 * item must be written as a kafka-record-header element.
 */
@XmlRootElement(name = "kafka-record-header")
@XmlType(propOrder = {})
@XmlAccessorType(XmlAccessType.FIELD)
public class KafkaHeaderEntity {

    @XmlElement(name = "key", required = true)
    private @NotNull String key;

    @XmlElement(name = "value")
    private @Nullable String value;

    // The mqtt-* fields are typed Object with no initializer, so each stays null unless its
    // element appears in the configuration; a caller can test for null to see which of them was
    // chosen.
    @XmlElement(name = "mqtt-content-type")
    private @Nullable Object mqttContentType;

    @XmlElement(name = "mqtt-correlation-data")
    private @Nullable Object mqttCorrelationData;

    @XmlElement(name = "mqtt-dup-flag")
    private @Nullable Object mqttDupFlag;

    @XmlElement(name = "mqtt-packet-id")
    private @Nullable Object mqttPacketId;

    @XmlElement(name = "mqtt-payload-format-indicator")
    private @Nullable Object mqttPayloadFormatIndicator;

    @XmlElement(name = "mqtt-qos")
    private @Nullable Object mqttQos;

    @XmlElement(name = "mqtt-response-topic")
    private @Nullable Object mqttResponseTopic;

    @XmlElement(name = "mqtt-retain")
    private @Nullable Object mqttRetain;

    @XmlElement(name = "mqtt-topic")
    private @Nullable Object mqttTopic;

    public @NotNull String getKey() {
        return key;
    }

    public @Nullable String getValue() {
        return value;
    }

    public @Nullable Object getMqttContentType() {
        return mqttContentType;
    }

    public @Nullable Object getMqttCorrelationData() {
        return mqttCorrelationData;
    }

    public @Nullable Object getMqttDupFlag() {
        return mqttDupFlag;
    }

    public @Nullable Object getMqttPacketId() {
        return mqttPacketId;
    }

    public @Nullable Object getMqttPayloadFormatIndicator() {
        return mqttPayloadFormatIndicator;
    }

    public @Nullable Object getMqttQos() {
        return mqttQos;
    }

    public @Nullable Object getMqttResponseTopic() {
        return mqttResponseTopic;
    }

    public @Nullable Object getMqttRetain() {
        return mqttRetain;
    }

    public @Nullable Object getMqttTopic() {
        return mqttTopic;
    }
}
