/*
 * Holds one Kafka topic string without change, and equality and hashing depend only on that
 * string, so two wrappers with the same text are equal. toString returns the raw value.
 */
package config.model;

import java.util.Objects;

import org.javers.core.metamodel.annotation.TypeName;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Wraps the value of a Kafka topic.
 */
@TypeName("KafkaTopicWrapper")
public class KafkaTopicWrapper implements TopicWrapper {

    @NotNull
    private final String value;

    public KafkaTopicWrapper(@NotNull final String value) {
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
        // The exact class check means a KafkaTopicWrapper never equals an MqttTopicWrapper that
        // holds the same text.
        if (o == null || this.getClass() != o.getClass()) return false;
        KafkaTopicWrapper that = (KafkaTopicWrapper) o;
        return Objects.equals(this.value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.value);
    }
}
