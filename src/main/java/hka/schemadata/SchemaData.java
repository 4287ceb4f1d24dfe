package hka.schemadata;

import io.confluent.kafka.schemaregistry.ParsedSchema;

import org.jetbrains.annotations.NotNull;

/**
 * A schema fetched from a Confluent schema registry by its id.
 */
public class SchemaData {

    private final @NotNull ParsedSchema parsedSchema;

    public SchemaData(final @NotNull ParsedSchema parsedSchema) {
        this.parsedSchema = parsedSchema;
    }

    public @NotNull ParsedSchema getParsedSchema() {
        return parsedSchema;
    }
}
