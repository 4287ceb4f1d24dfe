/*
 * Tests which actions ConfigMigrator plans when moving from one configuration model to another.
 * Each case parses CONFIG as the old model, builds the new model from CONFIG with text
 * replacements, and runs migrate. The targets are dynamic proxies of KafkaConsumerHandler and
 * PipelineControl, plus a KafkaConfig whose reload is overridden; each call is written as a string
 * into the shared calls set. The sorted set shows which mappings and transformers are started,
 * stopped, restarted, refreshed or retuned, and that a broader action replaces a narrower one.
 */
package config.diff;

import app.kafka.producer.KafkaConsumerHandler;
import com.hivemq.extensions.kafka.configuration.ConfigurationReader;

import config.mapping.OutboundEntry;
import config.mapping.TopicSpec;
import config.model.ExtensionConfig;
import hka.customization.KafkaConfig;
import hka.inbound.TransformerInfo;
import hka.pipeline.PipelineControl;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import testing.Fixtures;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ConfigMigratorTest {

    /**
     * Two clusters, two kafka-to-mqtt mappings, one transformer in each direction, one
     * mqtt-to-kafka mapping on c2, and one schema registry. The replacements rely on strings such
     * as a/1, h2:1 and <enabled>false</enabled> occurring only once.
     */
    private static final String CONFIG = """
            <kafka-configuration><kafka-clusters>
              <kafka-cluster><id>c1</id><bootstrap-servers>h1:1</bootstrap-servers></kafka-cluster>
              <kafka-cluster><id>c2</id><bootstrap-servers>h2:1</bootstrap-servers></kafka-cluster></kafka-clusters>
            <kafka-to-mqtt-mappings>
              <kafka-to-mqtt-mapping><id>m1</id><cluster-id>c1</cluster-id><kafka-topics><kafka-topic>k1</kafka-topic></kafka-topics>
                <mqtt-topics><mqtt-topic>a/1</mqtt-topic></mqtt-topics><mqtt-publish-fields><qos>1</qos></mqtt-publish-fields>
                <tracing><sampling><enabled>false</enabled></sampling></tracing></kafka-to-mqtt-mapping>
              <kafka-to-mqtt-mapping><id>m2</id><cluster-id>c2</cluster-id><kafka-topics><kafka-topic>k2</kafka-topic></kafka-topics>
                <mqtt-topics><mqtt-topic>a/2</mqtt-topic></mqtt-topics></kafka-to-mqtt-mapping></kafka-to-mqtt-mappings>
            <kafka-to-mqtt-transformers><kafka-to-mqtt-transformer><id>t1</id><cluster-id>c1</cluster-id><transformer>x.T</transformer>
              <kafka-topics><kafka-topic>kt</kafka-topic></kafka-topics></kafka-to-mqtt-transformer></kafka-to-mqtt-transformers>
            <mqtt-to-kafka-mappings><mqtt-to-kafka-mapping><id>o1</id><cluster-id>c2</cluster-id>
              <mqtt-topic-filters><mqtt-topic-filter>in/#</mqtt-topic-filter></mqtt-topic-filters><kafka-topic>out</kafka-topic>
              </mqtt-to-kafka-mapping></mqtt-to-kafka-mappings>
            <mqtt-to-kafka-transformers><mqtt-to-kafka-transformer><id>ot</id><cluster-id>c1</cluster-id><transformer>x.O</transformer>
              <mqtt-topic-filters><mqtt-topic-filter>f</mqtt-topic-filter></mqtt-topic-filters></mqtt-to-kafka-transformer></mqtt-to-kafka-transformers>
            <schema-registries><confluent-schema-registry><id>r</id><url>http://r:1</url></confluent-schema-registry></schema-registries>
            </kafka-configuration>""";

    /**
     * Filled by the recorder proxies and the reload override; as a TreeSet it ignores call order
     * and collapses repeated identical calls into one entry.
     */
    private final Set<String> calls = new TreeSet<>();

    static ExtensionConfig model(String xml) throws Exception {
        File home = Fixtures.home(xml);
        return ConfigurationReader.toModel(ConfigurationReader.read(home), home);
    }

    /**
     * Cuts CONFIG from the start of from up to, not including, the start of to, so replacing it
     * with an empty string removes whole elements; a marker absent from CONFIG makes indexOf
     * return -1 and substring throw.
     */
    static String section(String from, String to) {
        return CONFIG.substring(CONFIG.indexOf(from), CONFIG.indexOf(to));
    }

    // the calls of a migration from CONFIG to CONFIG with the replacements (pairs of old, new)
    private Set<String> plan(String... replacements) throws Exception {
        String changed = CONFIG;
        // Pairs are applied in turn to the accumulated text, and replace changes every occurrence;
        // an odd count reads past the array end.
        for (int i = 0; i < replacements.length; i += 2) {
            changed = changed.replace(replacements[i], replacements[i + 1]);
        }
        // The old model always comes from the unchanged CONFIG.
        return migrate(model(CONFIG), changed);
    }

    private Set<String> migrate(ExtensionConfig from, String to) throws Exception {
        ConfigMigrator migrator = new ConfigMigrator();
        // KafkaConsumerHandler calls are recorded with the prefix "mqtt ", PipelineControl calls
        // without a prefix, and the KafkaConfig under target records only "reload".
        migrator.setTargets(recorder(KafkaConsumerHandler.class, "mqtt "), recorder(PipelineControl.class, ""), new KafkaConfig(new File("target")) {
            @Override
            public void reload() {
                calls.add("reload");
            }
        });
        // Cleared after setTargets, so only calls made during migrate are counted.
        calls.clear();
        migrator.migrate(from, model(to));
        // A copy is returned because calls is reused by the next migration.
        return new TreeSet<>(calls);
    }

    // records each call as prefix, method name and the ids, flags or topics it gets
    private <T> T recorder(Class<T> type, String prefix) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            StringBuilder call = new StringBuilder(prefix + method.getName());
            // Mappings and outbound entries show as their IDs, transformer infos as their topics,
            // an ExtensionConfig as nothing, and other values such as flags via toString. trim
            // removes the trailing space that an empty rendering leaves, as in
            // "refreshAllMappings".
            for (Object arg : args) {
                call.append(' ').append(arg instanceof TopicSpec m ? m.getId() : arg instanceof OutboundEntry t ? t.getId() :
                        arg instanceof TransformerInfo t ? t.getTopics() : arg instanceof ExtensionConfig ? "" : arg);
            }
            calls.add(call.toString().trim());
            return null;
        }));
    }

    @Test
    void plans_ofKafkaToMqttMappingChanges() throws Exception {
        // Starting from null, every configured item is started and the configuration is reloaded.
        assertEquals(Set.of("startMapping m1", "startMapping m2", "startTransformer t1", "mqtt startMapping o1", "reload",
                "mqtt startTransformer ot"), migrate(null, CONFIG));
        // An unchanged configuration plans no calls.
        assertEquals(Set.of(), plan());
        // Changing a mapping's Kafka topics needs a restart.
        assertEquals(Set.of("restartMapping m1"), plan("<kafka-topic>k1</kafka-topic>", "<kafka-topic-pattern>k.*</kafka-topic-pattern>"));
        // An MQTT topic or publish-field change only refreshes the mapping.
        assertEquals(Set.of("refreshMapping m1"), plan("a/1", "a/9"));
        assertEquals(Set.of("refreshMapping m1"), plan("<qos>1</qos>", "<qos>2</qos>"));
        // The sampling change is passed on in place with the new flag, true.
        assertEquals(Set.of("changeMappingTracing m1 true"), plan("<enabled>false</enabled>", "<enabled>true</enabled>"));
    }

    @Test
    void plans_ofSchemaRegistryAndClusterChanges() throws Exception {
        // A changed registry URL refreshes all mappings.
        assertEquals(Set.of("refreshAllMappings"), plan("http://r:1", "http://r:2"));
        // the refresh of all mappings covers that of one
        assertEquals(Set.of("refreshAllMappings"), plan("http://r:1", "http://r:2", "a/1", "a/9"));
        // A new bootstrap server for c2 restarts m2 and o1, the two mappings on c2.
        assertEquals(Set.of("restartMapping m2", "mqtt restartMapping o1"), plan("h2:1", "h2:2"));
        // Removing c2, m2 and the whole mqtt-to-kafka mapping section stops both mappings that
        // used c2.
        assertEquals(Set.of("stopMapping m2", "mqtt stopMapping o1"), plan(section("<kafka-cluster><id>c2", "</kafka-clusters>"), "",
                section("<kafka-to-mqtt-mapping><id>m2", "</kafka-to-mqtt-mappings>"), "",
                section("<mqtt-to-kafka-mappings>", "<mqtt-to-kafka-transformers>"), ""));
    }

    @Test
    void plans_ofTransformerChanges() throws Exception {
        // Swapping a transformer's topic for a pattern changes its topics in place; the new topic
        // list is rendered as [p.*].
        assertEquals(Set.of("changeTransformerTopics t1 [p.*]"), plan("<kafka-topic>kt</kafka-topic>", "<kafka-topic-pattern>p.*</kafka-topic-pattern>"));
        // a restart covers a topics change
        assertEquals(Set.of("restartTransformer t1"), plan(">kt<", ">kx<", "h1:1", "h1:2").stream()
                .filter(call -> call.contains(" t1")).collect(Collectors.toSet()));
    }

    @Test
    void plans_ofMqttToKafkaMappingChanges() throws Exception {
        // Adding a disabled outbound-context-propagation block only updates o1's propagation flag.
        assertEquals(Set.of("mqtt changeMappingContextPropagation o1 false"), plan("<kafka-topic>out</kafka-topic>",
                "<kafka-topic>out</kafka-topic><tracing><outbound-context-propagation><enabled>false</enabled></outbound-context-propagation></tracing>"));
        // A new Kafka topic together with acks restarts the mapping.
        assertEquals(Set.of("mqtt restartMapping o1"), plan("<kafka-topic>out</kafka-topic>", "<kafka-topic>out2</kafka-topic><kafka-acks>ALL</kafka-acks>"));
        // A newly added mapping o2 is started and nothing else is touched.
        assertEquals(Set.of("mqtt startMapping o2"), plan("</mqtt-to-kafka-mappings>",
                "<mqtt-to-kafka-mapping><id>o2</id><cluster-id>c1</cluster-id><kafka-topic>o</kafka-topic></mqtt-to-kafka-mapping></mqtt-to-kafka-mappings>"));
    }
}
