package kafka.controlcenter;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricRegistry;
import com.google.common.annotations.VisibleForTesting;

import hka.metrics.MetricsData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Samples the extension's metrics on its own thread, keeps a bounded history of the samples and
 * hands every registered listener the charts map (metric name to its sampled history) after each
 * sample. Counters of events are shown as rates per second between consecutive samples; running
 * counts and gauges are shown as they are.
 * <p>
 * Line series are {@code ConcurrentSkipListMap<Long, Double>} (sample time in millis to value),
 * stacked series are {@code ConcurrentSkipListMap<Long, Map<String, Double>>} (sample time to
 * series key to value). Series keys are the node number ("1", this is a single node) or the Kafka
 * cluster id.
 */
@Singleton
public class MetricsCollector {

    private static final @NotNull Logger log = LoggerFactory.getLogger(MetricsCollector.class);

    static final @NotNull String K2M_MAPPINGS = "kafka-extension.kafka-to-mqtt-mapping.total.count";
    static final @NotNull String K2M_TRANSFORMERS = "kafka-extension.kafka-to-mqtt-transformer.total.count";
    static final @NotNull String CREATED_MQTT = "kafka-extension.kafka-to-mqtt.total.send-publishes.count";
    static final @NotNull String BROKERS = "kafka-extension.kafka-to-mqtt-mapping.kafka-brokers.count";
    public static final @NotNull String CONSUMED_MQTT = "kafka-extension.mqtt-to-kafka.consumed-publishes.count";
    public static final @NotNull String M2K_MAPPINGS = "kafka-extension.mqtt-to-kafka-mapping.total.count";
    public static final @NotNull String M2K_TRANSFORMERS = "kafka-extension.mqtt-to-kafka-transformer.total.count";
    public static final @NotNull String CLUSTERS = "kafka-extension.kafka-cluster.total.count";

    /** Always sampled; a metric that is not registered is sampled as 0. */
    private static final @NotNull List<String> FIXED = List.of(
            K2M_MAPPINGS, K2M_TRANSFORMERS, CREATED_MQTT, BROKERS,
            CONSUMED_MQTT, M2K_MAPPINGS, M2K_TRANSFORMERS, CLUSTERS);

    /** Counters with a key (cluster id or mapping id) between prefix and suffix. */
    private static final @NotNull Family POLLED =
            new Family("kafka-extension.kafka-cluster.", ".polled-record.count");
    public static final @NotNull Family WRITTEN =
            new Family("kafka-extension.mqtt-to-kafka.kafka-cluster.", ".written-record.count");
    private static final @NotNull Family INVALID =
            new Family("kafka-extension.kafka-to-mqtt-mapping.", ".invalid-messages.count");
    private static final @NotNull List<Family> FAMILIES = List.of(POLLED, WRITTEN, INVALID);

    /** The key of this broker node in per-node series. */
    static final @NotNull String NODE = "1";

    private final @NotNull MetricRegistry registry;
    private final int sampleInterval;
    private final int historySize;
    /** Sample time to metric name to value; guarded by itself. */
    private final @NotNull TreeMap<Long, Map<String, Double>> history = new TreeMap<>();
    private final @NotNull List<Consumer<Map<String, MetricsData>>> listeners = new CopyOnWriteArrayList<>();
    private volatile @NotNull Map<String, MetricsData> latestCharts = Map.of();
    private @Nullable ScheduledExecutorService executor;

    /**
     * Samples every 10 seconds and keeps 360 samples (60 minutes).
     */
    @Inject
    public MetricsCollector(final @NotNull MetricRegistry registry) {
        this(registry, 10, 360);
    }

    MetricsCollector(final @NotNull MetricRegistry registry, final int sampleInterval, final int historySize) {
        this.registry = registry;
        this.sampleInterval = sampleInterval;
        this.historySize = historySize;
    }

    /**
     * Drops any history of an earlier run.
     */
    public void initialize() {
        synchronized (history) {
            history.clear();
        }
        latestCharts = Map.of();
    }

    /**
     * Starts sampling now and then every sample interval. Does nothing if already started.
     */
    public synchronized void start() {
        if (executor != null) {
            return;
        }
        executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            final Thread thread = new Thread(runnable, "kafka-dashboard-metrics");
            thread.setDaemon(true);
            return thread;
        });
        executor.scheduleAtFixedRate(this::sampleSafely, 0, sampleInterval, TimeUnit.SECONDS);
    }

    public synchronized void stop() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    public int getHistorySize() {
        return historySize;
    }

    /**
     * @return seconds between two samples
     */
    public int getSampleInterval() {
        return sampleInterval;
    }

    /**
     * @return the number of samples held, at most the history size
     */
    public int getSampleCount() {
        synchronized (history) {
            return history.size();
        }
    }

    /**
     * The listener is called after each sample and on triggerUpdate(), with the latest charts map.
     */
    public void registerUpdateListener(final @NotNull Consumer<Map<String, MetricsData>> listener) {
        listeners.add(listener);
    }

    public void removeUpdateListener(final @NotNull Consumer<Map<String, MetricsData>> listener) {
        listeners.remove(listener);
    }

    /**
     * Calls the listeners with the latest charts map: on the sampling thread when started, else
     * right away.
     */
    public void triggerUpdate() {
        synchronized (this) {
            if (executor != null) {
                executor.execute(() -> notifyListeners(latestCharts));
                return;
            }
        }
        notifyListeners(latestCharts);
    }

    /**
     * Takes one sample stamped with the given time and notifies the listeners.
     */
    @VisibleForTesting
    void sample(final long timestampMillis) {
        final Map<String, Double> values = new HashMap<>();
        for (final String name : FIXED) {
            values.put(name, 0.0);
        }
        for (final Map.Entry<String, Metric> entry : registry.getMetrics().entrySet()) {
            final String name = entry.getKey();
            if (values.containsKey(name) || FAMILIES.stream().anyMatch(family -> family.keyOf(name) != null)) {
                final Double value = read(entry.getValue());
                if (value != null) {
                    values.put(name, value);
                }
            }
        }
        final Map<String, MetricsData> charts;
        synchronized (history) {
            history.put(timestampMillis, values);
            while (history.size() > historySize) {
                history.pollFirstEntry();
            }
            charts = buildCharts();
        }
        latestCharts = charts;
        notifyListeners(charts);
    }

    // kafka to mqtt direction: per node / per cluster rates and their sums

    public @NotNull ConcurrentSkipListMap<Long, Map<String, Double>> getCreatedMqttMessages(
            final @NotNull Map<String, MetricsData> charts) {
        return rates(charts, name -> CREATED_MQTT.equals(name) ? NODE : null);
    }

    public @NotNull ConcurrentSkipListMap<Long, Map<String, Double>> getPolledFromKafkaMessages(
            final @NotNull Map<String, MetricsData> charts) {
        return rates(charts, POLLED::keyOf);
    }

    /**
     * Keyed by mapping id.
     */
    public @NotNull ConcurrentSkipListMap<Long, Map<String, Double>> getNonDeserializableMessages(
            final @NotNull Map<String, MetricsData> charts) {
        return rates(charts, INVALID::keyOf);
    }

    public @NotNull ConcurrentSkipListMap<Long, Double> aggregateCreatedMqtt(
            final @NotNull ConcurrentSkipListMap<Long, Map<String, Double>> perNode) {
        return sum(perNode);
    }

    public @NotNull ConcurrentSkipListMap<Long, Double> aggregatePolledFromKafka(
            final @NotNull ConcurrentSkipListMap<Long, Map<String, Double>> perCluster) {
        return sum(perCluster);
    }

    public @NotNull ConcurrentSkipListMap<Long, Double> aggregateNonDeserializable(
            final @NotNull ConcurrentSkipListMap<Long, Map<String, Double>> perMapping) {
        return sum(perMapping);
    }

    // mqtt to kafka direction

    public @NotNull ConcurrentSkipListMap<Long, Map<String, Double>> getConsumedMqttMessages(
            final @NotNull Map<String, MetricsData> charts) {
        return rates(charts, name -> CONSUMED_MQTT.equals(name) ? NODE : null);
    }

    public @NotNull ConcurrentSkipListMap<Long, Map<String, Double>> getWrittenToKafkaMessages(
            final @NotNull Map<String, MetricsData> charts) {
        return rates(charts, WRITTEN::keyOf);
    }

    public @NotNull ConcurrentSkipListMap<Long, Double> aggregateConsumedMqtt(
            final @NotNull ConcurrentSkipListMap<Long, Map<String, Double>> perNode) {
        return sum(perNode);
    }

    public @NotNull ConcurrentSkipListMap<Long, Double> aggregateWrittenToKafka(
            final @NotNull ConcurrentSkipListMap<Long, Map<String, Double>> perCluster) {
        return sum(perCluster);
    }

    // running counts and gauges, from the latest sample history

    public @NotNull ConcurrentSkipListMap<Long, Double> getProducerTopicMappings() {
        return level(M2K_MAPPINGS);
    }

    public @NotNull ConcurrentSkipListMap<Long, Double> getProducerTransformers() {
        return level(M2K_TRANSFORMERS);
    }

    public @NotNull ConcurrentSkipListMap<Long, Double> getProducerKafkaBrokers() {
        return level(BROKERS);
    }

    public @NotNull ConcurrentSkipListMap<Long, Double> getConsumerTopicMappings() {
        return level(K2M_MAPPINGS);
    }

    public @NotNull ConcurrentSkipListMap<Long, Double> getConsumerTransformers() {
        return level(K2M_TRANSFORMERS);
    }

    public @NotNull ConcurrentSkipListMap<Long, Double> getConsumerKafkaBrokers() {
        return level(BROKERS);
    }

    public @NotNull ConcurrentSkipListMap<Long, Double> getKafkaClusters() {
        return level(CLUSTERS);
    }

    /**
     * @return the latest sample time mapped to a status text (running mappings and transformers
     *         of both directions, reachable Kafka brokers), or an empty map before the first sample
     */
    public @NotNull ConcurrentSkipListMap<Long, String> getStatus() {
        final Map<String, MetricsData> charts = latestCharts;
        final ConcurrentSkipListMap<Long, String> status = new ConcurrentSkipListMap<>();
        final TreeSet<Long> times = sampleTimes(charts);
        if (times.isEmpty()) {
            return status;
        }
        final long last = times.last();
        final long running = Math.round(latest(charts, K2M_MAPPINGS, last) + latest(charts, K2M_TRANSFORMERS, last)
                + latest(charts, M2K_MAPPINGS, last) + latest(charts, M2K_TRANSFORMERS, last));
        final long brokers = Math.round(latest(charts, BROKERS, last));
        final String text;
        if (running == 0) {
            text = "Idle: nothing running";
        } else if (brokers == 0) {
            text = "Kafka unreachable: " + running + " running";
        } else {
            text = "OK: " + running + " running, " + brokers + " brokers";
        }
        status.put(last, text);
        return status;
    }

    private void sampleSafely() {
        try {
            sample(System.currentTimeMillis());
        } catch (final Exception e) {
            log.warn("Not able to sample Kafka extension metrics", e);
        }
    }

    private void notifyListeners(final @NotNull Map<String, MetricsData> charts) {
        for (final Consumer<Map<String, MetricsData>> listener : listeners) {
            try {
                listener.accept(charts);
            } catch (final Exception e) {
                log.warn("Kafka dashboard update listener failed", e);
            }
        }
    }

    /** Must hold the history lock. */
    private @NotNull Map<String, MetricsData> buildCharts() {
        final Map<String, NavigableMap<Long, Double>> series = new HashMap<>();
        history.forEach((time, values) -> values.forEach(
                (name, value) -> series.computeIfAbsent(name, n -> new TreeMap<>()).put(time, value)));
        final Map<String, MetricsData> charts = new HashMap<>();
        series.forEach((name, values) -> charts.put(name, new MetricsData(name, values)));
        return Collections.unmodifiableMap(charts);
    }

    private @NotNull ConcurrentSkipListMap<Long, Double> level(final @NotNull String name) {
        final MetricsData data = latestCharts.get(name);
        return data == null ? new ConcurrentSkipListMap<>() : new ConcurrentSkipListMap<>(data.getValues());
    }

    /**
     * Rate per second between consecutive samples of every metric that keyOf gives a key, summed
     * per key. A metric missing in a sample counts 0 there; a falling counter gives rate 0.
     */
    private static @NotNull ConcurrentSkipListMap<Long, Map<String, Double>> rates(
            final @NotNull Map<String, MetricsData> charts, final @NotNull Function<String, String> keyOf) {
        final List<Long> times = new ArrayList<>(sampleTimes(charts));
        final ConcurrentSkipListMap<Long, Map<String, Double>> result = new ConcurrentSkipListMap<>();
        for (int i = 1; i < times.size(); i++) {
            result.put(times.get(i), new TreeMap<>());
        }
        for (final MetricsData data : charts.values()) {
            final String key = keyOf.apply(data.getName());
            if (key == null) {
                continue;
            }
            for (int i = 1; i < times.size(); i++) {
                final long previous = times.get(i - 1);
                final long current = times.get(i);
                final double delta = data.getValues().getOrDefault(current, 0.0)
                        - data.getValues().getOrDefault(previous, 0.0);
                final double seconds = (current - previous) / 1000.0;
                result.get(current).merge(key, seconds > 0 ? Math.max(0, delta) / seconds : 0.0, Double::sum);
            }
        }
        return result;
    }

    private static @NotNull ConcurrentSkipListMap<Long, Double> sum(
            final @NotNull ConcurrentSkipListMap<Long, Map<String, Double>> stacked) {
        final ConcurrentSkipListMap<Long, Double> result = new ConcurrentSkipListMap<>();
        stacked.forEach((time, values) ->
                result.put(time, values.values().stream().mapToDouble(Double::doubleValue).sum()));
        return result;
    }

    private static @NotNull TreeSet<Long> sampleTimes(final @NotNull Map<String, MetricsData> charts) {
        final TreeSet<Long> times = new TreeSet<>();
        charts.values().forEach(data -> times.addAll(data.getValues().keySet()));
        return times;
    }

    private static double latest(final @NotNull Map<String, MetricsData> charts, final @NotNull String name, final long time) {
        final MetricsData data = charts.get(name);
        return data == null ? 0 : data.getValues().getOrDefault(time, 0.0);
    }

    private static @Nullable Double read(final @NotNull Metric metric) {
        if (metric instanceof Counter) {
            return (double) ((Counter) metric).getCount();
        }
        if (metric instanceof Gauge) {
            try {
                final Object value = ((Gauge<?>) metric).getValue();
                return value instanceof Number ? ((Number) value).doubleValue() : null;
            } catch (final RuntimeException e) {
                log.debug("Not able to read gauge", e);
            }
        }
        return null;
    }

    /** Metric names made of prefix, key and suffix. */
    public record Family(@NotNull String prefix, @NotNull String suffix) {

        @Nullable String keyOf(final @NotNull String name) {
            if (name.length() > prefix.length() + suffix.length() && name.startsWith(prefix) && name.endsWith(suffix)) {
                return name.substring(prefix.length(), name.length() - suffix.length());
            }
            return null;
        }
    }
}
