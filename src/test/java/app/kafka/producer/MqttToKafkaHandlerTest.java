/*
 * Starts the extension with two mqtt-to-kafka mappings built from one template and a transformer t
 * using custom.Split. It hands publishes to the broker and reads back the records each mock
 * producer wrote. Mapping m writes to topic k without trace propagation, and mapping traced writes
 * to kt with it; both share the filter devices/+/status, so a matching publish reaches both. Two
 * further tests call MqttToKafkaHandler's static matches and headers directly.
 */
package app.kafka.producer;

import com.hivemq.extension.sdk.api.packets.general.Qos;
import com.hivemq.platform.sdk.api.services.publish.PlatformPublish;

import config.model.KafkaHeader;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.context.Context;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.StreamSupport;

import org.apache.kafka.clients.producer.MockProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.header.Headers;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import testing.Fixtures;

import static app.kafka.producer.MqttToKafkaHandler.matches;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Mqtt-to-kafka mappings and a transformer of the customization jar in the started extension, and
 * the rules of topic filters and record headers.
 */
class MqttToKafkaHandlerTest {

    /**
     * The placeholders are the mapping id, the Kafka topic and whether outbound context
     * propagation is on; the headers are a fixed origin, then the publish's topic, then its qos,
     * in that order.
     */
    private static final String MAPPING = """
            <mqtt-to-kafka-mapping>
              <id>%s</id><cluster-id>c</cluster-id><kafka-topic>%s</kafka-topic><kafka-acks>ALL</kafka-acks>
              <mqtt-topic-filters><mqtt-topic-filter>devices/+/status</mqtt-topic-filter></mqtt-topic-filters>
              <kafka-record-headers>
                <kafka-record-header><key>origin</key><value>mqtt</value></kafka-record-header>
                <kafka-record-header><key>topic</key><mqtt-topic/></kafka-record-header>
                <kafka-record-header><key>qos</key><mqtt-qos/></kafka-record-header>
              </kafka-record-headers>
              <tracing><outbound-context-propagation><enabled>%s</enabled></outbound-context-propagation></tracing>
            </mqtt-to-kafka-mapping>""";

    private Fixtures.Extension extension;

    @BeforeEach
    void start() throws Exception {
        // The transformer's filter commands/# does not overlap the mappings' filter, so
        // transformer and mapping tests read separate producers.
        extension = new Fixtures.Extension("""
                <kafka-configuration>
                  <kafka-clusters><kafka-cluster><id>c</id><bootstrap-servers>127.0.0.1:9</bootstrap-servers></kafka-cluster></kafka-clusters>
                  <mqtt-to-kafka-mappings>%s%s</mqtt-to-kafka-mappings>
                  <mqtt-to-kafka-transformers><mqtt-to-kafka-transformer>
                    <id>t</id><cluster-id>c</cluster-id><transformer>custom.Split</transformer>
                    <mqtt-topic-filters><mqtt-topic-filter>commands/#</mqtt-topic-filter></mqtt-topic-filters>
                  </mqtt-to-kafka-transformer></mqtt-to-kafka-transformers>
                </kafka-configuration>""".formatted(MAPPING.formatted("m", "k", false), MAPPING.formatted("traced", "kt", true)));
    }

    @AfterEach
    void stop() {
        extension.close();
    }

    /**
     * QoS 1, so a mapped qos header reads 1.
     */
    private static PlatformPublish.Builder publish(final String topic, final String payload) {
        return PlatformPublish.builder().topic(topic).qos(Qos.AT_LEAST_ONCE).payload(ByteBuffer.wrap(payload.getBytes(UTF_8)));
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
        // Each entry looks like k:on[origin=mqtt, topic=devices/1/status, qos=1], the header
        // list's text appended to topic and value.
        final List<String> records = new ArrayList<>();
        for (final ProducerRecord<byte[], byte[]> record : producer.history()) {
            records.add(record.topic() + ":" + new String(record.value(), UTF_8) + text(record.headers()));
        }
        return records;
    }

    @Test
    void mappingWritesMatchingPublishesToItsTopicWithHeadersAndAcks() throws Exception {
        extension.broker.receive(publish("devices/1/status", "on"));
        // devices/1/other differs from the filter at the last level, so only the first publish is
        // written.
        extension.broker.receive(publish("devices/1/other", "off"));
        assertEquals(List.of("k:on[origin=mqtt, topic=devices/1/status, qos=1]"), written(extension.clients.producers.get("m")));
        // ALL in the configuration becomes the producer property acks=all.
        assertEquals("all", extension.clients.producerProperties.get("m").get("acks"));
    }

    @Test
    void transformerWritesTheRecordsItMakes() throws Exception {
        // custom.Split turns commands/lamp into two records: lamp without headers, and audit with
        // header h=v; devices/lamp matches neither the transformer's filter nor the mappings'.
        extension.broker.receive(publish("commands/lamp", "switch"));
        extension.broker.receive(publish("devices/lamp", "ignored"));
        assertEquals(List.of("lamp:switch[]", "audit:switch[h=v]"), written(extension.clients.producers.get("t")));
    }

    @Test
    void outboundContextPropagationWritesTheTraceparentHeader() {
        // The span comes from the broker's tracer, so its trace id must reappear in the
        // traceparent written for the traced mapping.
        final Span span = extension.broker.tracing.getTracer().spanBuilder("publish").startSpan();
        extension.broker.receive(PlatformPublish.builder().topic("devices/1/status").traceContext(Context.root().with(span)));
        assertTrue(new String(extension.clients.producers.get("traced").history().get(0).headers().lastHeader("traceparent").value(), UTF_8)
                .contains(span.getSpanContext().getTraceId()));
        // Mapping m got the same publish but has propagation off, so its record has no
        // traceparent.
        assertNull(extension.clients.producers.get("m").history().get(0).headers().lastHeader("traceparent"));
    }

    @Test
    void topicFiltersMatchByMqttRules() {
        // Arguments are filter, then topic; levels compare exactly and case-sensitively, and level
        // counts must match unless # ends the filter.
        assertTrue(matches("a/b", "a/b"));
        assertFalse(matches("a/b", "a/B"));
        assertFalse(matches("a/b", "a/b/c"));
        assertFalse(matches("a/b/c", "a/b"));
        assertTrue(matches("a/+/c", "a/b/c"));
        // + matches one level even when it is empty, as in a/ and the empty first level of /b.
        assertTrue(matches("a/+", "a/"));
        assertFalse(matches("a/+", "a/b/c"));
        assertTrue(matches("+/+", "/b"));
        assertTrue(matches("a/#", "a/b/c"));
        // # also matches the parent level itself, so a/# takes a but not ab, and # matches only as
        // the last level.
        assertTrue(matches("a/#", "a"));
        assertFalse(matches("a/#", "ab"));
        assertFalse(matches("a/#/c", "a/b/c"));
        assertTrue(matches("#", "a/b"));
        // wildcards at the first level do not match $-topics
        assertFalse(matches("#", "$SYS/a"));
        assertFalse(matches("+/a", "$SYS/a"));
        // A filter that names $SYS at its first level still matches.
        assertTrue(matches("$SYS/#", "$SYS/a"));
    }

    @Test
    void headersCarryFixedValuesAndTheMqttPropertiesThePublishHas() {
        // A KafkaHeader is a key, a fixed value and an MQTT property; unset has neither and yields
        // no header in the expected list.
        final List<KafkaHeader> configured = new ArrayList<>(List.of(new KafkaHeader("fixed", "v", null), new KafkaHeader("unset", null, null)));
        for (final String property : List.of("mqtt-content-type", "mqtt-correlation-data", "mqtt-dup-flag", "mqtt-packet-id",
                "mqtt-payload-format-indicator", "mqtt-qos", "mqtt-response-topic", "mqtt-retain", "mqtt-topic")) {
            // substring(5) drops the five characters of mqtt-, so mqtt-content-type becomes key
            // content-type.
            configured.add(new KafkaHeader(property.substring(5), null, property));
        }
        final PlatformPublish full = PlatformPublish.builder().topic("a/b").qos(Qos.EXACTLY_ONCE).retain(true)
                .duplicateDelivery(true).packetId(7).contentType("text/plain").correlationData(ByteBuffer.wrap("id".getBytes(UTF_8)))
                .payloadFormatIndicator("UTF_8").responseTopic("reply").build();
        // Headers follow the configured order; qos EXACTLY_ONCE is written as 2 and the
        // correlation data as its UTF-8 text.
        assertEquals(List.of("fixed=v", "content-type=text/plain", "correlation-data=id", "dup-flag=true", "packet-id=7",
                        "payload-format-indicator=UTF_8", "qos=2", "response-topic=reply", "retain=true", "topic=a/b"),
                text(MqttToKafkaHandler.headers(configured, full)));
    }
}
