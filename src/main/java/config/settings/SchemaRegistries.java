/*
 * Pairs the two optional schema registries of a configuration; MappingCache reaches them through
 * Settings and throws a SchemaException when the one a lookup needs is null.
 */
package config.settings;

import org.javers.core.metamodel.annotation.TypeName;
import org.jetbrains.annotations.Nullable;

/**
 * The schema registries that mappings with use-schema-registry "local" or "confluent" read from.
 */
@TypeName("SchemaRegistries")
public class SchemaRegistries {

    /**
     * Null when no local registry is configured.
     */
    private final @Nullable LocalSchemaRegistry local;
    private final @Nullable ConfluentSchemaRegistry confluent;

    public SchemaRegistries(final @Nullable LocalSchemaRegistry local, final @Nullable ConfluentSchemaRegistry confluent) {
        this.local = local;
        this.confluent = confluent;
    }

    public @Nullable LocalSchemaRegistry getLocal() {
        return local;
    }

    public @Nullable ConfluentSchemaRegistry getConfluent() {
        return confluent;
    }
}
