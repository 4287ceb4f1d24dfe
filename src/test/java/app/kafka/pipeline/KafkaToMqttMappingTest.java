/*
 * Runs the started extension with seven kafka-to-mqtt mappings on cluster c and one kafka-to-mqtt
 * transformer t. The mappings are none (traced), untraced, a topic pattern, local Avro binary,
 * local Avro JSON, local JSON Schema and the confluent kind. A local registry and a registry
 * server back the mappings, and the server's url goes into the configuration text. Each test feeds
 * records into the mock consumer of a mapping or transformer id, then waits for the broker's list
 * of publishes to reach its expected size. Only then does it check topics, payloads, publish
 * fields, invalid-message counters or spans. The registry server must be started before the
 * extension is built, because the configuration embeds registry.url().
 */
package app.kafka.pipeline;

import com.hivemq.extension.sdk.api.packets.general.Qos;
import com.hivemq.platform.sdk.api.services.publish.PlatformPublish;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.sdk.trace.data.SpanData;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.kafka.clients.consumer.MockConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.SchemaRegistryServer;
import testing.Fixtures;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Kafka-to-MQTT mappings of each schema kind and of a topic pattern, and the tracing of mappings
 * and transformers, in the started extension.
 */
class KafkaToMqttMappingTest {

    /**
     * Avro record schema Sensor with a string id and a double value; it is both the local .avsc
     * file and the schema the registry server serves.
     */
    private static final String AVSC = "{\"type\":\"record\",\"name\":\"Sensor\",\"fields\":"
            + "[{\"name\":\"id\",\"type\":\"string\"},{\"name\":\"value\",\"type\":\"double\"}]}";
    /**
     * Requires both id and value, so {"id":"a"} fails validation while the full object passes.
     */
    private static final String JSON_SCHEMA = "{\"type\":\"object\",\"required\":[\"id\",\"value\"],"
            + "\"properties\":{\"id\":{\"type\":\"string\"},\"value\":{\"type\":\"number\"}}}";
    /**
     * Avro binary of Sensor with id "a" and value 21.5: the zig-zag varint 2 gives a string length
     * of 1, then the byte 'a', then the double as eight little-endian bytes, 1 + 1 + 8 = 10 bytes.
     */
    private static final byte[] SENSOR = ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN)
            .put((byte) 2).put((byte) 'a').putDouble(21.5).array();

    private SchemaRegistryServer registry;
    private Fixtures.Extension extension;

    @BeforeEach
    void start() throws Exception {
        // The registry server reads its schemas from this directory; file 1 is the schema id that
        // the valid confluent record uses, while id 2 has no file.
        final File schemas = Files.createTempDirectory("registry").toFile();
        Files.writeString(new File(schemas, "1.avsc").toPath(), AVSC);
        registry = new SchemaRegistryServer(0, schemas);
        registry.start();
        // Only the none mapping and transformer t have sampling enabled, and the poll duration is
        // 20 ms; the local registry paths are relative and are resolved against the broker home.
        extension = new Fixtures.Extension("<kafka-configuration><kafka-clusters><kafka-cluster><id>c</id>"
                + "<bootstrap-servers>127.0.0.1:9</bootstrap-servers></kafka-cluster></kafka-clusters>"
                + "<kafka-to-mqtt-mappings>"
                + mapping("none", "<kafka-topic>none</kafka-topic>", "none", "s/none", "", true)
                + mapping("untraced", "<kafka-topic>untraced</kafka-topic>", "none", "s/untraced", "", false)
                + mapping("pattern", "<kafka-topic-pattern>pat-.*</kafka-topic-pattern>", "none", "s/pattern", "", false)
                + mapping("binary", "<kafka-topic>binary</kafka-topic>", "local", "s/${id}/binary", "${value}", false)
                + mapping("avrojson", "<kafka-topic>avrojson</kafka-topic>", "local", "s/${id}/avrojson", "${value}", false)
                + mapping("json", "<kafka-topic>json</kafka-topic>", "local", "s/${id}/json", "${value}", false)
                + mapping("confluent", "<kafka-topic>confluent</kafka-topic>", "confluent", "s/${id}/confluent", "${value}", false)
                + "</kafka-to-mqtt-mappings><kafka-to-mqtt-transformers><kafka-to-mqtt-transformer><id>t</id>"
                + "<cluster-id>c</cluster-id><transformer>custom.Split</transformer><kafka-topics><kafka-topic>t</kafka-topic>"
                + "</kafka-topics><tracing><sampling><enabled>true</enabled></sampling></tracing></kafka-to-mqtt-transformer>"
                + "</kafka-to-mqtt-transformers><schema-registries><local-schema-registry>"
                + "<avro-schema><kafka-topic>binary</kafka-topic><file>schemas/s.avsc</file></avro-schema>"
                + "<avro-schema><kafka-topic>avrojson</kafka-topic><file>schemas/s.avsc</file><encoding>json</encoding></avro-schema>"
                + "<json-schema><kafka-topic>json</kafka-topic><file>schemas/s.json</file></json-schema>"
                + "</local-schema-registry><confluent-schema-registry><id>r</id><url>" + registry.url()
                + "</url></confluent-schema-registry></schema-registries>"
                + "<internal><option><key>kafka-to-mqtt.poll-duration-ms</key><value>20</value></option></internal>"
                + "</kafka-configuration>");
        // The two schema files go under the broker home's schemas directory, where the local
        // registry entries point.
        Files.createDirectories(new File(extension.broker.home, "schemas").toPath());
        Files.writeString(new File(extension.broker.home, "schemas/s.avsc").toPath(), AVSC);
        Files.writeString(new File(extension.broker.home, "schemas/s.json").toPath(), JSON_SCHEMA);
    }

    @AfterEach
    void stop() {
        // Extension first, then the registry server it was configured with.
        extension.close();
        registry.stop();
    }

    /**
     * Each kind: a value that does not match its schema is counted invalid and the next record is
     * still published, with its topic, payload and the configured publish fields.
     */
    @Test
    void mappings_publishRecordsOfEachSchemaKind_andCountInvalidOnes() throws Exception {
        // The none mapping has no mqtt-payload template, so the record value is published
        // unchanged.
        feed("none", "none", bytes("hello"));
        final MockConsumer<byte[], byte[]> pattern = extension.consumer("pattern");
        // The pattern mapping is fed only once its mock consumer is assigned pat-1, partition 0,
        // that is once the pattern has matched the topic.
        Fixtures.await(() -> pattern.assignment().equals(Set.of(new TopicPartition("pat-1", 0))));
        feed("pattern", "pat-1", bytes("matched"));
        // Each schema kind gets one record that fails before a valid one: the single byte "x"
        // cannot decode as Sensor, "{}" lacks both fields, and {"id":"a"} lacks the required
        // value.
        feed("binary", "binary", bytes("x"), SENSOR);
        feed("avrojson", "avrojson", bytes("{}"), bytes("{\"id\":\"a\",\"value\":21.5}"));
        feed("json", "json", bytes("{\"id\":\"a\"}"), bytes("{\"id\":\"a\",\"value\":21.5}"));
        // does not decode, unknown schema id, valid
        feed("confluent", "confluent", confluent(1, bytes("x")), confluent(2, SENSOR), confluent(1, SENSOR));

        // One publish per mapping that was fed a valid record; ${id} and ${value} take "a" and
        // 21.5 from the decoded record, so s/${id}/binary becomes s/a/binary with payload 21.5.
        final Map<String, String> expected = Map.of("s/none", "hello", "s/pattern", "matched", "s/a/binary", "21.5",
                "s/a/avrojson", "21.5", "s/a/json", "21.5", "s/a/confluent", "21.5");
        final List<PlatformPublish> published = extension.broker.publishes.published;
        // Invalid records make no publish, so a count of six means each valid record got through.
        Fixtures.await(() -> published.size() == expected.size());
        // Every publish carries the fields that mapping() gives all mappings; for example, qos 2
        // reads back as EXACTLY_ONCE.
        for (final PlatformPublish publish : published) {
            assertEquals(expected.get(publish.getTopic()), text(publish.getPayload()), publish.getTopic());
            assertEquals(Qos.EXACTLY_ONCE, publish.getQos());
            assertTrue(publish.getRetain());
            assertEquals(60L, publish.getMessageExpiryInterval());
            assertEquals("UTF_8", publish.getPayloadFormatIndicator());
            assertEquals("text/plain", publish.getContentType());
            assertEquals("resp", publish.getResponseTopic());
            assertEquals("corr", text(publish.getCorrelationData()));
            assertEquals(List.of(Map.entry("k", "v")), publish.getUserProperties());
        }
        // One invalid record per kind, and two for confluent (undecodable and unknown schema id).
        for (final String kind : List.of("binary", "avrojson", "json", "confluent")) {
            assertEquals(kind.equals("confluent") ? 2 : 1, extension.broker.registry.counter(
                    "kafka-extension.kafka-to-mqtt-mapping." + kind + ".invalid-messages.count").getCount(), kind);
        }
    }

    /**
     * A traced mapping or transformer makes a span per record that continues a W3C traceparent
     * header and goes with the publish; an untraced mapping makes none.
     */
    @Test
    void tracing_spansRecordsOfTracedMappingsAndTransformers_continuingTraceparent() throws Exception {
        // A W3C traceparent is version-traceId-parentSpanId-flags; flags 01 mark the trace
        // sampled.
        final String traceId = "0af7651916cd43dd8448eb211c80319c";
        final String parentId = "b7ad6b7169203331";
        final RecordHeaders headers = new RecordHeaders();
        headers.add("traceparent", bytes("00-" + traceId + "-" + parentId + "-01"));
        // One record each goes to the untraced mapping, to the traced none mapping with the
        // traceparent header, and to transformer t without a header, so t starts a new trace.
        feed("untraced", "untraced", bytes("u"));
        Fixtures.feed(extension.consumer("none"), "none", headers, bytes("b"));
        feed("t", "t", bytes("c"));
        final List<PlatformPublish> published = extension.broker.publishes.published;
        Fixtures.await(() -> published.size() == 3);
        extension.close();

        final List<SpanData> spans = extension.broker.spans;
        // The none mapping's record span continues the header's trace as a child of its parent
        // span id.
        final SpanData continued = spans.stream().filter(span -> span.getTraceId().equals(traceId)).findFirst().orElseThrow();
        assertEquals(parentId, continued.getParentSpanId());
        final PlatformPublish mapped = published.stream().filter(publish -> publish.getTopic().equals("s/none")).findFirst().orElseThrow();
        // The s/none publish carries that record span in its trace context.
        assertEquals(continued.getSpanId(), Span.fromContext(mapped.getTraceContext()).getSpanContext().getSpanId());
        // the untraced mapping makes none; the transformer a record span in a new trace and the
        // span of its transformer call inside it
        final List<SpanData> transformer = spans.stream().filter(span -> !span.getTraceId().equals(traceId)).toList();
        // Only two spans lie outside the header's trace, so the untraced mapping adds none.
        assertEquals(2, transformer.size());
        // Index 1 is t's record span, the root of the new trace; index 0 is the span of the
        // transformer call, its child.
        assertFalse(transformer.get(1).getParentSpanContext().isValid());
        assertEquals(transformer.get(1).getSpanId(), transformer.get(0).getParentSpanId());
    }

    /**
     * All mappings get the same publish fields and differ only by id, topic element, registry,
     * MQTT topic, payload template and sampling flag; an empty payload leaves mqtt-payload out.
     */
    private static String mapping(final String id, final String topics, final String registry, final String mqttTopic,
                                  final String payload, final boolean traced) {
        return "<kafka-to-mqtt-mapping><id>" + id + "</id><cluster-id>c</cluster-id><kafka-topics>" + topics
                + "</kafka-topics><mqtt-topics><mqtt-topic>" + mqttTopic + "</mqtt-topic></mqtt-topics>"
                + "<use-schema-registry>" + registry + "</use-schema-registry><mqtt-publish-fields><qos>2</qos>"
                + "<retained-flag>true</retained-flag><message-expiry-interval>60</message-expiry-interval>"
                + "<payload-format-indicator>UTF_8</payload-format-indicator><content-type>text/plain</content-type>"
                + "<response-topic>resp</response-topic><correlation-data>corr</correlation-data><user-properties>"
                + "<user-property><key>k</key><value>v</value></user-property></user-properties></mqtt-publish-fields>"
                + (payload.isEmpty() ? "" : "<mqtt-payload>" + payload + "</mqtt-payload>")
                + "<tracing><sampling><enabled>" + traced + "</enabled></sampling></tracing></kafka-to-mqtt-mapping>";
    }

    /**
     * Feeds the values without headers into the mock consumer of the given mapping or transformer
     * id.
     */
    private void feed(final String id, final String topic, final byte[]... values) throws InterruptedException {
        Fixtures.feed(extension.consumer(id), topic, null, values);
    }

    /**
     * Frames Avro bytes as the confluent kind reads them: a zero byte, then the schema id as a
     * four-byte big-endian int (ByteBuffer's default order), then the body; confluent(1, SENSOR)
     * is 5 + 10 = 15 bytes.
     */
    private static byte[] confluent(final int schemaId, final byte[] avro) {
        return ByteBuffer.allocate(5 + avro.length).put((byte) 0).putInt(schemaId).put(avro).array();
    }

    private static byte[] bytes(final String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Reads from the buffer's position to its limit and moves the position there, so a second call
     * on the same buffer yields an empty string.
     */
    private static String text(final ByteBuffer buffer) {
        final byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
