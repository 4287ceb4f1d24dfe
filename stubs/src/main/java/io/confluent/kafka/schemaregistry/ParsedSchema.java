package io.confluent.kafka.schemaregistry;

/**
 * Stand-in for the Confluent client's parsed schema (no registry serves that client).
 */
public interface ParsedSchema {

    /**
     * @return the kind of schema, for example "AVRO"
     */
    String schemaType();
}
