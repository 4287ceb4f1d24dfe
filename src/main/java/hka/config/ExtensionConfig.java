package hka.config;

import kafka.config.validation.InternalOptions;

import java.util.Set;
import java.util.function.BiConsumer;

import org.jetbrains.annotations.NotNull;

/**
 * The Kafka client options among the internal options: "kafka.consumer.", "kafka.producer." and
 * "kafka.common." followed by a Kafka client property, plus the prefix and postfix of consumer
 * group ids and the prefix of producer client ids.
 */
public class ExtensionConfig {

    static final @NotNull String CONSUMER_PREFIX = "kafka.consumer.";
    static final @NotNull String PRODUCER_PREFIX = "kafka.producer.";
    static final @NotNull String COMMON_PREFIX = "kafka.common.";
    static final @NotNull String GROUP_ID_PREFIX = "kafka.consumer.consumer.group.id.prefix";
    static final @NotNull String GROUP_ID_POSTFIX = "kafka.consumer.consumer.group.id.postfix";
    static final @NotNull String CLIENT_ID_PREFIX = "kafka.producer.client.id.prefix";
    private static final @NotNull Set<String> OWN_KEYS = Set.of(GROUP_ID_PREFIX, GROUP_ID_POSTFIX, CLIENT_ID_PREFIX);

    private final @NotNull InternalOptions options;
    private final @NotNull String consumerGroupIdPrefix;
    private final @NotNull String consumerGroupIdPostfix;
    private final @NotNull String producerClientIdPrefix;

    public ExtensionConfig(final @NotNull InternalOptions options) {
        this.options = options;
        consumerGroupIdPrefix = options.getStringOrDefault(GROUP_ID_PREFIX, "");
        consumerGroupIdPostfix = options.getStringOrDefault(GROUP_ID_POSTFIX, "");
        producerClientIdPrefix = options.getStringOrDefault(CLIENT_ID_PREFIX, "");
    }

    /**
     * Hands on each consumer property, without its prefix.
     */
    public void consumeConsumerOptions(final @NotNull BiConsumer<String, String> consumer) {
        consume(CONSUMER_PREFIX, consumer);
    }

    public void consumeProducerOptions(final @NotNull BiConsumer<String, String> consumer) {
        consume(PRODUCER_PREFIX, consumer);
    }

    /**
     * Hands on each property of all Kafka clients (consumers, producers and admin clients).
     */
    public void consumeCommonOptions(final @NotNull BiConsumer<String, String> consumer) {
        consume(COMMON_PREFIX, consumer);
    }

    public @NotNull String getConsumerGroupIdPrefix() {
        return consumerGroupIdPrefix;
    }

    public @NotNull String getConsumerGroupIdPostfix() {
        return consumerGroupIdPostfix;
    }

    public @NotNull String getProducerClientIdPrefix() {
        return producerClientIdPrefix;
    }

    private void consume(final @NotNull String prefix, final @NotNull BiConsumer<String, String> consumer) {
        options.consumeByPrefix(prefix, (key, value) -> {
            if (!OWN_KEYS.contains(key)) {
                consumer.accept(key.substring(prefix.length()), value);
            }
        });
    }
}
