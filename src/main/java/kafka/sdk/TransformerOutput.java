package kafka.sdk;

import com.google.common.collect.ImmutableList;
import com.hivemq.platform.sdk.api.services.publish.PlatformPublish;

import io.opentelemetry.context.Context;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Collects the publishes a kafka-to-mqtt transformer makes of one record. Each publish travels with
 * the trace context of its record.
 */
public class TransformerOutput {

    private final @Nullable Context traceContext;
    private final @NotNull List<PlatformPublish> publishes = new ArrayList<>();

    public TransformerOutput(final @Nullable Context traceContext) {
        this.traceContext = traceContext;
    }

    /**
     * Adds the publish that the builder (from PlatformPublish.builder()) describes.
     */
    public void addPublish(final @NotNull PlatformPublish.Builder publish) {
        publishes.add(publish.traceContext(traceContext).build());
    }

    public @NotNull ImmutableList<PlatformPublish> getPublishes() {
        return ImmutableList.copyOf(publishes);
    }
}
