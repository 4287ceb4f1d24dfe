package hka.publish;

import com.hivemq.platform.sdk.api.services.publish.PlatformPublish;

import config.model.MqttTopicWrapper;
import hka.evaluation.MapperConfig;
import hka.evaluation.PathEvaluator;
import hka.evaluation.WriteRegistry;
import hka.mapping.MappingConfig;
import kafka.metrics.MappingMetrics;

import io.opentelemetry.context.Context;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.avro.generic.GenericRecord;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns a Kafka record, with its decoded value, into one publish per MQTT topic of its mapping.
 * Topics, payload and publish fields may refer to values of the decoded record (see MapperConfig).
 *
 * @param <T> the type of the decoded records
 */
public abstract class AbstractPublishMapper<T extends GenericRecord> {

    private static final @NotNull Logger LOG = LoggerFactory.getLogger(AbstractPublishMapper.class);

    private final @NotNull MapperConfig config;
    private final @NotNull PathEvaluator<T> pathEvaluator;
    private final @NotNull WriteRegistry writeRegistry;

    protected AbstractPublishMapper(
            final @NotNull MapperConfig config,
            final @NotNull PathEvaluator<T> pathEvaluator,
            final @NotNull WriteRegistry writeRegistry) {
        this.config = config;
        this.pathEvaluator = pathEvaluator;
        this.writeRegistry = writeRegistry;
    }

    /**
     * A value that does not convert to its field, or a reference without a value, makes the
     * record invalid: it is counted and yields no publish.
     *
     * @param objectGraph the decoded value, or null for a mapping without schema (then every
     *                    configured value is taken as it is)
     */
    public @NotNull List<PlatformPublish> mapObjectGraph(
            final @Nullable T objectGraph,
            final @NotNull MappingConfig mappingConfig,
            final @NotNull ConsumerRecord<byte[], byte[]> record,
            final @Nullable Context parentContext,
            final @NotNull MappingMetrics metrics) {
        try {
            final PlatformPublish.Builder builder = PlatformPublish.builder()
                    .payload(payload(objectGraph, mappingConfig, record))
                    .traceContext(parentContext);
            writeRegistry.write(mappingConfig.getPublishFields(),
                    value -> config.resolve(value, objectGraph, pathEvaluator),
                    value -> bytes(objectGraph, value),
                    builder);
            final List<PlatformPublish> publishes = new ArrayList<>();
            for (final String topic : topics(objectGraph, mappingConfig)) {
                publishes.add(builder.topic(topic).build());
            }
            return publishes;
        } catch (final IllegalArgumentException e) {
            LOG.warn("Not able to map record of topic '{}' at offset {} for kafka-to-mqtt mapping with id '{}'. Reason: {}",
                    record.topic(), record.offset(), mappingConfig.getId(), e.getMessage());
            metrics.onInvalid();
            return List.of();
        }
    }

    private @Nullable ByteBuffer payload(
            final @Nullable T objectGraph,
            final @NotNull MappingConfig mappingConfig,
            final @NotNull ConsumerRecord<byte[], byte[]> record) {
        if (mappingConfig.getPayload() == null) {
            return record.value() == null ? null : ByteBuffer.wrap(record.value());
        }
        return ByteBuffer.wrap(bytes(objectGraph, mappingConfig.getPayload()));
    }

    /**
     * A value that is one reference gives the referenced bytes; any other value its text.
     */
    private byte @NotNull [] bytes(final @Nullable T objectGraph, final @NotNull String configured) {
        final String path = config.referencePath(configured);
        if (objectGraph == null || path == null) {
            return config.resolve(configured, objectGraph, pathEvaluator).getBytes(PathEvaluator.TEXT_CHARSET);
        }
        final byte[] bytes = pathEvaluator.readBytes(objectGraph, path);
        if (bytes == null) {
            throw new IllegalArgumentException("No bytes at path '" + path + "'");
        }
        return bytes;
    }

    /**
     * A topic that is one reference gives every topic the referenced value holds.
     */
    private @NotNull Set<String> topics(final @Nullable T objectGraph, final @NotNull MappingConfig mappingConfig) {
        final Set<String> topics = new LinkedHashSet<>();
        for (final MqttTopicWrapper topic : mappingConfig.getMqttTopics()) {
            final String path = config.referencePath(topic.getValue());
            if (objectGraph != null && path != null) {
                final Set<String> referenced = pathEvaluator.readStringSet(objectGraph, path);
                if (referenced == null) {
                    throw new IllegalArgumentException("No MQTT topic at path '" + path + "'");
                }
                topics.addAll(referenced);
            } else {
                topics.add(config.resolve(topic.getValue(), objectGraph, pathEvaluator));
            }
        }
        return topics;
    }
}
