package kafka.sdk;

import com.hivemq.platform.sdk.api.services.publish.PlatformPublish;

import kafka.records.KafkaRecord;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A transformer class of a customization jar, named by a kafka-to-mqtt-transformer (records to
 * publishes) or an mqtt-to-kafka-transformer (publishes to records). It needs a public constructor
 * without parameters and implements the direction it is named for.
 */
public interface Transformer {

    /**
     * Turns one Kafka record into the publishes it adds to the output; none means the record is
     * ignored.
     */
    default void transformKafkaToMqtt(final @NotNull TransformerInput input, final @NotNull TransformerOutput output) {
    }

    /**
     * @return the Kafka records of one publish (each names its topic); none means the publish is
     * ignored
     */
    default @NotNull List<KafkaRecord> transformMqttToKafka(final @NotNull PlatformPublish publish) {
        return List.of();
    }
}
