package config.settings;

import hka.schema.JsonSchemaSettings;

import org.javers.core.metamodel.annotation.TypeName;
import org.jetbrains.annotations.NotNull;

/**
 * A JSON schema file for the records of a Kafka topic.
 */
@TypeName("JsonSchemaEntry")
public class JsonSchemaEntry implements JsonSchemaSettings {

    private final @NotNull String kafkaTopic;
    private final @NotNull String file;

    public JsonSchemaEntry(final @NotNull String kafkaTopic, final @NotNull String file) {
        this.kafkaTopic = kafkaTopic;
        this.file = file;
    }

    public @NotNull String getKafkaTopic() {
        return kafkaTopic;
    }

    public @NotNull String getFile() {
        return file;
    }

    /**
     * @return the name of the schema: its file
     */
    @Override
    public @NotNull String getSchemaName() {
        return file;
    }
}
