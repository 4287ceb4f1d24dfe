package hka.schema;

import org.jetbrains.annotations.NotNull;

/**
 * The settings of a local JSON schema.
 */
public interface JsonSchemaSettings {

    @NotNull String getSchemaName();
}
