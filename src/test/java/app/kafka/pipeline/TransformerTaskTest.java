package app.kafka.pipeline;

import com.hivemq.platform.sdk.api.services.publish.PlatformPublish;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.MockConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import testing.Fixtures;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A kafka-to-mqtt transformer of the customization jar (custom.Split in Fixtures) in the started
 * extension: its publishes, ignored and failed records and the offsets it commits.
 */
class TransformerTaskTest {

    private static final String XML = """
            <kafka-configuration>
              <kafka-clusters><kafka-cluster><id>c</id><bootstrap-servers>127.0.0.1:9</bootstrap-servers></kafka-cluster></kafka-clusters>
              <kafka-to-mqtt-transformers><kafka-to-mqtt-transformer>
                <id>t</id><cluster-id>c</cluster-id><transformer>custom.Split</transformer>
                <kafka-topics><kafka-topic>in</kafka-topic></kafka-topics>
              </kafka-to-mqtt-transformer></kafka-to-mqtt-transformers>
              <internal>
                <option><key>kafka-to-mqtt.poll-duration-ms</key><value>10</value></option>
                <option><key>kafka-to-mqtt.manual-commit-ids</key><value>%s</value></option>
              </internal>
            </kafka-configuration>""";
    private static final TopicPartition TP = new TopicPartition("in", 0);
    private static final String METRIC = "kafka-extension.kafka-to-mqtt-transformer.t.";

    private Fixtures.Extension extension;
    private MockConsumer<byte[], byte[]> consumer;

    @AfterEach
    void stop() {
        extension.close();
    }

    /**
     * Starts the extension with transformer "t".
     */
    private void start(final String manualCommitIds) throws Exception {
        extension = new Fixtures.Extension(XML.formatted(manualCommitIds));
        consumer = extension.consumer("t");
    }

    /**
     * Partition in-0 holds one record per value from the next poll on.
     */
    private void offer(final String... values) {
        consumer.schedulePollTask(() -> {
            consumer.rebalance(List.of(TP));
            consumer.updateBeginningOffsets(Map.of(TP, 0L));
            log(values);
        });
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
        return extension.broker.publishes.published.stream().map(PlatformPublish::getTopic).toList();
    }

    private long count(final String name) {
        return extension.broker.registry.counter(METRIC + name + ".count").getCount();
    }

    @Test
    void recordsBecomePublishesAndOffsetsAreCommittedAfterTheLast() throws Exception {
        start("");
        offer("a", "none", "b");
        Fixtures.await(() -> committed() == 3);
        assertEquals(List.of("out/a", "out/b"), publishedTopics());
        assertEquals(1, count("ignored"));
        assertEquals(0, count("failed-transformation"));
    }

    @Test
    void failedTransformationIsPolledAgainFromTheFailedRecord() throws Exception {
        start("");
        offer("a", "flaky", "c");
        Fixtures.await(() -> committed() == 3);
        assertEquals(1, count("failed-transformation"));
        assertEquals(1, count("retry"));
        // the record before the failed one is published once, the failed one when polled again
        assertEquals(List.of("out/a", "out/flaky", "out/c"), publishedTopics());
    }

    @Test
    void withManualCommitTheFailedRecordIsSkipped() throws Exception {
        start("other, t");
        offer("a", "fail", "c");
        Fixtures.await(() -> committed() == 3);
        assertEquals(1, count("failed-transformation"));
        assertEquals(List.of("out/a", "out/c"), publishedTopics());
    }

    @Test
    void failedPublishIsPolledAgainFromTheFirstRecord() throws Exception {
        // the publish of "a" fails in the same batch in which "flaky" fails to transform
        start("");
        extension.broker.publishes.failure = new IllegalStateException("broker overloaded");
        offer("a", "flaky");
        Fixtures.await(() -> count("failed-transformation") >= 2);
        extension.broker.publishes.failure = null;
        Fixtures.await(() -> committed() == 2);
        assertEquals(List.of("out/a", "out/flaky"), publishedTopics());
    }
}
