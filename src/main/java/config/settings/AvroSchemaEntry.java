/*
 * Holds an immutable Avro schema entry that links a Kafka topic to a schema file and its encoding.
 */
package config.settings;

import hka.schema.AvroEncoding;
import hka.schema.AvroSchemaSettings;

import org.javers.core.metamodel.annotation.TypeName;
import org.jetbrains.annotations.NotNull;

/**
 * An Avro schema file for the records of a Kafka topic, in binary or JSON encoding.
 */
@TypeName("AvroSchemaEntry")
public class AvroSchemaEntry implements AvroSchemaSettings {

    private final @NotNull String kafkaTopic;
    private final @NotNull String file;
    private final @NotNull AvroEncoding encoding;

    /**
     * Stores the values as given; nothing here checks whether the file exists.
     */
    public AvroSchemaEntry(final @NotNull String kafkaTopic, final @NotNull String file, final @NotNull AvroEncoding encoding) {
        this.kafkaTopic = kafkaTopic;
        this.file = file;
        this.encoding = encoding;
    }

    public @NotNull String getKafkaTopic() {
        return kafkaTopic;
    }

    public @NotNull String getFile() {
        return file;
    }

    /**
     * Of the three getters, only this one is declared by AvroSchemaSettings; getKafkaTopic and
     * getFile belong to this class alone.
     */
    @Override
    public @NotNull AvroEncoding getEncoding() {
        return encoding;
    }
}
