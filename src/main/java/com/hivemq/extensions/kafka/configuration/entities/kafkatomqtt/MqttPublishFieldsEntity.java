/*
 * Holds the MQTT PUBLISH properties configured in the Kafka-to-MQTT direction, filled by JAXB
 * directly from the XML elements into the fields. Most values stay as raw strings, so turning the
 * retained flag, expiry interval, QoS and the rest into typed values is left to whoever reads the
 * getters. Field initializers act as defaults because JAXB creates the object first and only
 * overwrites fields whose elements appear.
 */
package com.hivemq.extensions.kafka.configuration.entities.kafkatomqtt;

import com.hivemq.extension.sdk.api.packets.general.Qos;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * An empty propOrder lets the child elements appear in any order.
 */
@XmlType(propOrder = {})
@XmlAccessorType(XmlAccessType.FIELD)
public class MqttPublishFieldsEntity {

    // Kept as text rather than a boolean, and holds the string "false" when no retained-flag
    // element is given.
    @XmlElement(name = "retained-flag")
    private @Nullable String isRetained = "false";

    @XmlElement(name = "payload-format-indicator")
    private @Nullable String payloadFormatIndicator;

    @XmlElement(name = "message-expiry-interval")
    private @Nullable String messageExpiryInterval;

    @XmlElement(name = "response-topic")
    private @Nullable String responseTopic;

    @XmlElement(name = "correlation-data")
    private @Nullable String correlationData;

    @XmlElement(name = "content-type")
    private @Nullable String contentType;

    // Stores the enum constant's name, so the default is the text "AT_LEAST_ONCE"; a configured
    // value is kept exactly as written.
    @XmlElement(name = "qos")
    private @NotNull String qos = Qos.AT_LEAST_ONCE.name();

    // user properties

    @XmlElementWrapper(name = "user-properties")
    @XmlElement(name = "user-property")
    private @NotNull List<UserPropertyEntity> userProperties = new ArrayList<>();

    public @Nullable String getRetained() {
        return isRetained;
    }

    public @Nullable String getPayloadFormatIndicator() {
        return payloadFormatIndicator;
    }

    public @Nullable String getMessageExpiryInterval() {
        return messageExpiryInterval;
    }

    public @Nullable String getResponseTopic() {
        return responseTopic;
    }

    public @Nullable String getCorrelationData() {
        return correlationData;
    }

    public @Nullable String getContentType() {
        return contentType;
    }

    public @NotNull String getQos() {
        return qos;
    }

    // Returns the stored list itself, so changes made by a caller are seen by this entity; it is
    // empty, not null, when no user-properties wrapper is configured.
    public @NotNull List<UserPropertyEntity> getUserProperties() {
        return userProperties;
    }

    @VisibleForTesting
    public void setIsRetained(final @Nullable String isRetained) {
        this.isRetained = isRetained;
    }

    @VisibleForTesting
    public void setPayloadFormatIndicator(final @Nullable String payloadFormatIndicator) {
        this.payloadFormatIndicator = payloadFormatIndicator;
    }

    @VisibleForTesting
    public void setMessageExpiryInterval(final @Nullable String messageExpiryInterval) {
        this.messageExpiryInterval = messageExpiryInterval;
    }

    @VisibleForTesting
    public void setResponseTopic(final @Nullable String responseTopic) {
        this.responseTopic = responseTopic;
    }

    @VisibleForTesting
    public void setCorrelationData(final @Nullable String correlationData) {
        this.correlationData = correlationData;
    }

    @VisibleForTesting
    public void setContentType(final @Nullable String contentType) {
        this.contentType = contentType;
    }

    @VisibleForTesting
    public void setQos(final @NotNull String qos) {
        this.qos = qos;
    }

    @VisibleForTesting
    public void setUserProperties(final @NotNull List<UserPropertyEntity> userProperties) {
        this.userProperties = userProperties;
    }
}
