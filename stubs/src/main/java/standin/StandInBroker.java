// Stands in for the MQTT broker that loads the extension: starts it, prints what it publishes, feeds it
// publishes typed on stdin, and serves its Control Center views.
package standin;

import com.codahale.metrics.MetricRegistry;
import com.hivemq.extension.sdk.api.packets.general.Qos;
import com.hivemq.extension.sdk.api.services.controlcenter.ControlCenterService;
import com.hivemq.extension.sdk.api.services.publish.PublishService;
import com.hivemq.platform.sdk.api.services.publish.PlatformPublish;
import com.hivemq.platform.sdk.api.services.tracing.TracingService;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanContext;
import io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.Scope;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * The stand-in broker program:
 * {@code StandInBroker <extension home> [extension jar ...]} (no jar given: every *.jar in the home).
 * <p>
 * It loads the extension's jars in a class loader of their own (parent: this program's class loader,
 * so the stand-in APIs, Vaadin, OpenTelemetry, Avro, metrics and slf4j are shared), finds the
 * {@link ExtensionMain} service there and starts it. Publishes of the extension are printed as
 * {@code PUBLISH ...} lines, every line {@code topic payload} on stdin becomes an inbound publish,
 * finished spans are printed as {@code SPAN ...} lines, and the Control Center is served on
 * http://127.0.0.1:${standin.http.port:-8080}/. Ctrl+C stops the extension, then the servers.
 */
public final class StandInBroker implements BrokerServices {

    /** Kept, so that the quieter level of Atmosphere's java.util.logging logger stays. */
    private static final java.util.logging.Logger ATMOSPHERE_LOG = java.util.logging.Logger.getLogger("org.atmosphere");

    private final File home;
    private final ClassLoader extensionLoader;
    private final MetricRegistry metricRegistry = new MetricRegistry();
    private final StandInTracing tracing = new StandInTracing();
    private final StandInControlCenter controlCenter;
    private final List<Consumer<PlatformPublish>> inboundListeners = new CopyOnWriteArrayList<>();
    private final AtomicInteger packetIds = new AtomicInteger();
    private final PublishService publishService = publish -> {
        System.out.println(describe(publish));
        return CompletableFuture.completedFuture(null);
    };

    private StandInBroker(final File home, final ClassLoader extensionLoader) {
        this.home = home;
        this.extensionLoader = extensionLoader;
        this.controlCenter = new StandInControlCenter(extensionLoader);
    }

    public static void main(final String[] args) {
        try {
            run(args);
        } catch (final Throwable e) {
            System.err.println("The stand-in broker failed to start:");
            e.printStackTrace();
            System.out.flush();
            System.exit(1);
        }
    }

    private static void run(final String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: StandInBroker <extension home> [extension jar ...]");
            System.exit(2);
        }
        // slf4j-simple writes the logs (to stderr). Under "mvn -q exec:java" Maven has set its level to
        // error in the same system property, so the level is set here: -Dstandin.log.level (info).
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", System.getProperty("standin.log.level", "info"));
        System.setProperty("org.slf4j.simpleLogger.log.org.eclipse.jetty", "warn");
        System.setProperty("org.slf4j.simpleLogger.log.org.apache.kafka", "warn");
        ATMOSPHERE_LOG.setLevel(java.util.logging.Level.WARNING);
        final File home = new File(args[0]).getAbsoluteFile();
        if (!home.isDirectory()) {
            System.err.println("Extension home " + home + " is no folder");
            System.exit(2);
        }
        final List<File> jars = new ArrayList<>();
        if (args.length > 1) {
            Arrays.stream(args, 1, args.length).map(File::new).forEach(jars::add);
        } else {
            final File[] found = home.listFiles((dir, name) -> name.endsWith(".jar"));
            if (found != null) {
                Arrays.sort(found);
                jars.addAll(Arrays.asList(found));
            }
        }
        final URL[] urls = new URL[jars.size()];
        for (int i = 0; i < urls.length; i++) {
            if (!jars.get(i).isFile()) {
                System.err.println("Extension jar " + jars.get(i) + " not found");
                System.exit(2);
            }
            urls[i] = jars.get(i).toURI().toURL();
        }
        System.out.println("Extension home: " + home + ", jars: " + jars);
        final URLClassLoader loader = new URLClassLoader("extension", urls, StandInBroker.class.getClassLoader());

        final StandInBroker broker = new StandInBroker(home, loader);
        final int httpPort = Integer.getInteger("standin.http.port", 8080);
        broker.controlCenter.start(httpPort);
        System.out.println("Control Center: http://127.0.0.1:" + httpPort + "/");

        SchemaRegistryServer registry = null;
        final File schemas = new File(home, "schema-registry");
        if (schemas.isDirectory()) {
            registry = new SchemaRegistryServer(Integer.getInteger("standin.registry.port", 8085), schemas);
            registry.start();
            System.out.println("Schema Registry: " + registry.url() + " (schemas from " + schemas + ")");
        }

        final Iterator<ExtensionMain> found = ServiceLoader.load(ExtensionMain.class, loader).iterator();
        if (!found.hasNext()) {
            throw new IllegalStateException("No META-INF/services/" + ExtensionMain.class.getName()
                    + " in the extension jars " + jars);
        }
        final ExtensionMain extension = found.next();
        try {
            broker.withExtensionLoader(() -> {
                extension.start(broker);
                return null;
            });
        } catch (final Exception e) {
            throw new Exception("Extension " + extension.getClass().getName() + " failed to start", e);
        }
        System.out.println("Extension started: " + extension.getClass().getName());

        final SchemaRegistryServer startedRegistry = registry;
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            System.out.println("Stopping extension");
            try {
                broker.withExtensionLoader(() -> {
                    extension.stop();
                    return null;
                });
            } catch (final Throwable e) {
                e.printStackTrace();
            }
            broker.controlCenter.stop();
            if (startedRegistry != null) {
                startedRegistry.stop();
            }
            broker.tracing.shutdown();
            System.out.println("Stopped");
        }, "standin-shutdown"));

        final Thread stdin = new Thread(broker::readInbound, "standin-stdin");
        stdin.setDaemon(true);
        stdin.start();
        new CountDownLatch(1).await(); // runs until Ctrl+C
    }

    /** Runs the action with the extension's class loader as the thread's context class loader. */
    private <T> T withExtensionLoader(final Callable<T> action) throws Exception {
        final Thread thread = Thread.currentThread();
        final ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(extensionLoader);
        try {
            return action.call();
        } finally {
            thread.setContextClassLoader(previous);
        }
    }

    private interface Callable<T> {
        T call() throws Exception;
    }

    /** Each stdin line "topic payload" becomes an inbound publish; EOF just ends reading. */
    private void readInbound() {
        Thread.currentThread().setContextClassLoader(extensionLoader);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.isBlank()) {
                    continue;
                }
                final int space = line.indexOf(' ');
                final String topic = space < 0 ? line : line.substring(0, space);
                final String payload = space < 0 ? "" : line.substring(space + 1);
                inbound(topic, payload);
            }
        } catch (final Exception e) {
            System.err.println("Reading stdin failed: " + e);
        }
    }

    private void inbound(final String topic, final String payload) {
        final Span span = tracing.getTracer().spanBuilder("mqtt.publish.inbound")
                .setSpanKind(SpanKind.SERVER)
                .setAttribute("mqtt.topic", topic)
                .startSpan();
        try (Scope ignored = span.makeCurrent()) {
            final PlatformPublish publish = PlatformPublish.builder()
                    .topic(topic)
                    .qos(Qos.AT_LEAST_ONCE)
                    .packetId(packetIds.incrementAndGet())
                    .payload(ByteBuffer.wrap(payload.getBytes(StandardCharsets.UTF_8)))
                    .traceContext(Context.current().with(span))
                    .build();
            for (final Consumer<PlatformPublish> listener : inboundListeners) {
                try {
                    listener.accept(publish);
                } catch (final Throwable e) {
                    System.err.println("Inbound publish listener failed:");
                    e.printStackTrace();
                }
            }
        } finally {
            span.end();
        }
    }

    static String describe(final PlatformPublish publish) {
        final StringBuilder sb = new StringBuilder("PUBLISH topic=").append(publish.getTopic())
                .append(" qos=").append(publish.getQos().getQosNumber())
                .append(" retain=").append(publish.getRetain())
                .append(" payload=").append(text(publish.getPayload()))
                .append(" userProperties=[");
        for (int i = 0; i < publish.getUserProperties().size(); i++) {
            final Map.Entry<String, String> property = publish.getUserProperties().get(i);
            sb.append(i == 0 ? "" : ", ").append(oneLine(property.getKey())).append('=').append(oneLine(property.getValue()));
        }
        sb.append(']');
        append(sb, "messageExpiryInterval", publish.getMessageExpiryInterval());
        append(sb, "payloadFormatIndicator", publish.getPayloadFormatIndicator());
        append(sb, "contentType", publish.getContentType());
        append(sb, "responseTopic", publish.getResponseTopic());
        if (publish.getCorrelationData() != null) {
            append(sb, "correlationData", text(publish.getCorrelationData()));
        }
        if (publish.getDuplicateDelivery()) {
            append(sb, "duplicateDelivery", true);
        }
        if (publish.getPacketId() != 0) {
            append(sb, "packetId", publish.getPacketId());
        }
        if (publish.getTraceContext() != null) {
            final SpanContext span = Span.fromContext(publish.getTraceContext()).getSpanContext();
            if (span.isValid()) {
                append(sb, "traceId", span.getTraceId());
                append(sb, "spanId", span.getSpanId());
            }
        }
        return sb.toString();
    }

    private static void append(final StringBuilder sb, final String name, final Object value) {
        if (value != null) {
            sb.append(' ').append(name).append('=').append(oneLine(String.valueOf(value)));
        }
    }

    private static String text(final ByteBuffer buffer) {
        if (buffer == null) {
            return "";
        }
        final ByteBuffer copy = buffer.duplicate();
        final byte[] bytes = new byte[copy.remaining()];
        copy.get(bytes);
        return oneLine(new String(bytes, StandardCharsets.UTF_8));
    }

    private static String oneLine(final String text) {
        return text.replace("\r", "\\r").replace("\n", "\\n");
    }

    @Override
    public File extensionHome() {
        return home;
    }

    @Override
    public PublishService publishService() {
        return publishService;
    }

    @Override
    public MetricRegistry metricRegistry() {
        return metricRegistry;
    }

    @Override
    public ControlCenterService controlCenterService() {
        return controlCenter;
    }

    @Override
    public TracingService tracingService() {
        return tracing;
    }

    @Override
    public void addInboundPublishListener(final Consumer<PlatformPublish> listener) {
        inboundListeners.add(listener);
    }
}
