/*
 * Drives the dashboard content against a real MetricsCollector. Metrics are written to a
 * Dropwizard MetricRegistry, and the collector is sampled by hand at given millisecond times. The
 * charts map it gives its update listener is passed to updateCharts, or pushed through a UI. The
 * expected rates are each counter's rise between two samples divided by the ten seconds between
 * them, so nothing is shown before a second sample. The helpers walk the Vaadin component tree and
 * find a chart by the text of its first label.
 */
package kafka.controlcenter;

import com.codahale.metrics.MetricRegistry;
import com.vaadin.server.ClientConnector;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.Component;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import hka.charts.MetricChart;
import hka.charts.StackedMetricChart;
import hka.metrics.MetricsData;
import kafka.metrics.GlobalMetrics;
import kafka.metrics.MappingMetrics;
import kafka.metrics.TransformerMetrics;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class KafkaDashboardViewTest {

    @Test
    void updateCharts_showsRatesAndCountsFromTheSecondSampleOn() {
        final MetricRegistry registry = new MetricRegistry();
        final GlobalMetrics global = new GlobalMetrics(registry);
        // An empty broker map is expected to show as 0 Kafka Brokers.
        global.registerBrokersGauge(Map.of());
        // The outer lambda supplies a Gauge whose value is 2, the expected Kafka Clusters count.
        registry.gauge(MetricsCollector.CLUSTERS, () -> () -> 2);
        // There is one mapping on cluster c1 and one transformer on cluster c2; each is expected
        // to count once, and the polled chart is split by cluster.
        final MappingMetrics mapping = new MappingMetrics(global, null, "m1", "c1", registry);
        final TransformerMetrics transformer = new TransformerMetrics(global, null, "t1", "c2", registry);
        mapping.onRequestStart();
        transformer.onRequestStart();
        // This is counted before any sample and shown as a plain count of 3, not a rate.
        registry.counter(MetricsCollector.M2K_MAPPINGS).inc(3);

        final MetricsCollector collector = new MetricsCollector(registry, 10, 360);
        final AtomicReference<Map<String, MetricsData>> charts = new AtomicReference<>();
        // Keeps only the latest charts map the collector hands out, for the test to pass to
        // updateCharts itself.
        collector.registerUpdateListener(charts::set);
        // DashboardContent is an inner class, so it is built through a view instance.
        final KafkaDashboardView.DashboardContent content = new KafkaDashboardView(collector).new DashboardContent();
        // A UI with an empty init that is never attached to a session in this test.
        content.ui = new UI() {
            @Override
            protected void init(final VaadinRequest request) {
            }
        };
        // Child 0 of the root is expected to be the chart area and child 1 the loading panel.
        final VerticalLayout root = (VerticalLayout) content.getViewComponent();

        // With a single sample there is no rise to take a rate from, so the loading panel must
        // stay.
        collector.sample(0);
        content.updateCharts(charts.get());
        assertTrue(root.getComponent(1).isVisible(), "loading panel stays with one sample");
        assertFalse(root.getComponent(0).isVisible());

        // Between the two samples: 20 + 30 are polled, 15 published, 2 invalid, 40 consumed and 60
        // written.
        mapping.onPolled(20);
        transformer.onPolled(30);
        mapping.onPublishedBatch(15);
        mapping.onInvalid();
        mapping.onInvalid();
        registry.counter(MetricsCollector.CONSUMED_MQTT).inc(40);
        registry.counter("kafka-extension.mqtt-to-kafka.kafka-cluster.c1.written-record.count").inc(60);
        // Ten seconds after the first sample, 40 consumed gives 4 / s, 60 written 6 / s, 15
        // created 1.5 / s and 50 polled 5 / s, while 2 invalid gives 0.2 with no unit.
        collector.sample(10_000);
        content.updateCharts(charts.get());

        assertFalse(root.getComponent(1).isVisible());
        assertTrue(root.getComponent(0).isVisible());
        assertEquals("Kafka unreachable: 5 running", value(root, "Current Status"));
        assertEquals("4 / s", value(root, "Consumed MQTT Messages"));
        assertEquals("6 / s", value(root, "Written To Kafka"));
        assertEquals("3", value(root, "Producer Topic Mappings"));
        assertEquals("2", value(root, "Kafka Clusters"));
        assertEquals("0", value(root, "Kafka Brokers"));
        assertEquals("1.5 / s", value(root, "Created MQTT Messages"));
        assertEquals("5 / s", value(root, "Polled From Kafka"));
        assertEquals("0.2", value(root, "Non-deserializable Kafka Messages"));
        assertEquals("1", value(root, "Consumer Topic Mappings"));
        assertEquals("1", value(root, "Consumer Transformers"));
        // Polls are split by cluster: 20 over 10 s gives 2 for c1 and 30 gives 3 for c2, and the
        // label text must also hold a polygon element.
        final String polled = text(chart(root, StackedMetricChart.class, "Messages Polled From Kafka"));
        assertTrue(polled.contains("Kafka c1: 2") && polled.contains("Kafka c2: 3") && polled.contains("<polygon"),
                polled);
        // Consumed messages are expected under node 1 at 4 per second.
        assertTrue(text(chart(root, StackedMetricChart.class, "Consumed MQTT Publish Messages")).contains("Node 1: 4"));
    }

    /**
     * The page shown in an attached UI is updated; once it is left, its listener is gone.
     */
    @Test
    void leftPage_getsNoMoreUpdates() {
        // The session hands out this lock, which the test takes below and keeps.
        final ReentrantLock lock = new ReentrantLock();
        final AtomicInteger connectorIds = new AtomicInteger();
        final VaadinSession session = new VaadinSession(null) {
            @Override
            public Lock getLockInstance() {
                return lock;
            }

            // The session is built with null, so ids for attached components come from this
            // counter.
            @Override
            public String createConnectorId(final ClientConnector connector) {
                return String.valueOf(connectorIds.incrementAndGet());
            }
        };
        // Holding the session lock lets the test change the UI's components from its own thread.
        session.lock();
        final AtomicInteger pushes = new AtomicInteger();
        final UI ui = new UI() {
            @Override
            protected void init(final VaadinRequest request) {
            }

            // Runs the update at once on the test thread, so the push count can be checked right
            // after each trigger.
            @Override
            public Future<Void> access(final Runnable runnable) {
                runnable.run();
                return null;
            }

            @Override
            public void push() {
                pushes.incrementAndGet();
            }
        };
        ui.setSession(session);
        final MetricsCollector collector = new MetricsCollector(new MetricRegistry(), 10, 360);
        final KafkaDashboardView.DashboardContent content = new KafkaDashboardView(collector).new DashboardContent();
        content.ui = ui;
        // Showing the content is expected to push one update by itself.
        ui.setContent(content.getViewComponent());
        collector.triggerUpdate();
        assertEquals(2, pushes.get(), "the update on showing and this one");

        // Replacing the content detaches the dashboard, whose listener must then be gone, so the
        // next trigger pushes nothing.
        ui.setContent(new Label("another page"));
        collector.triggerUpdate();
        assertEquals(2, pushes.get());
    }

    /**
     * The shown value is the chart's second label; the first holds the title.
     */
    private static @NotNull String value(final @NotNull Component root, final @NotNull String title) {
        return labels(chart(root, MetricChart.class, title)).get(1).getValue();
    }

    /**
     * Gives every label of the chart in tree order, one per line.
     */
    private static @NotNull String text(final @NotNull Component chart) {
        return labels(chart).stream().map(Label::getValue).collect(Collectors.joining("\n"));
    }

    /**
     * Gives the first component of the type, depth-first, whose first label reads the title, and
     * throws NoSuchElementException when none matches.
     */
    private static @NotNull Component chart(
            final @NotNull Component root, final @NotNull Class<?> type, final @NotNull String title) {
        return all(root).filter(type::isInstance)
                .filter(chart -> labels(chart).get(0).getValue().equals(title))
                .findFirst().orElseThrow();
    }

    private static @NotNull List<Label> labels(final @NotNull Component component) {
        return all(component).filter(Label.class::isInstance).map(Label.class::cast).collect(Collectors.toList());
    }

    /**
     * Walks in pre-order: the component itself, then each child's subtree in turn; a component
     * that holds no children yields only itself.
     */
    private static @NotNull Stream<Component> all(final @NotNull Component component) {
        if (!(component instanceof HasComponents)) {
            return Stream.of(component);
        }
        return Stream.concat(Stream.of(component),
                StreamSupport.stream(((HasComponents) component).spliterator(), false).flatMap(c -> all(c)));
    }
}
