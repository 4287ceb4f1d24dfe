package app.kafka.producer;

import com.codahale.metrics.MetricRegistry;
import com.hivemq.extension.sdk.api.packets.general.Qos;
import com.hivemq.extensions.kafka.configuration.ConfigurationReader;
import com.hivemq.platform.sdk.api.services.publish.PlatformPublish;

import config.model.ExtensionConfig;
import config.model.KafkaHeader;
import hka.customization.KafkaConfig;
import kafka.builders.KafkaRecordBuilder;
import kafka.records.KafkaRecord;
import kafka.sdk.Transformer;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.context.Context;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.StreamSupport;

import org.apache.kafka.clients.producer.MockProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.header.Headers;
import org.junit.jupiter.api.Test;
import testing.Fixtures;

import static app.kafka.producer.MqttToKafkaHandler.matches;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MqttToKafkaHandlerTest {

    private static final String XML = """
            <kafka-configuration>
              <kafka-clusters><kafka-cluster><id>c</id><bootstrap-servers>127.0.0.1:9092</bootstrap-servers></kafka-cluster></kafka-clusters>
              <mqtt-to-kafka-mappings><mqtt-to-kafka-mapping>
                <id>m</id><cluster-id>c</cluster-id><kafka-topic>k</kafka-topic>
                <mqtt-topic-filters><mqtt-topic-filter>devices/+/status</mqtt-topic-filter></mqtt-topic-filters>
                <kafka-record-headers>
                  <kafka-record-header><key>origin</key><value>mqtt</value></kafka-record-header>
                  <kafka-record-header><key>topic</key><mqtt-topic/></kafka-record-header>
                  <kafka-record-header><key>qos</key><mqtt-qos/></kafka-record-header>
                </kafka-record-headers>
                <tracing><outbound-context-propagation><enabled>%s</enabled></outbound-context-propagation></tracing>
              </mqtt-to-kafka-mapping></mqtt-to-kafka-mappings>
              <mqtt-to-kafka-transformers><mqtt-to-kafka-transformer>
                <id>t</id><cluster-id>c</cluster-id><transformer>app.kafka.producer.MqttToKafkaHandlerTest$Split</transformer>
                <mqtt-topic-filters><mqtt-topic-filter>commands/#</mqtt-topic-filter></mqtt-topic-filters>
              </mqtt-to-kafka-transformer></mqtt-to-kafka-transformers>
            </kafka-configuration>""";

    private final Fixtures.MockClients clients = new Fixtures.MockClients();
    private final Fixtures.Tracing tracing = new Fixtures.Tracing();
    private ExtensionConfig config;

    /**
     * Writes each publish to the Kafka topic named by its second topic level and to "audit".
     */
    public static class Split implements Transformer {
        @Override
        public List<KafkaRecord> transformMqttToKafka(final PlatformPublish publish) {
            final byte[] payload = new byte[publish.getPayload().remaining()];
            publish.getPayload().get(payload);
            return List.of(new KafkaRecordBuilder().topic(publish.getTopic().split("/")[1]).value(payload).build(),
                    new KafkaRecordBuilder().topic("audit").value(payload).header("h", "v".getBytes(UTF_8)).build());
        }
    }

    /**
     * The handler as the start builds it, over a home with the configuration.
     */
    private MqttToKafkaHandler handler(final boolean propagation) throws Exception {
        final File home = Fixtures.home(XML.formatted(propagation));
        config = ConfigurationReader.toModel(ConfigurationReader.read(home), home);
        return new MqttToKafkaHandler(clients, new KafkaConfig(home), tracing, new MetricRegistry());
    }

    private static PlatformPublish publish(final String topic, final String payload) {
        return PlatformPublish.builder().topic(topic).qos(Qos.AT_LEAST_ONCE).payload(ByteBuffer.wrap(payload.getBytes(UTF_8))).build();
    }

    private static List<String> text(final Headers headers) {
        return StreamSupport.stream(headers.spliterator(), false)
                .map(header -> header.key() + "=" + new String(header.value(), UTF_8))
                .toList();
    }

    /**
     * @return topic, value and headers of each record the producer wrote
     */
    private static List<String> written(final MockProducer<byte[], byte[]> producer) {
        final List<String> records = new ArrayList<>();
        for (final ProducerRecord<byte[], byte[]> record : producer.history()) {
            records.add(record.topic() + ":" + new String(record.value(), UTF_8) + text(record.headers()));
        }
        return records;
    }

    @Test
    void mappingWritesMatchingPublishesToItsTopicWithHeaders() throws Exception {
        final MqttToKafkaHandler handler = handler(false);
        handler.startMapping(config.findMqttMapping("m"));
        handler.accept(publish("devices/1/status", "on"));
        handler.accept(publish("devices/1/other", "off"));
        assertEquals(List.of("k:on[origin=mqtt, topic=devices/1/status, qos=1]"), written(clients.producers.get(0)));
    }

    @Test
    void transformerWritesTheRecordsItMakes() throws Exception {
        final MqttToKafkaHandler handler = handler(false);
        handler.startTransformer(config.findOutboundEntry("t"));
        handler.accept(publish("commands/lamp", "switch"));
        handler.accept(publish("devices/lamp", "ignored"));
        assertEquals(List.of("lamp:switch[]", "audit:switch[h=v]"), written(clients.producers.get(0)));
    }

    @Test
    void outboundContextPropagationWritesTheTraceparentHeader() throws Exception {
        final Span span = tracing.getTracer().spanBuilder("publish").startSpan();
        final PlatformPublish traced = PlatformPublish.builder().topic("devices/1/status")
                .traceContext(Context.root().with(span)).build();
        final MqttToKafkaHandler enabled = handler(true);
        enabled.startMapping(config.findMqttMapping("m"));
        final MqttToKafkaHandler disabled = handler(false);
        disabled.startMapping(config.findMqttMapping("m"));
        enabled.accept(traced);
        disabled.accept(traced);
        assertTrue(new String(clients.producers.get(0).history().get(0).headers().lastHeader("traceparent").value(), UTF_8)
                .contains(span.getSpanContext().getTraceId()));
        assertNull(clients.producers.get(1).history().get(0).headers().lastHeader("traceparent"));
    }

    @Test
    void topicFiltersMatchByMqttRules() {
        assertTrue(matches("a/b", "a/b"));
        assertFalse(matches("a/b", "a/B"));
        assertFalse(matches("a/b", "a/b/c"));
        assertFalse(matches("a/b/c", "a/b"));
        assertTrue(matches("a/+/c", "a/b/c"));
        assertTrue(matches("a/+", "a/"));
        assertFalse(matches("a/+", "a/b/c"));
        assertTrue(matches("+/+", "/b"));
        assertTrue(matches("a/#", "a/b/c"));
        assertTrue(matches("a/#", "a"));
        assertFalse(matches("a/#", "ab"));
        assertFalse(matches("a/#/c", "a/b/c"));
        assertTrue(matches("#", "a/b"));
        // wildcards at the first level do not match $-topics
        assertFalse(matches("#", "$SYS/a"));
        assertFalse(matches("+/a", "$SYS/a"));
        assertTrue(matches("$SYS/#", "$SYS/a"));
    }

    @Test
    void headersCarryFixedValuesAndTheMqttPropertiesThePublishHas() {
        final List<KafkaHeader> configured = new ArrayList<>(List.of(new KafkaHeader("fixed", "v", null), new KafkaHeader("unset", null, null)));
        for (final String property : List.of("mqtt-content-type", "mqtt-correlation-data", "mqtt-dup-flag", "mqtt-packet-id",
                "mqtt-payload-format-indicator", "mqtt-qos", "mqtt-response-topic", "mqtt-retain", "mqtt-topic")) {
            configured.add(new KafkaHeader(property.substring(5), null, property));
        }
        final PlatformPublish full = PlatformPublish.builder().topic("a/b").qos(Qos.EXACTLY_ONCE).retain(true)
                .duplicateDelivery(true).packetId(7).contentType("text/plain").correlationData(ByteBuffer.wrap("id".getBytes(UTF_8)))
                .payloadFormatIndicator("UTF_8").responseTopic("reply").build();
        assertEquals(List.of("fixed=v", "content-type=text/plain", "correlation-data=id", "dup-flag=true", "packet-id=7",
                        "payload-format-indicator=UTF_8", "qos=2", "response-topic=reply", "retain=true", "topic=a/b"),
                text(MqttToKafkaHandler.headers(configured, full)));
        // properties the publish does not carry give no header
        assertEquals(List.of("fixed=v", "dup-flag=false", "packet-id=0", "qos=0", "retain=false", "topic=t"),
                text(MqttToKafkaHandler.headers(configured, PlatformPublish.builder().topic("t").build())));
    }
}
