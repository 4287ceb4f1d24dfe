package config.model;

import org.javers.core.metamodel.annotation.TypeName;

/**
 * The sampling of the tracing of a kafka-to-mqtt mapping or transformer: traced or not.
 */
@TypeName("SamplingEntity")
public class Sampling {

    private final boolean enabled;

    public Sampling(final boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
