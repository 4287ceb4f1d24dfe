package config.model;

import org.javers.core.metamodel.annotation.TypeName;

/**
 * Whether an mqtt-to-kafka mapping or transformer writes the trace context of a publish into the
 * headers of its Kafka records.
 */
@TypeName("OutboundContextPropagationEntity")
public class OutboundContextPropagation {

    private final boolean enabled;

    public OutboundContextPropagation(final boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
