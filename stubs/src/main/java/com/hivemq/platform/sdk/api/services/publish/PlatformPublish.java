package com.hivemq.platform.sdk.api.services.publish;

import com.hivemq.extension.sdk.api.packets.general.Qos;

import io.opentelemetry.context.Context;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stand-in for the platform SDK's MQTT publish: what a publish carries, in both directions, and the
 * trace context it travels with.
 */
public final class PlatformPublish {

    private final @NotNull String topic;
    private final @NotNull Qos qos;
    private final boolean retain;
    private final boolean duplicateDelivery;
    private final int packetId;
    private final @Nullable ByteBuffer payload;
    private final @Nullable Long messageExpiryInterval;
    private final @Nullable String payloadFormatIndicator;
    private final @Nullable String contentType;
    private final @Nullable String responseTopic;
    private final @Nullable ByteBuffer correlationData;
    private final @NotNull List<Map.Entry<String, String>> userProperties;
    private final @Nullable Context traceContext;

    private PlatformPublish(final @NotNull Builder builder) {
        topic = Objects.requireNonNull(builder.topic, "topic");
        qos = builder.qos;
        retain = builder.retain;
        duplicateDelivery = builder.duplicateDelivery;
        packetId = builder.packetId;
        payload = builder.payload;
        messageExpiryInterval = builder.messageExpiryInterval;
        payloadFormatIndicator = builder.payloadFormatIndicator;
        contentType = builder.contentType;
        responseTopic = builder.responseTopic;
        correlationData = builder.correlationData;
        userProperties = List.copyOf(builder.userProperties);
        traceContext = builder.traceContext;
    }

    public static @NotNull Builder builder() {
        return new Builder();
    }

    public @NotNull String getTopic() {
        return topic;
    }

    public @NotNull Qos getQos() {
        return qos;
    }

    public boolean getRetain() {
        return retain;
    }

    public boolean getDuplicateDelivery() {
        return duplicateDelivery;
    }

    public int getPacketId() {
        return packetId;
    }

    /**
     * @return a read-only view of the payload, or null
     */
    public @Nullable ByteBuffer getPayload() {
        return payload == null ? null : payload.asReadOnlyBuffer();
    }

    public @Nullable Long getMessageExpiryInterval() {
        return messageExpiryInterval;
    }

    /**
     * @return "UTF_8", "UNSPECIFIED" or null
     */
    public @Nullable String getPayloadFormatIndicator() {
        return payloadFormatIndicator;
    }

    public @Nullable String getContentType() {
        return contentType;
    }

    public @Nullable String getResponseTopic() {
        return responseTopic;
    }

    public @Nullable ByteBuffer getCorrelationData() {
        return correlationData == null ? null : correlationData.asReadOnlyBuffer();
    }

    public @NotNull List<Map.Entry<String, String>> getUserProperties() {
        return userProperties;
    }

    /**
     * @return the context of the span that this publish ends, or null when it is not traced
     */
    public @Nullable Context getTraceContext() {
        return traceContext;
    }

    public static final class Builder {
        private String topic;
        private Qos qos = Qos.AT_MOST_ONCE;
        private boolean retain;
        private boolean duplicateDelivery;
        private int packetId;
        private ByteBuffer payload;
        private Long messageExpiryInterval;
        private String payloadFormatIndicator;
        private String contentType;
        private String responseTopic;
        private ByteBuffer correlationData;
        private final List<Map.Entry<String, String>> userProperties = new ArrayList<>();
        private Context traceContext;

        public Builder topic(final @NotNull String topic) {
            this.topic = topic;
            return this;
        }

        public Builder qos(final @NotNull Qos qos) {
            this.qos = qos;
            return this;
        }

        public Builder retain(final boolean retain) {
            this.retain = retain;
            return this;
        }

        public Builder duplicateDelivery(final boolean duplicateDelivery) {
            this.duplicateDelivery = duplicateDelivery;
            return this;
        }

        public Builder packetId(final int packetId) {
            this.packetId = packetId;
            return this;
        }

        public Builder payload(final @Nullable ByteBuffer payload) {
            this.payload = payload;
            return this;
        }

        public Builder messageExpiryInterval(final @Nullable Long messageExpiryInterval) {
            this.messageExpiryInterval = messageExpiryInterval;
            return this;
        }

        public Builder payloadFormatIndicator(final @Nullable String payloadFormatIndicator) {
            this.payloadFormatIndicator = payloadFormatIndicator;
            return this;
        }

        public Builder contentType(final @Nullable String contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder responseTopic(final @Nullable String responseTopic) {
            this.responseTopic = responseTopic;
            return this;
        }

        public Builder correlationData(final @Nullable ByteBuffer correlationData) {
            this.correlationData = correlationData;
            return this;
        }

        public Builder userProperty(final @NotNull String key, final @NotNull String value) {
            userProperties.add(Map.entry(key, value));
            return this;
        }

        public Builder traceContext(final @Nullable Context traceContext) {
            this.traceContext = traceContext;
            return this;
        }

        public @NotNull PlatformPublish build() {
            return new PlatformPublish(this);
        }
    }
}
