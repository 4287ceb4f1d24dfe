/*
 * Tests how the extension's XML configuration is validated and read. check unmarshals a generated
 * document with JAXB and compares ConfigValidator's error list with the expected messages. model
 * writes the document into a fixture home folder, reads it with ConfigurationReader.read and
 * converts it with toModel. The helpers cluster, xml and option build the XML text, so each test
 * spells out only the element it is about. The cases cover cluster, mapping and internal-option
 * rules, null results for absent or broken files, the model's topics, headers, tracing and Avro
 * encodings, and the client security properties derived from TLS and authentication.
 */
package com.hivemq.extensions.kafka.configuration;

import com.hivemq.extensions.kafka.configuration.entities.KafkaExtensionEntity;

import config.mapping.TopicSpec;
import config.model.ExtensionConfig;
import config.model.KafkaPatternWrapper;
import config.model.KafkaTopicWrapper;
import config.settings.AvroSchemaEntry;
import hka.mapping.MappingConfig;
import hka.schema.AvroEncoding;
import kafka.config.validation.ConfigValidator;

import java.io.File;
import java.io.StringReader;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jakarta.xml.bind.JAXBContext;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.junit.jupiter.api.Test;
import testing.Fixtures;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

class ConfigurationReaderTest {

    /**
     * A minimal valid cluster with ID c1 and no extra elements; it is the baseline that validates
     * with no messages, and repeating it makes a duplicate.
     */
    private static final String C1 = cluster("c1", "");
    /**
     * Shared tail of the invalid-character message; tests put the part naming the value and its
     * owner in front, e.g. "Invalid value 'a b' for kafka-cluster 'a b'".
     */
    private static final String ALLOWED = ": only the characters a-z, A-Z, 0-9, '.', '_' and '-' are allowed.";
    /**
     * Reported once per keystore or truststore of c1 that lacks a usable path, so one cluster can
     * produce it twice.
     */
    private static final String NO_PATH = "A keystore or truststore of kafka-cluster 'c1' is missing a path.";

    /**
     * Builds one kafka-cluster element with a fixed bootstrap server; more is spliced in before
     * the closing tag, so TLS and authentication elements land inside the cluster.
     */
    static String cluster(String id, String more) {
        return "<kafka-cluster><id>" + id + "</id><bootstrap-servers>h:1</bootstrap-servers>" + more + "</kafka-cluster>";
    }

    /**
     * Wraps clusters in kafka-clusters and appends rest (mappings, transformers, internal options,
     * registries) as siblings under the root element.
     */
    static String xml(String clusters, String rest) {
        return "<kafka-configuration><kafka-clusters>" + clusters + "</kafka-clusters>" + rest + "</kafka-configuration>";
    }

    /**
     * Unmarshals the text directly with JAXB, bypassing ConfigurationReader.read, and compares the
     * whole message list; List.of keeps order, so expected messages must follow the validator's
     * order, and passing none asserts that the configuration is valid.
     */
    static void check(String clusters, String rest, String... expected) throws Exception {
        assertEquals(List.of(expected), ConfigValidator.validate((KafkaExtensionEntity) JAXBContext.newInstance(KafkaExtensionEntity.class)
                .createUnmarshaller().unmarshal(new StringReader(xml(clusters, rest)))));
    }

    /**
     * One internal option; an empty value string gives an empty value element, which the
     * internal-option test shows is accepted.
     */
    static String option(String key, String value) {
        return "<option><key>" + key + "</key><value>" + value + "</value></option>";
    }

    /**
     * Unlike check, this goes through files: the folder from Fixtures.home is both parsed and
     * passed to toModel, which resolves relative keystore paths against it. The cluster argument
     * is extra content for cluster c1, not a whole cluster.
     */
    static ExtensionConfig model(String cluster, String rest) throws Exception {
        File home = Fixtures.home(xml(cluster("c1", cluster), rest));
        return ConfigurationReader.toModel(ConfigurationReader.read(home), home);
    }

    @Test
    void clusterRules() throws Exception {
        check(C1, "");
        // An empty kafka-clusters element gives exactly one message.
        check("", "", "No Kafka clusters were configured for Kafka Extension.");
        check(cluster("", ""), "", "A kafka-cluster is missing an ID.");
        // A space breaks the character rule; the message quotes the bad ID both as the value and
        // as the cluster name.
        check(cluster("a b", ""), "", "Invalid value 'a b' for kafka-cluster 'a b'" + ALLOWED);
        // Two identical clusters give one duplicate message, not one per copy.
        check(C1 + C1, "", "Duplicate ID 'c1' for kafka-cluster.");
        // both stores are checked; those of disabled TLS are not
        check(cluster("c1", "<tls><keystore><password>p</password></keystore><truststore><path> </path></truststore></tls>"), "", NO_PATH, NO_PATH);
        // With TLS disabled, even an empty keystore element yields no message.
        check(cluster("c1", "<tls><enabled>false</enabled><keystore/></tls>"), "");
        // the first failing check ends the checks of a cluster, and only valid clusters count as duplicates
        check(cluster("c1", "<tls><keystore/></tls><authentication><plain/></authentication>") + C1, "", NO_PATH);
        // Within one method each missing field is reported; a username alone leaves only the
        // password message.
        check(cluster("c1", "<authentication><plain><username>u</username></plain></authentication>"), "",
                "Plain authentication for kafka-cluster 'c1' is missing a password.");
        // An empty scram-sha256 element yields two messages from one cluster, username before
        // password.
        check(cluster("c1", "<authentication><scram-sha256/></authentication>"), "",
                "ScramSha256 authentication for kafka-cluster 'c1' is missing a username.",
                "ScramSha256 authentication for kafka-cluster 'c1' is missing a password.");
        check(cluster("c1", "<authentication><aws><iam-role/></aws></authentication>"), "",
                "AWS Credential authentication for kafka-cluster 'c1' is missing an AWS IAM Role ARN.");
        // Two method elements are rejected as a whole, although none by itself requires no fields.
        check(cluster("c1", "<authentication><none/><plain/></authentication>"), "",
                "Multiple authentication methods configured for kafka-cluster 'c1', only one method is supported.");
    }

    @Test
    void mappingClusterIdAndInternalOptionRules() throws Exception {
        // Each of the four mapping and transformer kinds must name a configured cluster; an
        // omitted cluster-id is reported as 'null', and messages follow the section order.
        check(C1, """
                <kafka-to-mqtt-mappings><kafka-to-mqtt-mapping><id>a</id><cluster-id>x</cluster-id></kafka-to-mqtt-mapping></kafka-to-mqtt-mappings>
                <kafka-to-mqtt-transformers><kafka-to-mqtt-transformer><id>b</id><cluster-id>x</cluster-id></kafka-to-mqtt-transformer></kafka-to-mqtt-transformers>
                <mqtt-to-kafka-mappings><mqtt-to-kafka-mapping><id>c</id></mqtt-to-kafka-mapping></mqtt-to-kafka-mappings>
                <mqtt-to-kafka-transformers><mqtt-to-kafka-transformer><id>d</id><cluster-id>x</cluster-id></mqtt-to-kafka-transformer></mqtt-to-kafka-transformers>
                """,
                "Unknown cluster-id 'x' for kafka-to-mqtt-mapping 'a'.", "Unknown cluster-id 'x' for kafka-to-mqtt-transformer 'b'.",
                "Unknown cluster-id 'null' for mqtt-to-kafka-mapping 'c'.", "Unknown cluster-id 'x' for mqtt-to-kafka-transformer 'd'.");

        // Every key here is accepted: the two kafka-to-mqtt keys, keys under kafka.consumer.,
        // kafka.producer. and kafka.common., a prefix of letters, digits, '.', '_' and '-', and an
        // empty prefix.
        check(C1, "<internal>" + option("kafka-to-mqtt.poll-duration-ms", "1") + option("kafka-to-mqtt.manual-commit-ids", "a")
                + option("kafka.consumer.a", "1") + option("kafka.producer.b", "1") + option("kafka.common.c", "1")
                + option("kafka.consumer.consumer.group.id.prefix", "ok.-_9") + option("kafka.producer.client.id.prefix", "") + "</internal>");
        // The option without a value element gives one message, listed first although it comes
        // last in the document. Unknown keys, including the bare kafka. prefix, are gathered into
        // one message in document order.
        check(C1, "<internal>" + option("unknown", "1") + option("kafka-to-mqtt.poll-duration-ms", "1") + option("kafka.x", "1")
                + "<option><key>kafka.producer.acks</key></option></internal>",
                "An internal option is missing a value.", "Unsupported internal configuration keys: [unknown, kafka.x]");
        // Each ID affix is checked on its own, so a space, a slash and a colon give one message
        // per option.
        check(C1, "<internal>" + option("kafka.consumer.consumer.group.id.prefix", "my group")
                        + option("kafka.consumer.consumer.group.id.postfix", "x/") + option("kafka.producer.client.id.prefix", "c:") + "</internal>",
                "Invalid value 'my group' for Internal Option 'kafka.consumer.consumer.group.id.prefix'" + ALLOWED,
                "Invalid value 'x/' for Internal Option 'kafka.consumer.consumer.group.id.postfix'" + ALLOWED,
                "Invalid value 'c:' for Internal Option 'kafka.producer.client.id.prefix'" + ALLOWED);
    }

    @Test
    void read_givesNullForMissingUnreadableOrInvalidFiles() throws Exception {
        // An absent file gives null rather than an exception.
        assertNull(ConfigurationReader.read(new File("does-not-exist")));
        // An unclosed document also gives null.
        assertNull(ConfigurationReader.read(Fixtures.home("<kafka-configuration><kafka-clusters>")));
        assertEquals("c1", ConfigurationReader.read(Fixtures.home(xml(C1, ""))).getKafkaClusters().get(0).getId());
    }

    @Test
    void model_topicsOrPatterns_emptyUserProperty_headerKinds_propagationAndEncoding() throws Exception {
        // One kafka-to-mqtt mapping with a literal topic, a pattern and a user property without a
        // value. One mqtt-to-kafka mapping with a fixed header, an MQTT-property header and
        // disabled propagation. Two local Avro schemas, one without an encoding.
        ExtensionConfig config = model("", """
                <kafka-to-mqtt-mappings><kafka-to-mqtt-mapping><id>m1</id><cluster-id>c1</cluster-id>
                  <kafka-topics><kafka-topic>t</kafka-topic><kafka-topic-pattern>p.*</kafka-topic-pattern></kafka-topics>
                  <mqtt-publish-fields><user-properties><user-property><key>e</key></user-property></user-properties></mqtt-publish-fields>
                </kafka-to-mqtt-mapping></kafka-to-mqtt-mappings>
                <mqtt-to-kafka-mappings><mqtt-to-kafka-mapping><id>o1</id><cluster-id>c1</cluster-id><kafka-topic>out</kafka-topic>
                  <kafka-record-headers><kafka-record-header><key>f</key><value>v</value></kafka-record-header>
                    <kafka-record-header><key>q</key><mqtt-qos/></kafka-record-header></kafka-record-headers>
                  <tracing><outbound-context-propagation><enabled>false</enabled></outbound-context-propagation></tracing>
                </mqtt-to-kafka-mapping></mqtt-to-kafka-mappings>
                <schema-registries><local-schema-registry>
                    <avro-schema><kafka-topic>a</kafka-topic><file>s.avsc</file><encoding>json</encoding></avro-schema>
                    <avro-schema><kafka-topic>b</kafka-topic><file>s.avsc</file></avro-schema></local-schema-registry></schema-registries>
                """);
        MappingConfig m1 = config.findKafkaToMqttMapping("m1");
        // Literal topics and patterns end up in one set, each wrapped by its kind.
        assertEquals(Set.of(new KafkaTopicWrapper("t"), new KafkaPatternWrapper("p.*")), m1.getTopics());
        // A user property without a value element maps to the empty string.
        assertEquals(Map.of("e", ""), m1.getPublishFields().getUserProperties());
        TopicSpec o1 = config.findMqttToKafkaMapping("o1");
        // Each header is rendered key=value/property: the fixed header has no property, the
        // mqtt-qos header has no value, and the list keeps document order.
        assertEquals(List.of("f=v/null", "q=null/mqtt-qos"), o1.getHeaders().stream()
                .map(h -> h.getKey() + "=" + h.getValue() + "/" + h.getMqttProperty()).toList());
        assertFalse(o1.getTracing().getOutboundContextPropagation().isEnabled());
        // The encoding json maps to JSON, and a missing encoding defaults to BINARY.
        assertEquals(List.of(AvroEncoding.JSON, AvroEncoding.BINARY), config.getSettings().getSchemaRegistries().getLocal()
                .getAvroSchemas().stream().map(AvroSchemaEntry::getEncoding).toList());
    }

    @Test
    void securityProperties_ofAuthenticationAndTls() throws Exception {
        // The keystore path is relative and has a password; the truststore path is absolute and
        // has no password.
        File home = Fixtures.home(xml(cluster("c1", """
                <tls><keystore><path>conf/k.jks</path><password>kp</password></keystore>
                  <truststore><path>/abs/t.jks</path></truststore></tls>
                <authentication><plain><username>u</username><password>p</password></plain></authentication>"""), ""));
        // PLAIN over TLS gives SASL_SSL and a JAAS line embedding the credentials. The relative
        // keystore path is resolved against home, the absolute truststore path is kept, and no
        // truststore password key is added.
        assertEquals(Map.of("security.protocol", "SASL_SSL", "sasl.mechanism", "PLAIN",
                        "sasl.jaas.config", "org.apache.kafka.common.security.plain.PlainLoginModule required username=\"u\" password=\"p\";",
                        "ssl.keystore.location", new File(home, "conf/k.jks").getPath(), "ssl.keystore.password", "kp",
                        "ssl.truststore.location", "/abs/t.jks"),
                ConfigurationReader.toModel(ConfigurationReader.read(home), home).getKafkaClusters().get(0).getSecurity().getClientProperties());
        // Disabled TLS with none authentication leaves only PLAINTEXT; the keystore settings are
        // dropped.
        assertEquals(Map.of("security.protocol", "PLAINTEXT"), model("<tls><enabled>false</enabled><keystore><path>k</path></keystore></tls>"
                + "<authentication><none/></authentication>", "").getKafkaClusters().get(0).getSecurity().getClientProperties());
        // The AWS properties are copied into a mutable map so a bootstrap server can be added. The
        // test passes only if a real KafkaProducer can be built from them; close with zero
        // duration ends it at once.
        Map<String, Object> aws = new HashMap<>(model("<authentication><aws><credential-profile><profile-name>test</profile-name>"
                + "</credential-profile></aws></authentication>", "").getKafkaClusters().get(0).getSecurity().getClientProperties());
        aws.put("bootstrap.servers", "127.0.0.1:1");
        new KafkaProducer<>(aws, new ByteArraySerializer(), new ByteArraySerializer()).close(Duration.ZERO);
        // Microsoft Entra ID authentication is expected to set the OAuthBearer login callback
        // handler.
        assertEquals("org.apache.kafka.common.security.oauthbearer.OAuthBearerLoginCallbackHandler", model("<authentication><microsoft-entra-id/>"
                + "</authentication>", "").getKafkaClusters().get(0).getSecurity().getClientProperties().get("sasl.login.callback.handler.class"));
    }
}
