/*
 * Tests the extension's main class as it starts, stops and reloads its configuration file. The
 * start test runs real Kafka clients. It checks what gets registered with the broker and the
 * client configs a metric reporter collects, then that stop removes or zeroes those metrics. An
 * invalid file must leave nothing started. The reload test rewrites the file under a running
 * extension and compares mock client identities to tell which clients were kept, closed or
 * replaced.
 */
package com.hivemq.extensions.kafka;

import com.hivemq.platform.sdk.api.services.publish.PlatformPublish;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.kafka.clients.consumer.MockConsumer;
import org.apache.kafka.clients.producer.MockProducer;
import org.junit.jupiter.api.Test;
import testing.Fixtures;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

class KafkaExtensionMainTest {

    /**
     * Gauge of configured clusters; it is gone after stop.
     */
    private static final String CLUSTERS = "kafka-extension.kafka-cluster.total.count";
    /**
     * Counter of kafka-to-mqtt mappings: two in CONFIG, and back to 0 after stop.
     */
    private static final String MAPPINGS = "kafka-extension.kafka-to-mqtt-mapping.total.count";
    // nothing listens on port 1, so the real Kafka clients never connect
    private static final String CONFIG = """
            <kafka-configuration>
              <kafka-clusters><kafka-cluster><id>c1</id><bootstrap-servers>127.0.0.1:1</bootstrap-servers></kafka-cluster></kafka-clusters>
              <kafka-to-mqtt-mappings><kafka-to-mqtt-mapping><id>m1</id><cluster-id>c1</cluster-id>
                <kafka-topics><kafka-topic>k1</kafka-topic></kafka-topics><mqtt-topics><mqtt-topic>a/1</mqtt-topic></mqtt-topics>
              </kafka-to-mqtt-mapping>
              <kafka-to-mqtt-mapping><id>m2</id><cluster-id>c1</cluster-id>
                <kafka-topics><kafka-topic>k2</kafka-topic></kafka-topics><mqtt-topics><mqtt-topic>a/2</mqtt-topic></mqtt-topics>
              </kafka-to-mqtt-mapping></kafka-to-mqtt-mappings>
              <mqtt-to-kafka-mappings><mqtt-to-kafka-mapping><id>o1</id><cluster-id>c1</cluster-id>
                <mqtt-topic-filters><mqtt-topic-filter>in/#</mqtt-topic-filter></mqtt-topic-filters><kafka-topic>out</kafka-topic>
              </mqtt-to-kafka-mapping></mqtt-to-kafka-mappings>
              <internal><option><key>kafka-to-mqtt.poll-duration-ms</key><value>10</value></option>%s</internal>
            </kafka-configuration>
            """;

    /**
     * CONFIG's %s slot in the internal section takes any number of these options.
     */
    private static String option(final String key, final String value) {
        return "<option><key>" + key + "</key><value>" + value + "</value></option>";
    }

    /**
     * Started with real Kafka clients: each gets the internal options of its kind and the common
     * ones, and consumer group and producer client ids framed as the options say.
     */
    @Test
    void validConfig_startsDashboardListenerAndClientsWithTheInternalOptions_andStopEndsThem() throws Exception {
        // SEEN is static and shared across tests, so it is emptied first.
        Fixtures.ClientConfigs.SEEN.clear();
        // Options starting kafka.common go to every client, kafka.consumer only to consumers and
        // kafka.producer only to producers, as the assertions check; Kafka hands each client's
        // config map to its metric reporters, which is how SEEN is filled.
        Fixtures.Broker broker = new Fixtures.Broker(Fixtures.home(CONFIG.formatted(
                option("kafka.common.metric.reporters", Fixtures.ClientConfigs.class.getName())
                        + option("kafka.consumer.max.poll.records", "7") + option("kafka.producer.linger.ms", "9")
                        + option("kafka.consumer.consumer.group.id.prefix", "pre-")
                        + option("kafka.consumer.consumer.group.id.postfix", "-post")
                        + option("kafka.producer.client.id.prefix", "client-"))));
        KafkaExtensionMain main = new KafkaExtensionMain();
        main.start(broker);
        // Views are registered, and there is one inbound entry, for o1, the only mqtt-to-kafka
        // mapping.
        assertFalse(broker.views.isEmpty());
        assertEquals(1, broker.inbound.size());
        assertEquals(1, broker.registry.getGauges().get(CLUSTERS).getValue());
        assertEquals(2, broker.registry.counter(MAPPINGS).getCount());
        List<Map<String, ?>> seen = Fixtures.ClientConfigs.SEEN;
        // m1's consumer group is prefix + mapping id + postfix, pre-m1-post; it gets
        // max.poll.records 7 but not the producer's linger.ms.
        assertTrue(seen.stream().anyMatch(config -> "pre-m1-post".equals(config.get("group.id")) && "7".equals(config.get("max.poll.records"))
                && !config.containsKey("linger.ms")), seen.toString());
        // o1's producer gets client id client-o1 and linger.ms 9, but no consumer option.
        assertTrue(seen.stream().anyMatch(config -> "client-o1".equals(config.get("client.id")) && "9".equals(config.get("linger.ms"))
                && !config.containsKey("max.poll.records")), seen.toString());

        // Stop must end within ten seconds even though the clients can never reach port 1.
        assertTimeoutPreemptively(Duration.ofSeconds(10), main::stop);
        assertFalse(broker.registry.getGauges().containsKey(CLUSTERS));
        assertEquals(0, broker.registry.counter(MAPPINGS).getCount());
    }

    @Test
    void invalidConfig_isRefused_andNothingStarts() throws Exception {
        // o1 names cluster c2, which is not configured, so start is refused.
        Fixtures.Broker broker = new Fixtures.Broker(Fixtures.home(CONFIG.formatted("").replace("<id>o1</id><cluster-id>c1", "<id>o1</id><cluster-id>c2")));
        assertThrows(IllegalStateException.class, () -> new KafkaExtensionMain().start(broker));
        assertTrue(broker.views.isEmpty());
        assertTrue(broker.inbound.isEmpty());
        // No metric is registered either, so gauge and counter exist only after a valid start.
        assertTrue(broker.registry.getMetrics().isEmpty());
    }

    /**
     * The watcher applies each change of the file: only what changed starts, stops, restarts or is
     * refreshed; a broken file leaves the running configuration.
     */
    @Test
    void reload_appliesChangesOfTheFile_andRefusesABrokenOne() throws Exception {
        String first = CONFIG.formatted("");
        try (Fixtures.Extension extension = new Fixtures.Extension(first)) {
            // Kept for identity checks: after each rewrite, closed() and assertSame show whether
            // the same client survived.
            MockConsumer<byte[], byte[]> m1 = extension.consumer("m1");
            MockConsumer<byte[], byte[]> m2 = extension.consumer("m2");
            MockProducer<byte[], byte[]> o1 = extension.clients.producers.get("o1");

            // m2 removed, m3 added, the MQTT topic of m1 and the filter of o1 changed
            String second = first.replace(">m2<", ">m3<").replace(">k2<", ">k3<").replace("a/1", "a/9").replace("in/#", "new/#");
            // Rewrites the file that the running extension watches.
            extension.rewrite(second);
            // The admin client count reaching 2 is taken as the sign that the second configuration
            // has been applied.
            Fixtures.await(() -> extension.clients.adminClients.get() == 2);
            assertTrue(m2.closed());
            MockConsumer<byte[], byte[]> m3 = extension.consumer("m3");
            Fixtures.await(() -> m3.subscription().equals(Set.of("k3")));
            // m1 keeps its consumer and now publishes to a/9.
            published(extension, m1, "a/9");
            // Only new/x matches o1's changed filter, and o1's producer is the same one, so it has
            // written exactly one record.
            extension.broker.receive(PlatformPublish.builder().topic("in/x"));
            extension.broker.receive(PlatformPublish.builder().topic("new/x"));
            assertSame(o1, extension.clients.producers.get("o1"));
            assertEquals(1, o1.history().size());

            // An unclosed root element cannot be parsed; after 2.5 s the running configuration is
            // still in force, with m1 open and publishing to a/9.
            extension.rewrite("<kafka-configuration>");
            Thread.sleep(2500);
            assertFalse(m1.closed());
            published(extension, m1, "a/9");

            // a schema registry refreshes all mappings (m1 reads a JSON schema now); new acks
            // restart o1
            Files.writeString(extension.broker.home.toPath().resolve("s.json"), "{\"type\":\"object\"}");
            // m1 moves to a/8 with the local JSON schema and payload template ${v}, o1 gets acks
            // ALL, and a local registry appears.
            extension.rewrite(second.replace("a/9</mqtt-topic></mqtt-topics>",
                            "a/8</mqtt-topic></mqtt-topics><use-schema-registry>local</use-schema-registry><mqtt-payload>${v}</mqtt-payload>")
                    .replace("<kafka-topic>out</kafka-topic>", "<kafka-topic>out</kafka-topic><kafka-acks>ALL</kafka-acks>")
                    .replace("<internal>", "<schema-registries><local-schema-registry><json-schema><kafka-topic>k1</kafka-topic>"
                            + "<file>s.json</file></json-schema></local-schema-registry></schema-registries><internal>"));
            Fixtures.await(() -> extension.clients.adminClients.get() == 3);
            // The new acks value replaced o1's producer, while m1 stays open and is refreshed in
            // place.
            assertNotSame(o1, extension.clients.producers.get("o1"));
            assertEquals("all", extension.clients.producerProperties.get("o1").get("acks"));
            Fixtures.feed(m1, "k1", null, "{\"v\":\"x\"}".getBytes(StandardCharsets.UTF_8));
            // Three publishes in all: two from the earlier published() calls and this one.
            Fixtures.await(() -> extension.broker.publishes.published.size() == 3);
            PlatformPublish refreshed = extension.broker.publishes.published.get(2);
            // ${v} of {"v":"x"} gives payload x on topic a/8.
            assertEquals("a/8 x", refreshed.getTopic() + " " + StandardCharsets.UTF_8.decode(refreshed.getPayload()));
            assertFalse(m1.closed());
        }
    }

    /**
     * Feeds one record to k1, then checks that the one new publish, at index before in the
     * append-only list, has the given topic.
     */
    private static void published(Fixtures.Extension extension, MockConsumer<byte[], byte[]> consumer, String topic) throws Exception {
        int before = extension.broker.publishes.published.size();
        Fixtures.feed(consumer, "k1", null, "v".getBytes(StandardCharsets.UTF_8));
        Fixtures.await(() -> extension.broker.publishes.published.size() == before + 1);
        assertEquals(topic, extension.broker.publishes.published.get(before).getTopic());
    }
}
