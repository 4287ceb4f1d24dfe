package config.settings;

import org.jetbrains.annotations.NotNull;

/**
 * The optional part of the configuration: the schema registries.
 */
public class Settings {

    private final @NotNull SchemaRegistries schemaRegistries;

    public Settings(final @NotNull SchemaRegistries schemaRegistries) {
        this.schemaRegistries = schemaRegistries;
    }

    public @NotNull SchemaRegistries getSchemaRegistries() {
        return schemaRegistries;
    }
}
