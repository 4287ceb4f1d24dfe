/*
 * Holds one MQTT topic string without change. Javers treats it as a value through @Value, so it is
 * compared with equals, which, like hashCode, depends only on the string. toString returns the raw
 * value.
 */
package config.model;

import java.util.Objects;

import org.javers.core.metamodel.annotation.Value;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Wraps the value of an MQTT topic.
 */
@Value
public class MqttTopicWrapper implements TopicWrapper {

    @NotNull
    private final String value;

    public MqttTopicWrapper(@NotNull final String value) {
        this.value = value;
    }

    @NotNull
    public String getValue() {
        return this.value;
    }

    @Override
    @NotNull
    public String toString() {
        return this.value;
    }

    @Override
    public boolean equals(@Nullable final Object o) {
        if (this == o) return true;
        // The exact class check keeps a wrapper of a subclass, or of a Kafka topic, from matching.
        if (o == null || this.getClass() != o.getClass()) return false;
        MqttTopicWrapper that = (MqttTopicWrapper) o;
        return Objects.equals(this.value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.value);
    }
}
