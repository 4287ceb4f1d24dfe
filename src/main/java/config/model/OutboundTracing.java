package config.model;

import org.javers.core.metamodel.annotation.TypeName;
import org.jetbrains.annotations.NotNull;

/**
 * The tracing settings of an mqtt-to-kafka mapping or transformer.
 */
@TypeName("OutboundTracingEntity")
public class OutboundTracing {

    private final @NotNull OutboundContextPropagation sampling;

    public OutboundTracing(final @NotNull OutboundContextPropagation sampling) {
        this.sampling = sampling;
    }

    /**
     * @return the outbound context propagation
     */
    public @NotNull OutboundContextPropagation getSampling() {
        return sampling;
    }
}
