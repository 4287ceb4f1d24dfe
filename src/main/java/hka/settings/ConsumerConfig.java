package hka.settings;

import kafka.config.validation.InternalOptions;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * The runtime settings of the kafka-to-mqtt consumers, from the internal options
 * "kafka-to-mqtt.poll-duration-ms" and "kafka-to-mqtt.manual-commit-ids".
 */
public class ConsumerConfig {

    private final long pollDuration;
    private final @NotNull Set<String> manualCommitIds;

    /**
     * @param defaultPollDuration the poll duration in milliseconds when the options set none
     */
    public ConsumerConfig(final @NotNull InternalOptions options, final int defaultPollDuration) {
        pollDuration = options.getLong("kafka-to-mqtt.poll-duration-ms", defaultPollDuration);
        manualCommitIds = Arrays.stream(options.getStringOrDefault("kafka-to-mqtt.manual-commit-ids", "").split(","))
                .map(String::trim)
                .filter(id -> !id.isEmpty())
                .collect(Collectors.toUnmodifiableSet());
    }

    /**
     * @return how long one poll waits for records, in milliseconds
     */
    public long getPollDuration() {
        return pollDuration;
    }

    /**
     * @return the ids of the transformers whose failed records are skipped instead of polled again
     */
    public @NotNull Set<String> getManualCommitIds() {
        return manualCommitIds;
    }
}
