package config.model;

import org.javers.core.metamodel.annotation.TypeName;
import org.jetbrains.annotations.NotNull;

/**
 * The tracing settings of a kafka-to-mqtt mapping or transformer.
 */
@TypeName("TracingEntity")
public class Tracing {

    private final @NotNull Sampling sampling;

    public Tracing(final @NotNull Sampling sampling) {
        this.sampling = sampling;
    }

    public @NotNull Sampling getSampling() {
        return sampling;
    }
}
