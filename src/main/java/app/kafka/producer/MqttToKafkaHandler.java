/*
 * Turns inbound MQTT publishes into Kafka records for the mqtt-to-kafka mappings and transformers.
 * Each started mapping or transformer becomes a Route in one of two concurrent maps. A Route holds
 * its own topic filters, its own producer and a function that makes records. A mapping's function
 * wraps the payload together with the configured headers. A transformer's function calls the
 * transformer class under that class's loader. accept offers every publish to every route. A
 * matching route sends its records asynchronously and counts the ones Kafka acknowledges. Stopping
 * a route removes it from its map and closes its producer, waiting up to 5 seconds.
 */
package app.kafka.producer;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;
import com.hivemq.extensions.kafka.ExtensionContext;
import com.hivemq.extensions.kafka.configuration.entities.mqtttokafka.KafkaHeaderEntity;
import com.hivemq.platform.sdk.api.services.publish.PlatformPublish;
import com.hivemq.platform.sdk.api.services.tracing.TracingService;

import config.mapping.OutboundEntry;
import config.mapping.TopicSpec;
import config.model.AckLevel;
import config.model.KafkaClusterConfig;
import config.model.KafkaHeader;
import hka.customization.KafkaConfig;
import kafka.context.MappingContext;
import kafka.controlcenter.MetricsCollector;
import kafka.records.KafkaRecord;

import io.opentelemetry.context.propagation.TextMapSetter;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.header.Headers;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the mqtt-to-kafka mappings and transformers: each inbound publish whose topic matches the
 * topic filters of one of them becomes Kafka records on its cluster, written by its own producer.
 */
public class MqttToKafkaHandler implements KafkaConsumerHandler, Consumer<PlatformPublish> {

    private static final @NotNull Logger LOG = LoggerFactory.getLogger(MqttToKafkaHandler.class);
    /**
     * Writes each propagated trace field as a Kafka header with a UTF-8 value; add appends, so any
     * header already present under the same key is kept.
     */
    private static final @NotNull TextMapSetter<Headers> HEADERS =
            (headers, key, value) -> headers.add(key, value.getBytes(StandardCharsets.UTF_8));

    /**
     * The MQTT properties a header can name, by the name of its element in the configuration (of
     * several, the first here counts): the element in a header entity and the value in a publish.
     */
    public static final @NotNull List<MqttProperty> MQTT_PROPERTIES = List.of(
            new MqttProperty("mqtt-content-type", KafkaHeaderEntity::getMqttContentType, p -> text(p.getContentType())),
            new MqttProperty("mqtt-correlation-data", KafkaHeaderEntity::getMqttCorrelationData, p -> bytes(p.getCorrelationData())),
            new MqttProperty("mqtt-dup-flag", KafkaHeaderEntity::getMqttDupFlag, p -> text(String.valueOf(p.getDuplicateDelivery()))),
            new MqttProperty("mqtt-packet-id", KafkaHeaderEntity::getMqttPacketId, p -> text(String.valueOf(p.getPacketId()))),
            new MqttProperty("mqtt-payload-format-indicator", KafkaHeaderEntity::getMqttPayloadFormatIndicator, p -> text(p.getPayloadFormatIndicator())),
            new MqttProperty("mqtt-qos", KafkaHeaderEntity::getMqttQos, p -> text(String.valueOf(p.getQos().getQosNumber()))),
            new MqttProperty("mqtt-response-topic", KafkaHeaderEntity::getMqttResponseTopic, p -> text(p.getResponseTopic())),
            new MqttProperty("mqtt-retain", KafkaHeaderEntity::getMqttRetain, p -> text(String.valueOf(p.getRetain()))),
            new MqttProperty("mqtt-topic", KafkaHeaderEntity::getMqttTopic, p -> text(p.getTopic())));

    private final @NotNull ExtensionContext extensionContext;
    private final @NotNull KafkaConfig customizations;
    private final @NotNull TracingService tracingService;
    private final @NotNull MetricRegistry registry;
    /**
     * Counts publishes that matched at least one route, once per publish however many routes
     * matched.
     */
    private final @NotNull Counter consumed;
    /**
     * Keyed by id; mappings and transformers use separate maps, so the same id can appear in both.
     */
    private final @NotNull Map<String, Route> mappings = new ConcurrentHashMap<>();
    private final @NotNull Map<String, Route> transformers = new ConcurrentHashMap<>();

    public MqttToKafkaHandler(
            final @NotNull ExtensionContext extensionContext,
            final @NotNull KafkaConfig customizations,
            final @NotNull TracingService tracingService,
            final @NotNull MetricRegistry registry) {
        this.extensionContext = extensionContext;
        this.customizations = customizations;
        this.tracingService = tracingService;
        this.registry = registry;
        consumed = registry.counter(MetricsCollector.CONSUMED_MQTT);
    }

    /**
     * Writes an inbound publish to Kafka for every mapping and transformer whose filters match it.
     */
    @Override
    public void accept(final @NotNull PlatformPublish publish) {
        boolean matched = false;
        for (final Route route : mappings.values()) {
            // The non-short-circuit |= lets every route write even after an earlier one matched:
            // two matching routes give two writes and one count.
            matched |= route.write(publish);
        }
        for (final Route route : transformers.values()) {
            matched |= route.write(publish);
        }
        if (matched) {
            consumed.inc();
        }
    }

    @Override
    public void startMapping(final @NotNull TopicSpec mapping) {
        // computeIfAbsent ignores a start for an id already present, and it builds the Route, and
        // with it the producer, only when the id is absent.
        mappings.computeIfAbsent(mapping.getId(), id -> {
            LOG.info("Started mqtt-to-kafka mapping \"{}\" with MQTT topic filters {} to Kafka topic \"{}\" of Kafka Cluster \"{}\".",
                    id, mapping.getTopicFilters(), mapping.getKafkaTopic(), mapping.getCluster().getName());
            return new Route(id, "mapping", mapping.getCluster(), mapping.getTopicFilters(), mapping.getAcks(),
                    mapping.getMaxRequestSizeBytes(), mapping.getTracing().getOutboundContextPropagation().isEnabled(),
                    publish -> List.of(new ProducerRecord<>(mapping.getKafkaTopic(), null, null, null,
                            bytes(publish.getPayload()), headers(mapping.getHeaders(), publish))));
        });
    }

    @Override
    public void restartMapping(final @NotNull TopicSpec mapping) {
        stopMapping(mapping.getId());
        startMapping(mapping);
    }

    @Override
    public void stopMapping(final @NotNull String id) {
        // remove returns null for an unknown id, and stop ignores null.
        stop(mappings.remove(id));
    }

    @Override
    public void addMqttTopic(final @NotNull String id, final @NotNull String topicFilter) {
        final Route route = route(id);
        if (route != null) {
            // Adding a filter that is already present changes nothing; a new filter applies from
            // the next match check.
            route.filters.add(topicFilter);
        }
    }

    @Override
    public void removeMqttTopic(final @NotNull String id, final @NotNull String topicFilter) {
        final Route route = route(id);
        if (route != null) {
            route.filters.remove(topicFilter);
        }
    }

    @Override
    public void changeMappingContextPropagation(final @NotNull String id, final boolean enabled) {
        final Route route = mappings.get(id);
        if (route != null) {
            route.propagation.set(enabled);
        }
    }

    @Override
    public void startTransformer(final @NotNull OutboundEntry transformer) {
        final MappingContext context;
        try {
            // The context is created before the map is checked, so a start for an id that is
            // already running still loads the class and then leaves the running route as it is.
            context = customizations.createContext(transformer.getTransformerClass());
        } catch (final ReflectiveOperationException | RuntimeException e) {
            LOG.error("Mqtt-to-kafka transformer '{}' not started: transformer class \"{}\" could not be created ({}).",
                    transformer.getId(), transformer.getTransformerClass(), e.toString());
            return;
        }
        // The record function captures this one context, so every publish for this transformer
        // goes through it.
        transformers.computeIfAbsent(transformer.getId(), id -> {
            LOG.info("Started mqtt-to-kafka transformer \"{}\" with MQTT topic filters {} and transformer class \"{}\" for Kafka Cluster \"{}\".",
                    id, transformer.getTopicFilters(), transformer.getTransformerClass(), transformer.getCluster().getName());
            return new Route(id, "transformer", transformer.getCluster(), transformer.getTopicFilters(), transformer.getAcks(),
                    transformer.getMaxRequestSizeBytes(), transformer.getTracing().getOutboundContextPropagation().isEnabled(),
                    publish -> transform(context, publish));
        });
    }

    @Override
    public void restartTransformer(final @NotNull OutboundEntry transformer) {
        stopTransformer(transformer.getId());
        startTransformer(transformer);
    }

    @Override
    public void stopTransformer(final @NotNull String id) {
        stop(transformers.remove(id));
    }

    @Override
    public void changeTransformerContextPropagation(final @NotNull String id, final boolean enabled) {
        final Route route = transformers.get(id);
        if (route != null) {
            route.propagation.set(enabled);
        }
    }

    /**
     * Stops every mapping and transformer, flushing their producers.
     */
    public void stopAll() {
        // Removing entries while iterating the key set is allowed on a ConcurrentHashMap; the
        // routes close one after another, each producer waiting up to 5 seconds.
        mappings.keySet().forEach(this::stopMapping);
        transformers.keySet().forEach(this::stopTransformer);
    }

    /**
     * MQTT topic filter matching: "+" matches one topic level, a trailing "#" this level and all
     * below; wildcards at the first level do not match topics that start with "$".
     */
    static boolean matches(final @NotNull String filter, final @NotNull String topic) {
        // The limit -1 keeps empty levels, so a/ has two levels, a and an empty one, and needs a
        // filter with an empty, + or # second level.
        final String[] filterLevels = filter.split("/", -1);
        final String[] topicLevels = topic.split("/", -1);
        // For example, # and +/x never match $SYS/x, while $SYS/# does.
        if (topic.startsWith("$") && (filterLevels[0].equals("+") || filterLevels[0].equals("#"))) {
            return false;
        }
        for (int i = 0; i < filterLevels.length; i++) {
            if (filterLevels[i].equals("#")) {
                // A # matches only as the last level: a/# matches a, a/b and a/b/c, while a/#/c
                // matches nothing.
                return i == filterLevels.length - 1;
            }
            // Running out of topic levels before the filter ends is a mismatch, as with the filter
            // a/b and the topic a.
            if (i >= topicLevels.length || !(filterLevels[i].equals("+") || filterLevels[i].equals(topicLevels[i]))) {
                return false;
            }
        }
        // Once every filter level has matched, the lengths must agree, so a/b does not match
        // a/b/c.
        return filterLevels.length == topicLevels.length;
    }

    /**
     * The headers of a mapping's record: fixed values, or the MQTT property each names (a property
     * the publish does not carry gives no header).
     */
    static @NotNull Headers headers(final @NotNull List<KafkaHeader> configured, final @NotNull PlatformPublish publish) {
        final Headers headers = new RecordHeaders();
        for (final KafkaHeader header : configured) {
            // A header without an MQTT property takes its fixed value; with one, the value comes
            // from the publish.
            final byte[] value = header.getMqttProperty() == null ?
                    text(header.getValue()) : mqttProperty(header.getMqttProperty(), publish);
            // A null value, either a missing fixed value or a property the publish lacks, adds no
            // header.
            if (value != null) {
                headers.add(header.getKey(), value);
            }
        }
        return headers;
    }

    private static byte @Nullable [] mqttProperty(final @NotNull String property, final @NotNull PlatformPublish publish) {
        // The first entry with the name wins. An unknown name makes orElseThrow throw
        // NoSuchElementException, which Route.write catches and logs, so the publish is dropped
        // for that route.
        return MQTT_PROPERTIES.stream().filter(p -> p.name().equals(property)).findFirst().orElseThrow().value().apply(publish);
    }

    private @NotNull List<ProducerRecord<byte[], byte[]>> transform(
            final @NotNull MappingContext context, final @NotNull PlatformPublish publish) {
        // The transformer runs with its own class loader as the thread's context loader, and
        // finally restores the caller's loader even when the transformer throws.
        final ClassLoader previous = Thread.currentThread().getContextClassLoader();
        final List<KafkaRecord> records;
        try {
            Thread.currentThread().setContextClassLoader(context.getClassLoader());
            records = context.getTransformer().transformMqttToKafka(publish);
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
        final List<ProducerRecord<byte[], byte[]>> result = new ArrayList<>();
        for (final KafkaRecord record : records) {
            // Each KafkaRecord becomes one producer record with its topic, partition, timestamp,
            // key, value and headers; an empty list writes nothing, yet the publish still counts
            // as matched.
            result.add(new ProducerRecord<>(record.getTopic(), record.getPartition(), record.getTimestamp(),
                    record.getKey(), record.getValue(), new RecordHeaders(record.getHeaders())));
        }
        return result;
    }

    private @Nullable Route route(final @NotNull String id) {
        final Route mapping = mappings.get(id);
        // Mapping ids are checked first, so for an id used by both only the mapping's filters
        // change.
        return mapping != null ? mapping : transformers.get(id);
    }

    private static void stop(final @Nullable Route route) {
        if (route != null) {
            // The counter is decremented before the producer closes; the close waits up to 5
            // seconds for records still buffered.
            route.running.dec();
            route.producer.close(Duration.ofSeconds(5));
        }
    }

    private static byte @Nullable [] text(final @Nullable String value) {
        return value == null ? null : value.getBytes(StandardCharsets.UTF_8);
    }

    private static byte @Nullable [] bytes(final @Nullable ByteBuffer buffer) {
        if (buffer == null) {
            return null;
        }
        final byte[] bytes = new byte[buffer.remaining()];
        // duplicate reads without moving the shared buffer's position, so every matching route
        // reads the same full payload.
        buffer.duplicate().get(bytes);
        return bytes;
    }

    /**
     * name is the element name in the configuration, element reads that element from a header
     * entity, and value turns a publish into header bytes or null.
     */
    public record MqttProperty(
            @NotNull String name,
            @NotNull Function<KafkaHeaderEntity, Object> element,
            @NotNull Function<PlatformPublish, byte[]> value) {
    }

    /**
     * A running mapping or transformer: its topic filters, its producer and how it makes records.
     */
    private final class Route {

        private final @NotNull String id;
        private final @NotNull String kind;
        /**
         * A concurrent set, so addMqttTopic and removeMqttTopic can change the filters while
         * accept iterates them.
         */
        private final @NotNull Set<String> filters = ConcurrentHashMap.newKeySet();
        /**
         * Atomic so that a propagation switch applies to records written after it.
         */
        private final @NotNull AtomicBoolean propagation;
        private final @NotNull Producer<byte[], byte[]> producer;
        private final @NotNull Function<PlatformPublish, List<ProducerRecord<byte[], byte[]>>> records;
        private final @NotNull Counter written;
        private final @NotNull Counter running;

        private Route(
                final @NotNull String id,
                final @NotNull String kind,
                final @NotNull KafkaClusterConfig cluster,
                final @NotNull Set<String> filters,
                final @NotNull AckLevel acks,
                final @Nullable Integer maxRequestSizeBytes,
                final boolean propagation,
                final @NotNull Function<PlatformPublish, List<ProducerRecord<byte[], byte[]>>> records) {
            this.id = id;
            this.kind = kind;
            this.filters.addAll(filters);
            this.propagation = new AtomicBoolean(propagation);
            this.records = records;
            final Properties properties = new Properties();
            // Only acks and, when it is set, max.request.size are passed as properties; the size
            // is given as a string, so 1048576 becomes "1048576".
            properties.put(ProducerConfig.ACKS_CONFIG, acks.getValue());
            if (maxRequestSizeBytes != null) {
                properties.put(ProducerConfig.MAX_REQUEST_SIZE_CONFIG, String.valueOf(maxRequestSizeBytes));
            }
            producer = extensionContext.createProducer(cluster, id, properties);
            // One written counter per cluster id, shared by every route on that cluster.
            written = registry.counter(MetricsCollector.WRITTEN.prefix() + cluster.getId() + MetricsCollector.WRITTEN.suffix());
            running = registry.counter("mapping".equals(kind) ? MetricsCollector.M2K_MAPPINGS : MetricsCollector.M2K_TRANSFORMERS);
            // Incremented once per route and decremented in stop, so the counter tracks the routes
            // of this kind that are running.
            running.inc();
        }

        /**
         * @return whether the publish matched the filters
         */
        private boolean write(final @NotNull PlatformPublish publish) {
            // A publish that matches no filter is skipped without making records; an empty filter
            // set matches nothing.
            if (filters.stream().noneMatch(filter -> matches(filter, publish.getTopic()))) {
                return false;
            }
            final List<ProducerRecord<byte[], byte[]>> made;
            try {
                // A failing record function is logged, and the publish is dropped for this route
                // but still counts as matched.
                made = records.apply(publish);
            } catch (final RuntimeException e) {
                LOG.warn("Mqtt-to-kafka {} '{}' could not make records of the publish on topic '{}': {}",
                        kind, id, publish.getTopic(), e.toString());
                return true;
            }
            for (final ProducerRecord<byte[], byte[]> record : made) {
                // Injected into each record's headers only when propagation is on and the publish
                // carries a trace context.
                if (propagation.get() && publish.getTraceContext() != null) {
                    tracingService.getTracerProvider().getPropagator().inject(publish.getTraceContext(), record.headers(), HEADERS);
                }
                // send is asynchronous; the callback runs later on the producer's thread, counting
                // the record once Kafka acknowledges it and logging the failure otherwise.
                producer.send(record, (metadata, exception) -> {
                    if (exception == null) {
                        written.inc();
                    } else {
                        LOG.warn("Mqtt-to-kafka {} '{}' could not write to Kafka topic '{}': {}",
                                kind, id, record.topic(), exception.getMessage());
                    }
                });
            }
            return true;
        }
    }
}
