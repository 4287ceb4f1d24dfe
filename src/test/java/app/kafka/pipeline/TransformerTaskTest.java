package app.kafka.pipeline;

import com.codahale.metrics.MetricRegistry;
import com.hivemq.commons.rate.limiter.RateLimiter;
import com.hivemq.extensions.kafka.configuration.ConfigurationReader;
import com.hivemq.extensions.kafka.configuration.entities.KafkaExtensionEntity;
import com.hivemq.platform.sdk.api.services.publish.PlatformPublish;

import hka.settings.ConsumerConfig;
import kafka.config.validation.InternalOptions;
import kafka.context.MappingContext;
import kafka.metrics.GlobalMetricsFactory;
import kafka.sdk.Transformer;
import kafka.sdk.TransformerInput;
import kafka.sdk.TransformerOutput;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.MockConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import testing.Fixtures;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;

class TransformerTaskTest {

    private static final String XML = """
            <kafka-configuration>
              <kafka-clusters><kafka-cluster><id>c</id><bootstrap-servers>127.0.0.1:9092</bootstrap-servers></kafka-cluster></kafka-clusters>
              <kafka-to-mqtt-transformers><kafka-to-mqtt-transformer>
                <id>t</id><cluster-id>c</cluster-id><transformer>Test</transformer>
                <kafka-topics><kafka-topic>in</kafka-topic></kafka-topics>
              </kafka-to-mqtt-transformer></kafka-to-mqtt-transformers>
              <internal>
                <option><key>kafka-to-mqtt.poll-duration-ms</key><value>10</value></option>
                <option><key>kafka-to-mqtt.manual-commit-ids</key><value>%s</value></option>
              </internal>
            </kafka-configuration>""";
    private static final TopicPartition TP = new TopicPartition("in", 0);
    private static final String METRIC = "kafka-extension.kafka-to-mqtt-transformer.t.";

    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final MetricRegistry registry = new MetricRegistry();
    private final Fixtures.Publishes publishes = new Fixtures.Publishes();
    private final Fixtures.MockClients clients = new Fixtures.MockClients();
    /** Transformer calls per record value. */
    private final Map<String, Integer> calls = new ConcurrentHashMap<>();
    private volatile MockConsumer<byte[], byte[]> consumer;
    private volatile long committedAtRetry = -2;
    private TransformerTask task;

    /**
     * Publishes each record to out/{value}; "none" gives no publish, "fail" throws, "flaky" throws
     * on its first call only.
     */
    private final Transformer transformer = new Transformer() {
        @Override
        public void transformKafkaToMqtt(final TransformerInput input, final TransformerOutput output) {
            final String value = new String(input.getRecord().getValue(), UTF_8);
            final int call = calls.merge(value, 1, Integer::sum);
            if (value.equals("fail") || value.equals("flaky") && call == 1) {
                throw new IllegalStateException(value);
            }
            if (value.equals("flaky")) {
                committedAtRetry = committed();
            }
            if (!value.equals("none")) {
                output.addPublish(PlatformPublish.builder().topic("out/" + value));
            }
        }
    };

    @AfterEach
    void stop() throws Exception {
        if (task != null) {
            task.stop().get(5, TimeUnit.SECONDS);
        }
        pool.shutdownNow();
    }

    /**
     * Starts transformer "t" as the start builds it; partition in-0 holds one record per value.
     */
    private void start(final String manualCommitIds, final String... values) throws Exception {
        final File home = Fixtures.home(XML.formatted(manualCommitIds));
        final KafkaExtensionEntity entity = ConfigurationReader.read(home);
        final TransformerTaskFactory factory = TransformerTaskFactoryFactory.newInstance(pool, pool, publishes,
                new Fixtures.Tracing(), new ConsumerConfig(new InternalOptions(entity.getInternalOptions()), 1000),
                clients, GlobalMetricsFactory.newInstance(registry), null, new RateLimiter(Duration.ofMinutes(1)), registry);
        task = factory.createTransformer(ConfigurationReader.toModel(entity, home).findEntry("t"),
                new MappingContext("ctx", transformer, getClass().getClassLoader()));
        consumer = clients.consumers.get(0);
        consumer.schedulePollTask(() -> {
            consumer.rebalance(List.of(TP));
            consumer.updateBeginningOffsets(Map.of(TP, 0L));
            log(values);
        });
        task.start();
    }

    /**
     * Offers the whole log at every poll, as a broker would: the mock consumer hands out the
     * records from its position on.
     */
    private void log(final String... values) {
        for (int i = 0; i < values.length; i++) {
            consumer.addRecord(new ConsumerRecord<>("in", 0, i, null, values[i].getBytes(UTF_8)));
        }
        consumer.schedulePollTask(() -> log(values));
    }

    private long committed() {
        final OffsetAndMetadata offset = consumer.committed(Set.of(TP)).get(TP);
        return offset == null ? -1 : offset.offset();
    }

    private List<String> publishedTopics() {
        return publishes.published.stream().map(PlatformPublish::getTopic).toList();
    }

    private long count(final String name) {
        return registry.counter(METRIC + name + ".count").getCount();
    }

    @Test
    void recordsBecomePublishesAndOffsetsAreCommittedAfterTheLast() throws Exception {
        start("", "a", "none", "b");
        Fixtures.await(() -> committed() == 3);
        assertEquals(List.of("out/a", "out/b"), publishedTopics());
        assertEquals(1, count("ignored"));
        assertEquals(0, count("failed-transformation"));
    }

    @Test
    void failedTransformationIsCommittedAtTheFailedRecordAndPolledAgain() throws Exception {
        start("", "a", "flaky", "c");
        Fixtures.await(() -> committed() == 3);
        assertEquals(1, count("failed-transformation"));
        assertEquals(1, count("retry"));
        assertEquals(2, calls.get("flaky"));
        // the record before the failed one is published once, the failed one when polled again
        assertEquals(1, committedAtRetry);
        assertEquals(List.of("out/a", "out/flaky", "out/c"), publishedTopics());
    }

    @Test
    void withManualCommitTheFailedRecordIsSkipped() throws Exception {
        start("other, t", "a", "fail", "c");
        Fixtures.await(() -> committed() == 3);
        assertEquals(1, count("failed-transformation"));
        assertEquals(1, calls.get("fail"));
        assertEquals(List.of("out/a", "out/c"), publishedTopics());
    }

    @Test
    void failedPublishIsPolledAgainFromTheFirstRecord() throws Exception {
        publishes.failure = new IllegalStateException("broker overloaded");
        // the publish of "a" fails in the same batch in which "flaky" fails to transform
        start("", "a", "flaky");
        Fixtures.await(() -> count("failed-transformation") >= 2);
        publishes.failure = null;
        Fixtures.await(() -> committed() == 2);
        assertEquals(List.of("out/a", "out/flaky"), publishedTopics());
    }
}
