package hka.schema;

import org.jetbrains.annotations.NotNull;

/**
 * The settings of a local Avro schema.
 */
public interface AvroSchemaSettings {

    @NotNull AvroEncoding getEncoding();
}
