/*
 * Drives MetricsCollector by hand at given millisecond times, and once on its own schedule. The
 * tests check how counter rises become per-second rates, how many samples are kept, and that a
 * throwing listener stops neither sampling nor other listeners.
 */
package kafka.controlcenter;

import com.codahale.metrics.MetricRegistry;

import hka.metrics.MetricsData;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MetricsCollectorTest {

    private final MetricRegistry registry = new MetricRegistry();

    @Test
    void missingCounterCountsZero_andFallingCounterGivesZeroRate() {
        final MetricsCollector collector = new MetricsCollector(registry, 10, 360);
        // No CREATED_MQTT counter exists yet, so this sample counts it as 0; a rise of 30 over 10
        // s then gives 3.0 under node "1".
        collector.sample(0);
        registry.counter(MetricsCollector.CREATED_MQTT).inc(30);
        collector.sample(10_000);
        // The counter falls by 30 over 20 s, and the rate is expected to be 0.0 rather than -1.5.
        registry.counter(MetricsCollector.CREATED_MQTT).dec(30);
        collector.sample(30_000);
        assertEquals(Map.of(10_000L, Map.of("1", 3.0), 30_000L, Map.of("1", 0.0)),
                collector.getCreatedMqttMessages(chartsOf(collector)));
    }

    @Test
    void history_isCappedAtHistorySize() {
        // The third argument caps the kept samples at 3.
        final MetricsCollector collector = new MetricsCollector(registry, 1, 3);
        for (long time = 0; time < 5; time++) {
            registry.counter(MetricsCollector.K2M_MAPPINGS).inc();
            collector.sample(time * 1000);
        }
        assertEquals(3, collector.getSampleCount());
        // Of five samples at 0 to 4000 ms with counts 1 to 5, only the last three remain; a rate
        // needs a kept sample before it, so only 3000 and 4000 have one.
        assertEquals(Map.of(2000L, 3.0, 3000L, 4.0, 4000L, 5.0), collector.getConsumerTopicMappings());
        assertEquals(List.of(3000L, 4000L), List.copyOf(collector.getCreatedMqttMessages(chartsOf(collector)).keySet()));
    }

    @Test
    void throwingListener_doesNotStopSamplingOrOtherListeners() throws InterruptedException {
        final MetricsCollector collector = new MetricsCollector(registry, 1, 10);
        final CountDownLatch updates = new CountDownLatch(2);
        collector.registerUpdateListener(charts -> {
            throw new IllegalStateException("listener failure");
        });
        collector.registerUpdateListener(charts -> updates.countDown());
        collector.start();
        try {
            assertTrue(updates.await(10, TimeUnit.SECONDS));
            assertTrue(collector.getSampleCount() >= 2);
        } finally {
            collector.stop();
        }
    }

    /**
     * Adds another listener on every call and reads it right after triggerUpdate, which must
     * therefore call listeners before it returns.
     */
    private static Map<String, MetricsData> chartsOf(final MetricsCollector collector) {
        final AtomicReference<Map<String, MetricsData>> latest = new AtomicReference<>();
        collector.registerUpdateListener(latest::set);
        collector.triggerUpdate();
        return latest.get();
    }
}
