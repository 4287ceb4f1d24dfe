/*
 * Declares the callbacks a running pipeline makes: request start and end, a timer, and one event
 * per outcome.
 */
package kafka.metrics;

import com.codahale.metrics.Timer;

import kafka.monitoring.ForwardingConfig;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The events a kafka-to-mqtt mapping or transformer counts while it runs.
 */
public interface PipelineMetrics {

    void onRequestStart();

    void onRequestEnd();

    @NotNull Timer.Context startTimer();

    void onPolled(long count);

    void onPublished();

    void onInvalid();

    void onRetry();

    void onTransformationFailed();

    void onRateLimited();

    void onIgnored();

    /**
     * May return null, when no forwarding settings are attached.
     */
    @Nullable ForwardingConfig getForwardingConfig();
}
