package config.model;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A header that an mqtt-to-kafka mapping puts on its Kafka records: a fixed value, or the MQTT
 * property that mqttProperty names (for example "mqtt-topic").
 */
public class KafkaHeader {

    private final @NotNull String key;
    private final @Nullable String value;
    private final @Nullable String mqttProperty;

    public KafkaHeader(final @NotNull String key, final @Nullable String value, final @Nullable String mqttProperty) {
        this.key = key;
        this.value = value;
        this.mqttProperty = mqttProperty;
    }

    public @NotNull String getKey() {
        return key;
    }

    public @Nullable String getValue() {
        return value;
    }

    public @Nullable String getMqttProperty() {
        return mqttProperty;
    }
}
