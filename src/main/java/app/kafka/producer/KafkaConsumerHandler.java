package app.kafka.producer;

import config.mapping.OutboundEntry;
import config.mapping.TopicSpec;

import org.jetbrains.annotations.NotNull;

/**
 * What a configuration change does to the running mqtt-to-kafka mappings and transformers, which
 * consume the broker's inbound publishes.
 */
public interface KafkaConsumerHandler {

    void startMapping(@NotNull TopicSpec mapping);

    void restartMapping(@NotNull TopicSpec mapping);

    void stopMapping(@NotNull String id);

    /**
     * Adds a topic filter to the running mapping or transformer with the id.
     */
    void addMqttTopic(@NotNull String id, @NotNull String topicFilter);

    /**
     * Removes a topic filter from the running mapping or transformer with the id.
     */
    void removeMqttTopic(@NotNull String id, @NotNull String topicFilter);

    void changeMappingContextPropagation(@NotNull String id, boolean enabled);

    void startTransformer(@NotNull OutboundEntry transformer);

    void restartTransformer(@NotNull OutboundEntry transformer);

    void stopTransformer(@NotNull String id);

    void changeTransformerContextPropagation(@NotNull String id, boolean enabled);
}
