/*
 * Bundles a context id, a transformer and a class loader, all set once in the constructor. The
 * three final references are only read back through getters.
 */
package kafka.context;

import kafka.sdk.Transformer;

import org.jetbrains.annotations.NotNull;

/**
 * A transformer instance with the class loader of its customization jar.
 */
public class MappingContext {

    private final @NotNull String contextId;
    private final @NotNull Transformer transformer;
    /**
     * The class loader is kept next to the transformer so that callers can use both together.
     */
    private final @NotNull ClassLoader classLoader;

    public MappingContext(final @NotNull String contextId, final @NotNull Transformer transformer, final @NotNull ClassLoader classLoader) {
        this.contextId = contextId;
        this.transformer = transformer;
        this.classLoader = classLoader;
    }

    public @NotNull String getContextId() {
        return contextId;
    }

    public @NotNull Transformer getTransformer() {
        return transformer;
    }

    public @NotNull ClassLoader getClassLoader() {
        return classLoader;
    }
}
