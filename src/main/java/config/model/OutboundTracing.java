/*
 * Wraps the outbound context propagation setting so JaVers reports it under the TypeName given
 * here.
 */
package config.model;

import org.javers.core.metamodel.annotation.TypeName;
import org.jetbrains.annotations.NotNull;

/**
 * The tracing settings of an mqtt-to-kafka mapping or transformer.
 */
@TypeName("OutboundTracingEntity")
public class OutboundTracing {

    /**
     * Must not be null; getOutboundContextPropagation returns it without any check.
     */
    private final @NotNull OutboundContextPropagation outboundContextPropagation;

    public OutboundTracing(final @NotNull OutboundContextPropagation outboundContextPropagation) {
        this.outboundContextPropagation = outboundContextPropagation;
    }

    public @NotNull OutboundContextPropagation getOutboundContextPropagation() {
        return outboundContextPropagation;
    }
}
