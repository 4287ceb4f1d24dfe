package testing;

import com.codahale.metrics.MetricRegistry;
import com.hivemq.extension.sdk.api.services.controlcenter.ControlCenterService;
import com.hivemq.extension.sdk.api.services.controlcenter.parameter.ControlCenterPermission;
import com.hivemq.extension.sdk.api.services.controlcenter.parameter.ExtensionView;
import com.hivemq.extension.sdk.api.services.publish.PublishService;
import com.hivemq.extensions.kafka.ExtensionContext;
import com.hivemq.extensions.kafka.KafkaExtensionMain;
import com.hivemq.platform.sdk.api.services.publish.PlatformPublish;
import com.hivemq.platform.sdk.api.services.tracing.TracingService;

import hka.config.ExtensionConfig;
import kafka.sdk.Transformer;

import io.opentelemetry.sdk.trace.data.SpanData;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import javax.tools.ToolProvider;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.MockAdminClient;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.MockConsumer;
import org.apache.kafka.clients.producer.MockProducer;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.apache.kafka.common.metrics.KafkaMetric;
import org.apache.kafka.common.metrics.MetricsReporter;
import org.apache.kafka.common.record.TimestampType;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import standin.BrokerServices;
import standin.StandInTracing;

/**
 * What the tests hand the extension in place of the broker and the Kafka clients.
 */
public final class Fixtures {

    /**
     * The transformer of the customization jar: Kafka to MQTT, a record "v" is published on out/v;
     * "none" is ignored, "fail" throws, "flaky" throws on its first call. MQTT to Kafka, a publish
     * is written to the Kafka topic of its second topic level and to "audit" with a header.
     */
    private static final String TRANSFORMER = """
            package custom;
            import com.hivemq.platform.sdk.api.services.publish.PlatformPublish;
            import kafka.builders.KafkaRecordBuilder;
            import kafka.records.KafkaRecord;
            import java.util.*;
            public class Split implements kafka.sdk.Transformer {
                static final Set<String> FAILED = Collections.synchronizedSet(new HashSet<>());
                public void transformKafkaToMqtt(kafka.sdk.TransformerInput input, kafka.sdk.TransformerOutput output) {
                    String value = new String(input.getRecord().getValue());
                    if (value.equals("fail") || value.equals("flaky") && FAILED.add(value)) throw new IllegalStateException(value);
                    if (!value.equals("none")) output.addPublish(PlatformPublish.builder().topic("out/" + value));
                }
                public List<KafkaRecord> transformMqttToKafka(PlatformPublish publish) {
                    byte[] payload = new byte[publish.getPayload().remaining()];
                    publish.getPayload().get(payload);
                    return List.of(new KafkaRecordBuilder().topic(publish.getTopic().split("/")[1]).value(payload).build(),
                            new KafkaRecordBuilder().topic("audit").value(payload).header("h", "v".getBytes()).build());
                }
            }
            """;
    private static byte[] transformerClass;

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
     * Hands the values to the consumer's next poll as records of partition 0 of the topic, which is
     * assigned to it first unless it is already.
     */
    public static void feed(final MockConsumer<byte[], byte[]> consumer, final String topic,
                            final RecordHeaders headers, final byte[]... values) {
        final TopicPartition partition = new TopicPartition(topic, 0);
        consumer.schedulePollTask(() -> {
            if (!consumer.assignment().contains(partition)) {
                consumer.rebalance(List.of(partition));
            }
            consumer.updateBeginningOffsets(Map.of(partition, 0L));
            final long first = consumer.position(partition);
            for (int i = 0; i < values.length; i++) {
                consumer.addRecord(new ConsumerRecord<>(topic, 0, first + i, 0L, TimestampType.CREATE_TIME, 0, 0,
                        null, values[i], headers == null ? new RecordHeaders() : headers, Optional.empty()));
            }
        });
    }

    /**
     * The jar of custom.Split, compiled here so that only the extension's class loader of the
     * customizations folder finds it.
     */
    private static synchronized void writeTransformerJar(final File home) throws IOException {
        if (transformerClass == null) {
            final Path sources = Files.createTempDirectory("transformer");
            Files.writeString(sources.resolve("Split.java"), TRANSFORMER);
            final String classPath = Transformer.class.getProtectionDomain().getCodeSource().getLocation().getPath()
                    + File.pathSeparator + PlatformPublish.class.getProtectionDomain().getCodeSource().getLocation().getPath();
            if (ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", classPath, "-d", sources.toString(),
                    sources.resolve("Split.java").toString()) != 0) {
                throw new IllegalStateException("transformer not compiled");
            }
            transformerClass = Files.readAllBytes(sources.resolve("custom/Split.class"));
        }
        Files.createDirectories(new File(home, "customizations").toPath());
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(new File(home, "customizations/custom.jar").toPath()))) {
            jar.putNextEntry(new ZipEntry("custom/Split.class"));
            jar.write(transformerClass);
        }
    }

    /**
     * The extension as the broker starts it, on a home with the configuration and the transformer
     * jar; Kafka's mock clients stand in for the real ones.
     */
    public static class Extension extends KafkaExtensionMain implements AutoCloseable {
        public final Broker broker;
        public volatile MockClients clients;

        public Extension(final String configXml) throws Exception {
            broker = new Broker(home(configXml));
            writeTransformerJar(broker.home);
            start(broker);
        }

        @Override
        protected ExtensionContext createContext(final ExtensionConfig clientOptions) {
            clients = new MockClients(clientOptions);
            return clients;
        }

        /**
         * @return the consumer of the mapping or transformer once it is made
         */
        public MockConsumer<byte[], byte[]> consumer(final String id) throws InterruptedException {
            await(() -> clients.consumers.containsKey(id));
            return clients.consumers.get(id);
        }

        /**
         * Writes the configuration file anew, for the extension's watcher to find.
         */
        public void rewrite(final String configXml) throws IOException {
            final File file = new File(broker.home, "conf/config.xml");
            final long before = file.lastModified();
            Files.writeString(file.toPath(), configXml, StandardCharsets.UTF_8);
            file.setLastModified(before + 1000);
        }

        @Override
        public void close() {
            stop();
        }
    }

    /**
     * Kafka's mock clients in place of real ones; the latest client of each mapping or transformer
     * is kept under its id, with the properties the extension gave its producer.
     */
    public static class MockClients extends ExtensionContext {
        public final Map<String, MockConsumer<byte[], byte[]>> consumers = new ConcurrentHashMap<>();
        public final Map<String, MockProducer<byte[], byte[]>> producers = new ConcurrentHashMap<>();
        public final Map<String, Properties> producerProperties = new ConcurrentHashMap<>();
        /** Made anew after each configuration is applied. */
        public final AtomicInteger adminClients = new AtomicInteger();

        MockClients(final ExtensionConfig clientOptions) {
            super(clientOptions);
        }

        @Override
        public MockConsumer<byte[], byte[]> createConsumer(final config.model.KafkaClusterConfig cluster, final String id) {
            final MockConsumer<byte[], byte[]> consumer = new MockConsumer<>("earliest");
            // the cluster has a topic pat-1, for topic patterns to match
            consumer.updatePartitions("pat-1", List.of(new PartitionInfo("pat-1", 0, null, null, null)));
            consumers.put(id, consumer);
            return consumer;
        }

        @Override
        public AdminClient createAdminClient(final config.model.KafkaClusterConfig cluster) {
            adminClients.incrementAndGet();
            return new MockAdminClient();
        }

        @Override
        public MockProducer<byte[], byte[]> createProducer(
                final config.model.KafkaClusterConfig cluster, final String id, final Properties properties) {
            final MockProducer<byte[], byte[]> producer =
                    new MockProducer<>(true, null, new ByteArraySerializer(), new ByteArraySerializer());
            producerProperties.put(id, properties);
            producers.put(id, producer);
            return producer;
        }
    }

    /**
     * Named by the internal option kafka.common.metric.reporters, it keeps the configuration of
     * each real Kafka client the extension makes.
     */
    public static class ClientConfigs implements MetricsReporter {
        public static final List<Map<String, ?>> SEEN = new CopyOnWriteArrayList<>();

        @Override
        public void configure(final Map<String, ?> configs) {
            SEEN.add(configs);
        }

        @Override
        public void init(final List<KafkaMetric> metrics) {
        }

        @Override
        public void metricChange(final KafkaMetric metric) {
        }

        @Override
        public void metricRemoval(final KafkaMetric metric) {
        }

        @Override
        public void close() {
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
     * The broker's services, with recording publishes and real OpenTelemetry tracing that keeps the
     * finished spans.
     */
    public static class Broker implements BrokerServices, ControlCenterService {
        public final File home;
        public final Publishes publishes = new Publishes();
        public final List<SpanData> spans = new CopyOnWriteArrayList<>();
        public final StandInTracing tracing = new StandInTracing(spans::add);
        public final MetricRegistry registry = new MetricRegistry();
        public final List<Consumer<PlatformPublish>> inbound = new CopyOnWriteArrayList<>();
        public final List<ExtensionView> views = new CopyOnWriteArrayList<>();

        public Broker(final File home) {
            this.home = home;
        }

        /**
         * An MQTT client's publish, as the broker hands it to its listeners.
         */
        public void receive(final PlatformPublish.Builder publish) {
            final PlatformPublish built = publish.build();
            inbound.forEach(listener -> listener.accept(built));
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
