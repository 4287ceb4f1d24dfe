package hka.schemadata;

import org.jetbrains.annotations.NotNull;

/**
 * A loaded local schema with the settings it was configured with.
 *
 * @param <T> the type of the schema
 */
public class SchemaHolder<T> {

    private final @NotNull T schema;
    private final @NotNull Object definition;

    public SchemaHolder(final @NotNull T schema, final @NotNull Object definition) {
        this.schema = schema;
        this.definition = definition;
    }

    public @NotNull T getSchema() {
        return schema;
    }

    /**
     * @return the configured entry: an AvroSchemaSettings or a JsonSchemaSettings
     */
    public @NotNull Object getDefinition() {
        return definition;
    }
}
