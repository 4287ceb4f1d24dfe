// Stands in for the broker's OpenTelemetry tracing: an SDK tracer that prints each finished span.
package standin;

import com.hivemq.platform.sdk.api.services.tracing.TracerProvider;
import com.hivemq.platform.sdk.api.services.tracing.TracingService;

import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.api.trace.propagation.W3CTraceContextPropagator;
import io.opentelemetry.context.propagation.TextMapPropagator;
import io.opentelemetry.sdk.common.CompletableResultCode;
import io.opentelemetry.sdk.trace.SdkTracerProvider;
import io.opentelemetry.sdk.trace.data.SpanData;
import io.opentelemetry.sdk.trace.export.SimpleSpanProcessor;
import io.opentelemetry.sdk.trace.export.SpanExporter;
import io.opentelemetry.sdk.trace.samplers.Sampler;

import java.util.Collection;
import java.util.function.Consumer;

/**
 * Tracing with the OpenTelemetry SDK, always sampled; every finished span is handed on, by the
 * broker printed on one line starting with {@code SPAN}.
 */
public class StandInTracing implements TracingService, TracerProvider {

    private final SdkTracerProvider sdk;
    private final Tracer tracer;

    StandInTracing() {
        this(StandInTracing::print);
    }

    public StandInTracing(final Consumer<SpanData> onFinished) {
        sdk = SdkTracerProvider.builder()
                .setSampler(Sampler.alwaysOn())
                .addSpanProcessor(SimpleSpanProcessor.create(new HandingExporter(onFinished)))
                .build();
        tracer = sdk.get("standin-broker");
    }

    @Override
    public TracerProvider getTracerProvider() {
        return this;
    }

    @Override
    public Tracer getTracer() {
        return tracer;
    }

    @Override
    public TextMapPropagator getPropagator() {
        return W3CTraceContextPropagator.getInstance();
    }

    void shutdown() {
        sdk.shutdown();
    }

    private static void print(final SpanData span) {
        final String description = span.getStatus().getDescription();
        System.out.println("SPAN name=" + span.getName()
                + " traceId=" + span.getTraceId()
                + " spanId=" + span.getSpanId()
                + " parentSpanId=" + span.getParentSpanId()
                + " kind=" + span.getKind()
                + " status=" + span.getStatus().getStatusCode()
                + (description == null || description.isEmpty() ? "" : " statusDescription=" + description)
                + " attributes=" + span.getAttributes().asMap());
    }

    private static final class HandingExporter implements SpanExporter {

        private final Consumer<SpanData> onFinished;

        private HandingExporter(final Consumer<SpanData> onFinished) {
            this.onFinished = onFinished;
        }

        @Override
        public CompletableResultCode export(final Collection<SpanData> spans) {
            spans.forEach(onFinished);
            return CompletableResultCode.ofSuccess();
        }

        @Override
        public CompletableResultCode flush() {
            return CompletableResultCode.ofSuccess();
        }

        @Override
        public CompletableResultCode shutdown() {
            return CompletableResultCode.ofSuccess();
        }
    }
}
