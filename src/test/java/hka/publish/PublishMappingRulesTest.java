/*
 * Exercises AvroPathEvaluator and JsonPathEvaluator on one record shape, given as Avro decoded
 * from VALUE with AVRO and as JSON with a JSON schema; the shared assertPathRules checks evaluate,
 * readBytes and readStringSet on both. It then drives AvroPublishMapper.mapObjectGraph through
 * map, which builds mapping m on cluster c from publish fields, a payload template and topic
 * templates. It feeds that mapping a Kafka record whose value is the bytes of "value". A valid
 * record yields PlatformPublish objects; an invalid one yields an empty list and raises the
 * invalid-messages counter in registry.
 */
package hka.publish;

import com.codahale.metrics.MetricRegistry;
import com.hivemq.extension.sdk.api.packets.general.Qos;
import com.hivemq.extensions.kafka.configuration.entities.kafkatomqtt.SchemaRegistryEnumEntity;
import com.hivemq.platform.sdk.api.services.publish.PlatformPublish;

import config.model.KafkaClusterConfig;
import config.model.MqttPublishFields;
import config.model.MqttTopicWrapper;
import config.model.Sampling;
import config.model.Tracing;
import config.security.SecuritySettings;
import hka.avro.AvroDeserializerFactory;
import hka.avro.AvroPathEvaluator;
import hka.avro.AvroPublishMapper;
import hka.evaluation.MapperConfig;
import hka.evaluation.PathEvaluator;
import hka.evaluation.WriteRegistry;
import hka.json.JsonDeserializer.JsonRecord;
import hka.json.JsonPathEvaluator;
import hka.mapping.MappingConfig;
import hka.settings.ConsumerConfig;
import kafka.config.validation.InternalOptions;
import kafka.metrics.GlobalMetricsFactory;
import kafka.metrics.MappingMetrics;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.DecoderFactory;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.everit.json.schema.loader.SchemaLoader;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The path rules of the Avro and JSON evaluators, and how configured values become publish fields.
 */
class PublishMappingRulesTest {

    /**
     * raw, inner/r and items[1]/r hold the same base64 text, while items[0]/r is empty; tags holds
     * strings and nums holds ints.
     */
    private static final String VALUE = "{\"id\":\"a\",\"n\":7,\"raw\":\"QUI=\",\"f\":\"AB\",\"tags\":[\"t1\",\"t2\"],"
            + "\"nums\":[1,2],\"inner\":{\"x\":\"X\",\"r\":\"QUI=\"},\"items\":[{\"x\":\"i0\",\"r\":\"\"},{\"x\":\"i1\",\"r\":\"QUI=\"}]}";
    private static final Schema AVRO = new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"R\",\"fields\":["
            + "{\"name\":\"id\",\"type\":\"string\"},{\"name\":\"n\",\"type\":\"int\"},{\"name\":\"raw\",\"type\":\"bytes\"},"
            + "{\"name\":\"f\",\"type\":{\"type\":\"fixed\",\"name\":\"F\",\"size\":2}},"
            + "{\"name\":\"tags\",\"type\":{\"type\":\"array\",\"items\":\"string\"}},"
            + "{\"name\":\"nums\",\"type\":{\"type\":\"array\",\"items\":\"int\"}},"
            + "{\"name\":\"inner\",\"type\":{\"type\":\"record\",\"name\":\"I\",\"fields\":["
            + "{\"name\":\"x\",\"type\":\"string\"},{\"name\":\"r\",\"type\":\"string\"}]}},"
            + "{\"name\":\"items\",\"type\":{\"type\":\"array\",\"items\":\"I\"}}]}");
    /**
     * Built from an empty internal option list and shared by every evaluator.
     */
    private static final ConsumerConfig CONSUMER_CONFIG = new ConsumerConfig(new InternalOptions(List.of()), 1000);

    private final MetricRegistry registry = new MetricRegistry();
    /**
     * Registered in registry under mapping m, so tests can read the invalid-messages counter back
     * by its full name.
     */
    private final MappingMetrics metrics =
            new MappingMetrics(GlobalMetricsFactory.newInstance(registry), null, "m", "c", registry);
    private final AvroPublishMapper mapper = new AvroPublishMapper(AvroDeserializerFactory.newInstance(),
            new MapperConfig(), new AvroPathEvaluator(CONSUMER_CONFIG), new WriteRegistry());

    @Test
    void avroPaths() throws Exception {
        final GenericRecord record = avroRecord();
        assertPathRules(new AvroPathEvaluator(CONSUMER_CONFIG), record);
        // Avro bytes are returned as they are
        assertEquals("QUI=", text(new AvroPathEvaluator(CONSUMER_CONFIG).readBytes(record, "raw")));
    }

    @Test
    void jsonPaths() {
        // Schema fragment that marks r as base64; reused for inner and for each element of items.
        final String base64 = "{\"type\":\"object\",\"properties\":{\"r\":{\"contentEncoding\":\"base64\"}}}";
        // raw's encoding is spelled BASE64 in capitals; the assertions below expect it to be
        // decoded anyway.
        final JsonRecord record = new JsonRecord(new JSONObject(VALUE), SchemaLoader.load(new JSONObject(
                "{\"type\":\"object\",\"properties\":{\"raw\":{\"type\":\"string\",\"contentEncoding\":\"BASE64\"},"
                        + "\"inner\":" + base64 + ",\"items\":{\"type\":\"array\",\"items\":" + base64 + "}}}")));
        final PathEvaluator<JsonRecord> evaluator = new JsonPathEvaluator(CONSUMER_CONFIG);
        assertPathRules(evaluator, record);
        // a string whose schema says contentEncoding base64 is decoded, also in a nested object and an array item
        assertEquals("AB", text(evaluator.readBytes(record, "raw")));
        assertEquals("AB", text(evaluator.readBytes(record, "inner/r")));
        assertEquals("AB", text(evaluator.readBytes(record, "items[1]/r")));
    }

    /**
     * Slashes walk into nested records and [i] indexes arrays. Absent fields and out-of-range or
     * negative indexes give null rather than an exception, and evaluate keeps types, so n compares
     * equal to the Integer 7.
     */
    private static <T extends GenericRecord> void assertPathRules(final PathEvaluator<T> evaluator, final T record) {
        assertEquals("X", evaluator.evaluate(record, "inner/x"));
        assertEquals("i1", evaluator.evaluate(record, "items[1]/x"));
        assertEquals("t2", evaluator.evaluate(record, "tags[1]"));
        assertEquals(7, evaluator.evaluate(record, "n"));
        assertNull(evaluator.evaluate(record, "tags[2]"));
        assertNull(evaluator.evaluate(record, "items[2]/x"));
        assertNull(evaluator.evaluate(record, "missing"));
        assertNull(evaluator.evaluate(record, "inner/missing"));
        assertNull(evaluator.evaluate(record, "tags[-1]"));

        // Strings and numbers become the bytes of their text, fixed values come back as their
        // bytes, and an array or a missing field gives null.
        assertEquals("a", text(evaluator.readBytes(record, "id")));
        assertEquals("7", text(evaluator.readBytes(record, "n")));
        assertEquals("AB", text(evaluator.readBytes(record, "f")));
        assertNull(evaluator.readBytes(record, "tags"));
        assertNull(evaluator.readBytes(record, "missing"));
        // A string array gives its elements; a single string, also one reached through an index
        // path, gives a one-element set.
        assertEquals(Set.of("t1", "t2"), evaluator.readStringSet(record, "tags"));
        assertEquals(Set.of("a"), evaluator.readStringSet(record, "id"));
        assertEquals(Set.of("i0"), evaluator.readStringSet(record, "items[0]/x"));
        // an array without strings gives no set
        assertNull(evaluator.readStringSet(record, "nums"));
        // A missing field gives null, not an empty set.
        assertNull(evaluator.readStringSet(record, "missing"));
    }

    @Test
    void publishFields_resolveReferences_andConvert() throws Exception {
        // qos is padded and lower case, retain is TRUE, expiry 10 and format 1; fields also sets
        // the content type n=${n} and the correlation data ${raw}.
        final List<PlatformPublish> publishes = map(avroRecord(),
                fields(" exactly_once ", "TRUE", "10", "1", Map.of("item", "${items[0]/x}")), "${raw}",
                "s/${id}/${inner/x}", "${tags}");
        // The ${tags} topic template yields one publish per array element, so there are three
        // publishes; the topics are sorted because their order is not asserted.
        assertEquals(List.of("s/a/X", "t1", "t2"),
                publishes.stream().map(PlatformPublish::getTopic).sorted().collect(Collectors.toList()));
        final PlatformPublish publish = publishes.get(0);
        // Surrounding spaces and letter case in the QoS name do not matter.
        assertEquals(Qos.EXACTLY_ONCE, publish.getQos());
        assertTrue(publish.getRetain());
        assertEquals(10L, publish.getMessageExpiryInterval());
        // Format "1" maps to UTF_8; "0" below maps to UNSPECIFIED.
        assertEquals("UTF_8", publish.getPayloadFormatIndicator());
        // The int field n is written into the template as text.
        assertEquals("n=7", publish.getContentType());
        // The Avro bytes of raw are used as they are for both the payload and the correlation
        // data.
        assertEquals("QUI=", text(publish.getPayload()));
        assertEquals("QUI=", text(publish.getCorrelationData()));
        assertEquals(List.of(Map.entry("item", "i0")), publish.getUserProperties());

        // The number 1 also names a QoS, and null retain, expiry and format are accepted.
        assertEquals(Qos.AT_LEAST_ONCE, map(avroRecord(), fields("1", null, null, null, Map.of()), null, "t")
                .get(0).getQos());
        // without a schema the values are taken as they are and the record value is the payload
        final PlatformPublish plain = map(null, fields("AT_MOST_ONCE", null, null, "0", Map.of()), null, "s/${id}").get(0);
        assertEquals("s/${id}", plain.getTopic());
        assertEquals("UNSPECIFIED", plain.getPayloadFormatIndicator());
        assertEquals("value", text(plain.getPayload()));
        // None of the successful cases above counted as invalid.
        assertEquals(0, registry.counter("kafka-extension.kafka-to-mqtt-mapping.m.invalid-messages.count").getCount());
    }

    @Test
    void unconvertibleValueOrMissingReference_makesRecordInvalid() throws Exception {
        final GenericRecord record = avroRecord();
        // Each case breaks one rule: QoS 3, retain "yes", a negative expiry, an expiry resolving
        // to the text "a", format 2, an unresolvable topic, an array payload, and a user property
        // referring to a missing field.
        final List<List<PlatformPublish>> results = List.of(
                map(record, fields("3", null, null, null, Map.of()), null, "t"),
                map(record, fields("1", "yes", null, null, Map.of()), null, "t"),
                map(record, fields("1", null, "-1", null, Map.of()), null, "t"),
                map(record, fields("1", null, "${id}", null, Map.of()), null, "t"),
                map(record, fields("1", null, null, "2", Map.of()), null, "t"),
                map(record, fields("1", null, null, null, Map.of()), null, "${missing}"),
                map(record, fields("1", null, null, null, Map.of()), "${tags}", "t"),
                map(record, fields("1", null, null, null, Map.of("k", "${inner/missing}")), null, "t"));
        // An invalid record gives no publishes at all, not a partial list.
        results.forEach(result -> assertEquals(List.of(), result));
        // Each case raises the counter once, so it equals the eight cases.
        assertEquals(results.size(),
                registry.counter("kafka-extension.kafka-to-mqtt-mapping.m.invalid-messages.count").getCount());
    }

    private List<PlatformPublish> map(final GenericRecord record, final MqttPublishFields fields,
                                      final String payload, final String... topics) {
        // The cluster, the empty Kafka topic set, the LOCAL registry kind and disabled sampling
        // are fixed; the LinkedHashSet keeps topic templates in the given order.
        final MappingConfig mapping = new MappingConfig("m",
                new KafkaClusterConfig("c", "c", List.of(), new SecuritySettings(Map.of()), "127.0.0.1:9"),
                Set.of(), Stream.of(topics).map(MqttTopicWrapper::new).collect(Collectors.toCollection(LinkedHashSet::new)),
                SchemaRegistryEnumEntity.LOCAL, fields, payload, new Tracing(new Sampling(false)));
        // The consumer record has topic t, partition 0, offset 0, no key, and the bytes of
        // "value", which become the payload when no record is given.
        return mapper.mapObjectGraph(record, mapping,
                new ConsumerRecord<>("t", 0, 0L, null, "value".getBytes(StandardCharsets.UTF_8)), null, metrics);
    }

    private static MqttPublishFields fields(final String qos, final String retained, final String expiry,
                                            final String format, final Map<String, String> userProperties) {
        // Content type and correlation data are fixed templates, so every case also resolves n and
        // raw.
        return new MqttPublishFields(qos, retained, expiry, format, "n=${n}", null, "${raw}", userProperties);
    }

    private static GenericRecord avroRecord() throws Exception {
        // Decodes VALUE with Avro's JSON decoder into a new generic record; null means no record
        // is reused.
        return new GenericDatumReader<GenericRecord>(AVRO).read(null, DecoderFactory.get().jsonDecoder(AVRO, VALUE));
    }

    private static String text(final byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static String text(final ByteBuffer buffer) {
        // Reads all remaining bytes and moves the buffer's position to its limit, so a second read
        // of the same buffer would give empty text.
        final byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return text(bytes);
    }
}
