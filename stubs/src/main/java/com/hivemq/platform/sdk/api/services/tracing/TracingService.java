package com.hivemq.platform.sdk.api.services.tracing;

import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the platform SDK's tracing service.
 */
public interface TracingService {

    @NotNull TracerProvider getTracerProvider();
}
