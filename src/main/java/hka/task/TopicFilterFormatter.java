package hka.task;

import config.model.KafkaPatternWrapper;
import config.model.TopicWrapper;

import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Describes the Kafka topics and topic patterns of a task for the log.
 */
public final class TopicFilterFormatter {

    private TopicFilterFormatter() {
    }

    /**
     * @return for example: Kafka topics ["a", "b"] and topic patterns ["c.*"]
     */
    public static @NotNull String format(final @NotNull Set<TopicWrapper> topics) {
        final String plain = topics.stream().filter(t -> !(t instanceof KafkaPatternWrapper))
                .map(t -> "\"" + t + "\"").collect(Collectors.joining(", "));
        final String patterns = topics.stream().filter(t -> t instanceof KafkaPatternWrapper)
                .map(t -> "\"" + t + "\"").collect(Collectors.joining(", "));
        if (patterns.isEmpty()) {
            return "Kafka topics [" + plain + "]";
        }
        if (plain.isEmpty()) {
            return "Kafka topic patterns [" + patterns + "]";
        }
        return "Kafka topics [" + plain + "] and topic patterns [" + patterns + "]";
    }
}
