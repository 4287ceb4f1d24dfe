package com.hivemq.platform.sdk.api.services.tracing;

import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.context.propagation.TextMapPropagator;

import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the platform SDK's access to the broker's OpenTelemetry tracing.
 */
public interface TracerProvider {

    @NotNull Tracer getTracer();

    /**
     * @return the propagator that reads and writes trace contexts in message headers
     */
    @NotNull TextMapPropagator getPropagator();
}
