/*
 * Wraps a topic pattern string. JaVers treats it as a value, comparing it by equals, which looks
 * only at the text.
 */
package config.model;

import java.util.Objects;

import org.javers.core.metamodel.annotation.Value;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Wraps a Kafka topic pattern, a regular expression over topic names.
 */
@Value
public class KafkaPatternWrapper implements TopicWrapper {

    @NotNull
    private final String value;

    public KafkaPatternWrapper(@NotNull final String value) {
        this.value = value;
    }

    /**
     * Returns the raw pattern, so a printed wrapper shows exactly the configured expression.
     */
    @Override
    @NotNull
    public String toString() {
        return this.value;
    }

    @Override
    public boolean equals(@Nullable final Object o) {
        if (this == o) return true;
        // The exact class check means this never equals another TopicWrapper type that holds the
        // same text.
        if (o == null || this.getClass() != o.getClass()) return false;
        return Objects.equals(this.value, ((KafkaPatternWrapper) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.value);
    }
}
