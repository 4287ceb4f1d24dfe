package com.hivemq.extensions.kafka;

import java.time.Duration;

import org.junit.jupiter.api.Test;
import testing.Fixtures;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

class KafkaExtensionMainTest {

    private static final String CLUSTERS = "kafka-extension.kafka-cluster.total.count";
    private static final String MAPPINGS = "kafka-extension.kafka-to-mqtt-mapping.total.count";
    // nothing listens on port 1, so the real Kafka clients never connect
    private static final String CONFIG = """
            <kafka-configuration>
              <kafka-clusters><kafka-cluster><id>c1</id><bootstrap-servers>127.0.0.1:1</bootstrap-servers></kafka-cluster></kafka-clusters>
              <kafka-to-mqtt-mappings><kafka-to-mqtt-mapping><id>m1</id><cluster-id>c1</cluster-id>
                <kafka-topics><kafka-topic>k1</kafka-topic></kafka-topics><mqtt-topics><mqtt-topic>a</mqtt-topic></mqtt-topics>
              </kafka-to-mqtt-mapping></kafka-to-mqtt-mappings>
              <mqtt-to-kafka-mappings><mqtt-to-kafka-mapping><id>o1</id><cluster-id>c1</cluster-id>
                <mqtt-topic-filters><mqtt-topic-filter>in/#</mqtt-topic-filter></mqtt-topic-filters><kafka-topic>out</kafka-topic>
              </mqtt-to-kafka-mapping></mqtt-to-kafka-mappings>
              <internal><option><key>kafka-to-mqtt.poll-duration-ms</key><value>100</value></option></internal>
            </kafka-configuration>
            """;

    @Test
    void validConfig_startsDashboardListenerAndMappings_andStopEndsThem() throws Exception {
        Fixtures.Broker broker = new Fixtures.Broker(Fixtures.home(CONFIG));
        KafkaExtensionMain main = new KafkaExtensionMain();
        main.start(broker);
        assertFalse(broker.views.isEmpty());
        assertEquals(1, broker.inbound.size());
        assertEquals(1, broker.registry.getGauges().get(CLUSTERS).getValue());
        assertEquals(1, broker.registry.counter(MAPPINGS).getCount());

        assertTimeoutPreemptively(Duration.ofSeconds(10), main::stop);
        assertFalse(broker.registry.getGauges().containsKey(CLUSTERS));
        assertEquals(0, broker.registry.counter(MAPPINGS).getCount());
    }

    @Test
    void invalidConfig_isRefused_andNothingStarts() throws Exception {
        Fixtures.Broker broker = new Fixtures.Broker(Fixtures.home(CONFIG.replace("<id>o1</id><cluster-id>c1", "<id>o1</id><cluster-id>c2")));
        assertThrows(IllegalStateException.class, () -> new KafkaExtensionMain().start(broker));
        assertTrue(broker.views.isEmpty());
        assertTrue(broker.inbound.isEmpty());
        assertTrue(broker.registry.getMetrics().isEmpty());
    }
}
