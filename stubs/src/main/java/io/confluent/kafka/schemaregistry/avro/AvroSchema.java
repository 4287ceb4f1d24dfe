package io.confluent.kafka.schemaregistry.avro;

import io.confluent.kafka.schemaregistry.ParsedSchema;

import org.apache.avro.Schema;

/**
 * Stand-in for the Confluent client's Avro schema: a parsed Avro schema.
 */
public class AvroSchema implements ParsedSchema {

    public static final String TYPE = "AVRO";

    private final Schema schema;

    public AvroSchema(final Schema schema) {
        this.schema = schema;
    }

    public Schema rawSchema() {
        return schema;
    }

    @Override
    public String schemaType() {
        return TYPE;
    }
}
