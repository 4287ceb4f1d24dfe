package config.settings;

import java.util.List;

import org.javers.core.metamodel.annotation.TypeName;
import org.jetbrains.annotations.NotNull;

/**
 * Schemas read from files in the extension home, each for the records of one Kafka topic.
 */
@TypeName("LocalSchemaRegistry")
public class LocalSchemaRegistry {

    private final @NotNull List<AvroSchemaEntry> avroSchemas;
    private final @NotNull List<JsonSchemaEntry> jsonSchemas;

    public LocalSchemaRegistry(final @NotNull List<AvroSchemaEntry> avroSchemas, final @NotNull List<JsonSchemaEntry> jsonSchemas) {
        this.avroSchemas = avroSchemas;
        this.jsonSchemas = jsonSchemas;
    }

    public @NotNull List<AvroSchemaEntry> getAvroSchemas() {
        return avroSchemas;
    }

    public @NotNull List<JsonSchemaEntry> getJsonSchemas() {
        return jsonSchemas;
    }
}
