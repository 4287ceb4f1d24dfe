/*
 * Holds the configured MQTT publish fields of a kafka-to-mqtt mapping as uninterpreted text. Qos
 * and the user properties are always present. The other fields may be null. Nothing here parses,
 * checks or evaluates the values, so a literal "1" and a record reference are both kept only as
 * strings. The TypeName fixes the name under which JaVers reports changes to these fields.
 */
package config.model;

import java.util.Map;

import org.javers.core.metamodel.annotation.TypeName;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The MQTT publish fields of a kafka-to-mqtt mapping, as configured: each is a literal or a
 * reference to a value of the record (see hka.evaluation.MapperConfig).
 */
@TypeName("MqttPublishFields")
public class MqttPublishFields {

    /**
     * Kept as text, like the other fields, so it may be a literal level or a reference; it is
     * never parsed here.
     */
    private final @NotNull String qos;
    /**
     * May be null, as may every field down to correlationData, so callers must check these before
     * use.
     */
    private final @Nullable String retained;
    private final @Nullable String messageExpiryInterval;
    private final @Nullable String payloadFormatIndicator;
    private final @Nullable String contentType;
    private final @Nullable String responseTopic;
    private final @Nullable String correlationData;
    /**
     * Stores the caller's map itself, so later changes to that map show through getUserProperties.
     */
    private final @NotNull Map<String, String> userProperties;

    public MqttPublishFields(
            final @NotNull String qos,
            final @Nullable String retained,
            final @Nullable String messageExpiryInterval,
            final @Nullable String payloadFormatIndicator,
            final @Nullable String contentType,
            final @Nullable String responseTopic,
            final @Nullable String correlationData,
            final @NotNull Map<String, String> userProperties) {
        this.qos = qos;
        this.retained = retained;
        this.messageExpiryInterval = messageExpiryInterval;
        this.payloadFormatIndicator = payloadFormatIndicator;
        this.contentType = contentType;
        this.responseTopic = responseTopic;
        this.correlationData = correlationData;
        this.userProperties = userProperties;
    }

    public @NotNull String getQos() {
        return qos;
    }

    public @Nullable String getRetained() {
        return retained;
    }

    public @Nullable String getMessageExpiryInterval() {
        return messageExpiryInterval;
    }

    public @Nullable String getPayloadFormatIndicator() {
        return payloadFormatIndicator;
    }

    public @Nullable String getContentType() {
        return contentType;
    }

    public @Nullable String getResponseTopic() {
        return responseTopic;
    }

    public @Nullable String getCorrelationData() {
        return correlationData;
    }

    public @NotNull Map<String, String> getUserProperties() {
        return userProperties;
    }
}
