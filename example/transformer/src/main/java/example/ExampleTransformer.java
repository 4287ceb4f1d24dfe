package example;

import com.hivemq.extension.sdk.api.packets.general.Qos;
import com.hivemq.platform.sdk.api.services.publish.PlatformPublish;

import kafka.builders.KafkaRecordBuilder;
import kafka.records.KafkaRecord;
import kafka.sdk.Transformer;
import kafka.sdk.TransformerInput;
import kafka.sdk.TransformerOutput;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

/**
 * Kafka to MQTT: a record's text, upper-cased, is published on "transformed/<kafka topic>"; an
 * empty record is ignored and the text "fail" throws. MQTT to Kafka: a publish becomes a record on
 * the Kafka topic "mqtt-<first topic level>", keyed by the MQTT topic.
 */
public class ExampleTransformer implements Transformer {

    @Override
    public void transformKafkaToMqtt(final TransformerInput input, final TransformerOutput output) {
        final KafkaRecord record = input.getRecord();
        final String text = record.getValue() == null ? "" : new String(record.getValue(), StandardCharsets.UTF_8);
        if (text.equals("fail")) {
            throw new IllegalArgumentException("refused record at offset " + record.getOffset());
        }
        if (!text.isEmpty()) {
            output.addPublish(PlatformPublish.builder()
                    .topic("transformed/" + record.getTopic())
                    .qos(Qos.AT_LEAST_ONCE)
                    .payload(ByteBuffer.wrap(text.toUpperCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8))));
        }
    }

    @Override
    public List<KafkaRecord> transformMqttToKafka(final PlatformPublish publish) {
        final ByteBuffer payload = publish.getPayload();
        final byte[] value = new byte[payload == null ? 0 : payload.remaining()];
        if (payload != null) {
            payload.get(value);
        }
        return List.of(new KafkaRecordBuilder()
                .topic("mqtt-" + publish.getTopic().split("/")[0])
                .key(publish.getTopic().getBytes(StandardCharsets.UTF_8))
                .value(value)
                .build());
    }
}
