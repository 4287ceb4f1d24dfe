package testing;

import com.codahale.metrics.MetricRegistry;
import com.hivemq.extension.sdk.api.services.controlcenter.ControlCenterService;
import com.hivemq.extension.sdk.api.services.controlcenter.parameter.ControlCenterPermission;
import com.hivemq.extension.sdk.api.services.controlcenter.parameter.ExtensionView;
import com.hivemq.extension.sdk.api.services.publish.PublishService;
import com.hivemq.extensions.kafka.ExtensionContext;
import com.hivemq.platform.sdk.api.services.publish.PlatformPublish;
import com.hivemq.platform.sdk.api.services.tracing.TracingService;

import hka.config.ExtensionConfig;
import kafka.config.validation.InternalOptions;

import io.opentelemetry.sdk.trace.data.SpanData;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.apache.kafka.clients.consumer.MockConsumer;
import org.apache.kafka.clients.producer.MockProducer;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import standin.BrokerServices;
import standin.StandInTracing;

/**
 * What the tests hand the extension in place of the broker and the Kafka clients.
 */
public final class Fixtures {

    private Fixtures() {
    }

    /**
     * @return an extension home whose conf/config.xml holds the given text
     */
    public static File home(final String configXml) throws IOException {
        final File home = Files.createTempDirectory("kafka-extension").toFile();
        Files.createDirectories(new File(home, "conf").toPath());
        Files.writeString(new File(home, "conf/config.xml").toPath(), configXml, StandardCharsets.UTF_8);
        return home;
    }

    /**
     * Waits up to ten seconds for the condition.
     */
    public static void await(final BooleanSupplier condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(20);
        }
    }

    /**
     * Records the publishes; fails them while failure is set.
     */
    public static class Publishes implements PublishService {
        public final List<PlatformPublish> published = new CopyOnWriteArrayList<>();
        public volatile RuntimeException failure;

        @Override
        public CompletableFuture<Void> publish(final PlatformPublish publish) {
            if (failure != null) {
                return CompletableFuture.failedFuture(failure);
            }
            published.add(publish);
            return CompletableFuture.completedFuture(null);
        }
    }

    /**
     * Real OpenTelemetry tracing that keeps the finished spans.
     */
    public static class Tracing extends StandInTracing {
        public final List<SpanData> spans;

        public Tracing() {
            this(new CopyOnWriteArrayList<>());
        }

        private Tracing(final List<SpanData> spans) {
            super(spans::add);
            this.spans = spans;
        }
    }

    /**
     * Kafka's mock clients in place of real ones; each created client is kept.
     */
    public static class MockClients extends ExtensionContext {
        public final List<MockConsumer<byte[], byte[]>> consumers = new CopyOnWriteArrayList<>();
        public final List<MockProducer<byte[], byte[]>> producers = new CopyOnWriteArrayList<>();

        public MockClients() {
            super(new ExtensionConfig(new InternalOptions(List.of())));
        }

        @Override
        public MockConsumer<byte[], byte[]> createConsumer(final config.model.KafkaClusterConfig cluster, final String id) {
            final MockConsumer<byte[], byte[]> consumer = new MockConsumer<>("earliest");
            consumers.add(consumer);
            return consumer;
        }

        @Override
        public MockProducer<byte[], byte[]> createProducer(
                final config.model.KafkaClusterConfig cluster, final String id, final Properties properties) {
            final MockProducer<byte[], byte[]> producer =
                    new MockProducer<>(true, null, new ByteArraySerializer(), new ByteArraySerializer());
            producers.add(producer);
            return producer;
        }
    }

    /**
     * The broker's services, with recording publishes and tracing.
     */
    public static class Broker implements BrokerServices, ControlCenterService {
        public final File home;
        public final Publishes publishes = new Publishes();
        public final Tracing tracing = new Tracing();
        public final MetricRegistry registry = new MetricRegistry();
        public final List<Consumer<PlatformPublish>> inbound = new CopyOnWriteArrayList<>();
        public final List<ExtensionView> views = new CopyOnWriteArrayList<>();

        public Broker(final File home) {
            this.home = home;
        }

        @Override
        public File extensionHome() {
            return home;
        }

        @Override
        public PublishService publishService() {
            return publishes;
        }

        @Override
        public MetricRegistry metricRegistry() {
            return registry;
        }

        @Override
        public ControlCenterService controlCenterService() {
            return this;
        }

        @Override
        public TracingService tracingService() {
            return tracing;
        }

        @Override
        public void addInboundPublishListener(final Consumer<PlatformPublish> listener) {
            inbound.add(listener);
        }

        @Override
        public void addPermission(final ControlCenterPermission permission) {
        }

        @Override
        public void addViews(final Map<ExtensionView, List<ExtensionView>> added) {
            added.forEach((entry, pages) -> {
                views.add(entry);
                views.addAll(pages);
            });
        }
    }
}
