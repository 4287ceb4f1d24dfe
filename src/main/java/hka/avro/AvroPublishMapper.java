/*
 * Maps a Kafka record whose value is Avro into platform publishes. The value is decoded with
 * AvroDeserializer, and the GenericRecord is handed to mapObjectGraph from AbstractPublishMapper,
 * which works with the injected path evaluator and write registry. The two mapRecord overloads
 * differ only in where the schema comes from: a configured SchemaHolder with its own encoding
 * setting, or registry SchemaData whose values are always read as binary after a five-byte prefix.
 * A deserialization failure does not throw; it is logged, counted as invalid and gives an empty
 * list.
 */
package hka.avro;

import com.hivemq.platform.sdk.api.services.publish.PlatformPublish;

import hka.evaluation.MapperConfig;
import hka.evaluation.PathEvaluator;
import hka.evaluation.WriteRegistry;
import hka.mapping.MappingConfig;
import kafka.metrics.MappingMetrics;
import hka.publish.AbstractPublishMapper;
import hka.schema.AvroEncoding;
import hka.schema.AvroSchemaSettings;
import hka.schemadata.SchemaData;
import hka.schemadata.SchemaHolder;

import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.avro.AvroSchema;
import io.opentelemetry.context.Context;

import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.avro.generic.GenericRecord;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class AvroPublishMapper extends AbstractPublishMapper<GenericRecord> {
    private static final @NotNull Logger LOG = LoggerFactory.getLogger(AvroPublishMapper.class);

    /**
     * Stateless decoder, shared by both mapRecord overloads.
     */
    private final @NotNull AvroDeserializer deserializer;

    @Inject
    public AvroPublishMapper(
            final @NotNull AvroDeserializer deserializer,
            final @NotNull MapperConfig config,
            final @NotNull PathEvaluator<GenericRecord> pathEvaluator,
            final @NotNull WriteRegistry writeRegistry) {
        super(config, pathEvaluator, writeRegistry);
        this.deserializer = deserializer;
    }

    @NotNull
    public List<PlatformPublish> mapRecord(
            final @NotNull ConsumerRecord<byte[],byte[]> record,
            final @NotNull SchemaHolder<AvroSchema> schemaHolder,
            final @NotNull MappingConfig mappingConfig,
            final @Nullable Context parentContext,
            final @NotNull MappingMetrics metrics) {
        try {
            // The cast requires the holder's definition to be AvroSchemaSettings; any other type
            // throws ClassCastException, which this method does not catch.
            final AvroSchemaSettings format = (AvroSchemaSettings) schemaHolder.getDefinition();
            final AvroSchema schema = schemaHolder.getSchema();
            // The encoding from the schema settings selects the binary or JSON branch of the
            // deserializer.
            final GenericRecord objectGraph = deserializer.deserialize(record.value(), format.getEncoding(), schema);
            return mapObjectGraph(objectGraph, mappingConfig, record, parentContext, metrics);
        } catch (final AvroDeserializer.DeserializationException ex) {
            return mapError(mappingConfig, ex, metrics);
        }
    }

    @NotNull
    public List<PlatformPublish> mapRecord(
            final @NotNull ConsumerRecord<byte[],byte[]> record,
            final @NotNull SchemaData schemaData,
            final @NotNull MappingConfig mappingConfig,
            final @Nullable Context parentContext,
            final @NotNull MappingMetrics metrics) {
        final ParsedSchema parsedSchema = schemaData.getParsedSchema();
        try {
            // Rejects non-Avro registry schemas before the cast below. This
            // IllegalArgumentException is not caught here and reaches the caller.
            if (!AvroSchema.TYPE.equals(parsedSchema.schemaType())) {
                throw new IllegalArgumentException("Invalid schema type " + parsedSchema.schemaType());
            }
            final AvroSchema schema = (AvroSchema)parsedSchema;
            // Skips the first five bytes, the prefix the schema registry wire format puts before
            // the Avro body. For a 12-byte value, bytes 5 to 11 are decoded. A value shorter than
            // five bytes makes copyOfRange throw an unchecked exception that is not caught here.
            final GenericRecord objectGraph = deserializer.deserialize(Arrays.copyOfRange(record.value(), 5, record.value().length), AvroEncoding.BINARY,schema);
            return mapObjectGraph(objectGraph, mappingConfig, record, parentContext, metrics);
        } catch (final AvroDeserializer.DeserializationException ex) {
            return mapError(mappingConfig, ex, metrics);
        }
    }

    /**
     * Prefers the cause's message, because the wrapper messages from AvroDeserializer are generic;
     * the full cause goes only to the debug log. The record is counted invalid, and the empty list
     * means nothing is published for it.
     */
    private @NotNull List<PlatformPublish> mapError(
            final @NotNull MappingConfig config,
            final @NotNull AvroDeserializer.DeserializationException ex,
            final @NotNull MappingMetrics mappingMetrics) {
        final Throwable cause = ex.getCause();
        if (cause == null) {
            LOG.warn("Not able to deserialize record value for kafka-to-mqtt mapping with id '{}'. Reason: {}", config.getId(), ex.getMessage());
        } else {
            LOG.warn("Not able to deserialize record value for kafka-to-mqtt mapping with id '{}'. Reason: {}", config.getId(), cause.getMessage());
            LOG.debug("Original exception", cause);
        }
        mappingMetrics.onInvalid();
        return List.of();
    }
}
