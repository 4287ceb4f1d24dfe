package app.kafka.pipeline;

import com.codahale.metrics.MetricRegistry;
import com.hivemq.commons.rate.limiter.RateLimiter;
import com.hivemq.extension.sdk.api.packets.general.Qos;
import com.hivemq.extensions.kafka.configuration.ConfigurationReader;
import com.hivemq.extensions.kafka.configuration.entities.KafkaExtensionEntity;
import com.hivemq.platform.sdk.api.services.publish.PlatformPublish;
import com.sun.net.httpserver.HttpServer;

import config.model.ExtensionConfig;
import hka.avro.AvroDeserializerFactory;
import hka.avro.AvroPathEvaluator;
import hka.avro.AvroPublishMapperFactory;
import hka.avro.AvroSchemaLoaderFactory;
import hka.cache.MappingCache;
import hka.evaluation.MapperConfig;
import hka.evaluation.WriteRegistry;
import hka.json.JsonDeserializerFactory;
import hka.json.JsonPathEvaluatorFactory;
import hka.json.JsonPublishMapperFactory;
import hka.json.JsonSchemaLoaderFactory;
import hka.mapping.MappingConfig;
import hka.processing.ConsumerRecordProcessor;
import hka.settings.ConsumerConfig;
import kafka.config.validation.InternalOptions;
import kafka.metrics.GlobalMetrics;
import kafka.metrics.GlobalMetricsFactory;
import kafka.metrics.MappingMetrics;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.sdk.trace.data.SpanData;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.MockConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.apache.kafka.common.record.TimestampType;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import testing.Fixtures;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Kafka-to-MQTT mappings of each schema kind, and their tracing, through MappingTask as
 * MappingTaskFactory builds it.
 */
class KafkaToMqttMappingTest {

    private static final String AVSC = "{\"type\":\"record\",\"name\":\"Sensor\",\"fields\":"
            + "[{\"name\":\"id\",\"type\":\"string\"},{\"name\":\"value\",\"type\":\"double\"}]}";
    private static final String JSON_SCHEMA = "{\"type\":\"object\",\"required\":[\"id\",\"value\"],"
            + "\"properties\":{\"id\":{\"type\":\"string\"},\"value\":{\"type\":\"number\"}}}";

    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Fixtures.Tracing tracing = new Fixtures.Tracing();
    private final Fixtures.MockClients clients = new Fixtures.MockClients();
    private final Fixtures.Publishes publishes = new Fixtures.Publishes();
    private final MetricRegistry registry = new MetricRegistry();
    private final GlobalMetrics globalMetrics = GlobalMetricsFactory.newInstance(registry);
    private final List<MappingTask> tasks = new ArrayList<>();
    private final Map<String, Long> offsets = new HashMap<>();
    private HttpServer registryServer;
    private ExtensionConfig config;
    private MappingCache cache;
    private MappingTaskFactory factory;

    @BeforeEach
    void setUp() throws Exception {
        registryServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        registryServer.createContext("/schemas/ids/", exchange -> {
            final byte[] body = new JSONObject().put("schema", AVSC).toString().getBytes(StandardCharsets.UTF_8);
            final boolean known = exchange.getRequestURI().getPath().equals("/schemas/ids/1");
            exchange.sendResponseHeaders(known ? 200 : 404, known ? body.length : -1);
            if (known) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        registryServer.start();

        final File home = Fixtures.home("<kafka-configuration><kafka-clusters><kafka-cluster><id>c</id>"
                + "<bootstrap-servers>127.0.0.1:9</bootstrap-servers></kafka-cluster></kafka-clusters>"
                + "<kafka-to-mqtt-mappings>"
                + mapping("none", "none", "s/none", "", "<tracing><sampling><enabled>true</enabled></sampling></tracing>")
                + mapping("untraced", "none", "s/untraced", "", "")
                + mapping("binary", "local", "s/${id}/binary", "<mqtt-payload>${value}</mqtt-payload>", "")
                + mapping("avrojson", "local", "s/${id}/avrojson", "<mqtt-payload>${value}</mqtt-payload>", "")
                + mapping("json", "local", "s/${id}/json", "<mqtt-payload>${value}</mqtt-payload>", "")
                + mapping("confluent", "confluent", "s/${id}/confluent", "<mqtt-payload>${value}</mqtt-payload>", "")
                + "</kafka-to-mqtt-mappings><schema-registries><local-schema-registry>"
                + "<avro-schema><kafka-topic>binary</kafka-topic><file>schemas/s.avsc</file></avro-schema>"
                + "<avro-schema><kafka-topic>avrojson</kafka-topic><file>schemas/s.avsc</file><encoding>json</encoding></avro-schema>"
                + "<json-schema><kafka-topic>json</kafka-topic><file>schemas/s.json</file></json-schema>"
                + "</local-schema-registry><confluent-schema-registry><id>r</id><url>http://127.0.0.1:"
                + registryServer.getAddress().getPort() + "/</url></confluent-schema-registry></schema-registries>"
                + "<internal><option><key>kafka-to-mqtt.poll-duration-ms</key><value>20</value></option></internal>"
                + "</kafka-configuration>");
        Files.createDirectories(new File(home, "schemas").toPath());
        Files.writeString(new File(home, "schemas/s.avsc").toPath(), AVSC);
        Files.writeString(new File(home, "schemas/s.json").toPath(), JSON_SCHEMA);

        // wired as KafkaExtensionMain wires it
        final KafkaExtensionEntity entity = ConfigurationReader.read(home);
        config = ConfigurationReader.toModel(entity, home);
        final ConsumerConfig consumerConfig = new ConsumerConfig(new InternalOptions(entity.getInternalOptions()), 1000);
        final MapperConfig mapperConfig = new MapperConfig();
        final WriteRegistry writeRegistry = new WriteRegistry();
        final ConsumerRecordProcessor processor = new ConsumerRecordProcessor(
                AvroPublishMapperFactory.newInstance(AvroDeserializerFactory.newInstance(), mapperConfig,
                        new AvroPathEvaluator(consumerConfig), writeRegistry),
                JsonPublishMapperFactory.newInstance(mapperConfig, JsonPathEvaluatorFactory.newInstance(consumerConfig),
                        JsonDeserializerFactory.newInstance(), writeRegistry),
                publishes);
        cache = new MappingCache(home, AvroSchemaLoaderFactory.newInstance(), JsonSchemaLoaderFactory.newInstance(), globalMetrics);
        factory = MappingTaskFactoryFactory.newInstance(executor, tracing, clients, consumerConfig, processor, cache,
                new RateLimiter(Duration.ofMinutes(1)));
    }

    @AfterEach
    void tearDown() {
        tasks.forEach(task -> task.stop().join());
        executor.shutdownNow();
        registryServer.stop(0);
    }

    /**
     * Each kind: a value that does not match its schema is counted invalid and the next record is
     * still published, with its topic, payload and the configured publish fields.
     */
    @ParameterizedTest
    @CsvSource({
            "none,      , 'hello', s/none, hello",
            "binary,    'x', , s/a/binary, 21.5",
            "avrojson,  '{}', '{\"id\":\"a\",\"value\":21.5}', s/a/avrojson, 21.5",
            "json,      '{\"id\":\"a\"}', '{\"id\":\"a\",\"value\":21.5}', s/a/json, 21.5",
            "confluent, , , s/a/confluent, 21.5"})
    void mapping_publishesRecords_countsInvalidOnes(
            final String kind, final String invalid, final String valid, final String topic, final String payload)
            throws Exception {
        final byte[] sensor = ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) 2).put((byte) 'a').putDouble(21.5).array();
        final List<byte[]> values = new ArrayList<>();
        if (kind.equals("confluent")) {
            values.add(confluent(1, "x".getBytes(StandardCharsets.UTF_8))); // does not decode
            values.add(confluent(2, sensor)); // unknown schema id
            values.add(confluent(1, sensor));
        } else {
            if (invalid != null) {
                values.add(invalid.getBytes(StandardCharsets.UTF_8));
            }
            values.add(valid == null ? sensor : valid.getBytes(StandardCharsets.UTF_8));
        }
        feed(start(kind), kind, null, values.toArray(byte[][]::new));

        Fixtures.await(() -> publishes.published.size() == 1);
        final PlatformPublish publish = publishes.published.get(0);
        assertEquals(topic, publish.getTopic());
        assertEquals(payload, text(publish.getPayload()));
        assertEquals(Qos.EXACTLY_ONCE, publish.getQos());
        assertTrue(publish.getRetain());
        assertEquals(60L, publish.getMessageExpiryInterval());
        assertEquals("UTF_8", publish.getPayloadFormatIndicator());
        assertEquals("text/plain", publish.getContentType());
        assertEquals("resp", publish.getResponseTopic());
        assertEquals("corr", text(publish.getCorrelationData()));
        assertEquals(List.of(Map.entry("k", "v")), publish.getUserProperties());
        assertEquals(values.size() - 1, registry.counter(
                "kafka-extension.kafka-to-mqtt-mapping." + kind + ".invalid-messages.count").getCount());
    }

    /**
     * A traced mapping makes a span per record that continues a W3C traceparent header and goes
     * with the publish; an untraced mapping makes none.
     */
    @Test
    void tracing_spansRecords_continuesTraceparent() throws Exception {
        feed(start("untraced"), "untraced", null, "u".getBytes(StandardCharsets.UTF_8));
        Fixtures.await(() -> publishes.published.size() == 1);

        final String traceId = "0af7651916cd43dd8448eb211c80319c";
        final String parentId = "b7ad6b7169203331";
        final MockConsumer<byte[], byte[]> consumer = start("none");
        feed(consumer, "none", null, "a".getBytes(StandardCharsets.UTF_8));
        Fixtures.await(() -> publishes.published.size() == 2);
        feed(consumer, "none", "00-" + traceId + "-" + parentId + "-01", "b".getBytes(StandardCharsets.UTF_8));
        Fixtures.await(() -> publishes.published.size() == 3);
        tasks.forEach(task -> task.stop().join());
        tasks.clear();

        assertEquals(2, tracing.spans.size());
        final SpanData fresh = tracing.spans.get(0);
        final SpanData continued = tracing.spans.get(1);
        assertFalse(fresh.getParentSpanContext().isValid());
        assertFalse(fresh.getTraceId().equals(traceId));
        assertEquals(traceId, continued.getTraceId());
        assertEquals(parentId, continued.getParentSpanId());
        assertEquals(continued.getSpanId(),
                Span.fromContext(publishes.published.get(2).getTraceContext()).getSpanContext().getSpanId());
    }

    private static String mapping(final String id, final String registry, final String mqttTopic,
                                  final String payload, final String tracing) {
        return "<kafka-to-mqtt-mapping><id>" + id + "</id><cluster-id>c</cluster-id><kafka-topics><kafka-topic>" + id
                + "</kafka-topic></kafka-topics><mqtt-topics><mqtt-topic>" + mqttTopic + "</mqtt-topic></mqtt-topics>"
                + "<use-schema-registry>" + registry + "</use-schema-registry><mqtt-publish-fields><qos>2</qos>"
                + "<retained-flag>true</retained-flag><message-expiry-interval>60</message-expiry-interval>"
                + "<payload-format-indicator>UTF_8</payload-format-indicator><content-type>text/plain</content-type>"
                + "<response-topic>resp</response-topic><correlation-data>corr</correlation-data><user-properties>"
                + "<user-property><key>k</key><value>v</value></user-property></user-properties></mqtt-publish-fields>"
                + payload + tracing + "</kafka-to-mqtt-mapping>";
    }

    private MockConsumer<byte[], byte[]> start(final String id) {
        final MappingConfig mapping = config.findTransformer(id);
        cache.update(config.getSettings());
        final MappingTask task = factory.createMapping(mapping,
                new MappingMetrics(globalMetrics, null, id, mapping.getClusterId(), registry));
        tasks.add(task);
        task.start();
        return clients.consumers.get(clients.consumers.size() - 1);
    }

    /**
     * Hands the values to the consumer's next poll, the first time after assigning the topic's
     * partition.
     */
    private void feed(final MockConsumer<byte[], byte[]> consumer, final String topic,
                      final String traceparent, final byte[]... values) {
        final TopicPartition partition = new TopicPartition(topic, 0);
        final RecordHeaders headers = new RecordHeaders();
        if (traceparent != null) {
            headers.add("traceparent", traceparent.getBytes(StandardCharsets.UTF_8));
        }
        final long first = offsets.merge(topic, (long) values.length, Long::sum) - values.length;
        consumer.schedulePollTask(() -> {
            if (first == 0) {
                consumer.rebalance(List.of(partition));
                consumer.updateBeginningOffsets(Map.of(partition, 0L));
            }
            for (int i = 0; i < values.length; i++) {
                consumer.addRecord(new ConsumerRecord<>(topic, 0, first + i, 0L, TimestampType.CREATE_TIME, 0, 0,
                        null, values[i], headers, Optional.empty()));
            }
        });
    }

    private static byte[] confluent(final int schemaId, final byte[] avro) {
        return ByteBuffer.allocate(5 + avro.length).put((byte) 0).putInt(schemaId).put(avro).array();
    }

    private static String text(final ByteBuffer buffer) {
        final byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
