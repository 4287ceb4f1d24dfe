package config.settings;

import org.javers.core.metamodel.annotation.TypeName;
import org.jetbrains.annotations.NotNull;

/**
 * A Confluent schema registry that serves the schemas of records in the Confluent wire format.
 */
@TypeName("ConfluentSchemaRegistry")
public class ConfluentSchemaRegistry {

    private final @NotNull String id;
    private final @NotNull String url;

    public ConfluentSchemaRegistry(final @NotNull String id, final @NotNull String url) {
        this.id = id;
        this.url = url;
    }

    /**
     * @return the name of the registry in the metrics
     */
    public @NotNull String getId() {
        return id;
    }

    public @NotNull String getUrl() {
        return url;
    }
}
