/*
 * Maps a Kafka record whose value is JSON into platform publishes. The value is parsed and
 * schema-checked by JsonDeserializer, and the resulting JsonRecord goes to mapObjectGraph from
 * AbstractPublishMapper, which walks it with the injected JsonPathEvaluator. A record that fails
 * parsing or validation is logged, counted invalid and gives an empty list.
 */
package hka.json;

import com.hivemq.platform.sdk.api.services.publish.PlatformPublish;

import hka.evaluation.MapperConfig;
import hka.evaluation.WriteRegistry;
import hka.json.JsonDeserializer.JsonRecord;
import hka.mapping.MappingConfig;
import kafka.metrics.MappingMetrics;
import hka.publish.AbstractPublishMapper;
import hka.schema.JsonSchemaSettings;
import hka.schemadata.SchemaHolder;

import io.opentelemetry.context.Context;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.everit.json.schema.Schema;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class JsonPublishMapper extends AbstractPublishMapper<JsonRecord> {

    private static final @NotNull Logger LOG = LoggerFactory.getLogger(JsonPublishMapper.class);

    private final @NotNull JsonDeserializer deserializer;

    @Inject
    public JsonPublishMapper(
            final @NotNull MapperConfig config,
            final @NotNull JsonPathEvaluator pathEvaluator,
            final @NotNull JsonDeserializer jsonDeserializer,
            final @NotNull WriteRegistry writeRegistry) {
        super(config, pathEvaluator, writeRegistry);
        this.deserializer = jsonDeserializer;
    }

    public @NotNull List<PlatformPublish> mapRecord(
            final @NotNull ConsumerRecord<byte[], byte[]> record,
            final @NotNull SchemaHolder<Schema> schemaHolder,
            final @NotNull MappingConfig mappingConfig,
            final @Nullable Context parentContext,
            final @NotNull MappingMetrics metrics) {
        final Schema schema = schemaHolder.getSchema();
        // The cast requires the holder's definition to be JsonSchemaSettings; any other type
        // throws ClassCastException outside the try.
        final JsonSchemaSettings schemaInfo = (JsonSchemaSettings) schemaHolder.getDefinition();
        try {
            final JsonRecord objectGraph = deserializer.deserialize(record.value(), schemaInfo.getSchemaName(), schema);
            return mapObjectGraph(objectGraph, mappingConfig, record, parentContext, metrics);
        } catch (final JsonDeserializer.JsonDeserializationException ex) {
            LOG.warn("Not able to deserialize record value for kafka-to-mqtt mapping with id '{}'. Reason: {}", mappingConfig.getId(), ex.getMessage());
            LOG.debug("Original exception", ex);
        }
        // Reached only after a caught deserialization failure, so each bad record increments the
        // invalid metric exactly once.
        metrics.onInvalid();
        return List.of();
    }
}
