/*
 * Copies the publish fields of a kafka-to-mqtt mapping into a PlatformPublish builder. Each
 * configured value first goes through a resolver the caller passes in, then through one of the
 * static converters, which turn text into a QoS, a boolean, a non-negative interval or a payload
 * format name. Because the text and byte resolvers arrive as arguments, the class keeps no state,
 * and one singleton instance serves every mapping. A value a converter rejects ends the write with
 * an IllegalArgumentException, and by then the fields written before it are already on the
 * builder.
 */
package hka.evaluation;

import com.hivemq.extension.sdk.api.packets.general.Qos;
import com.hivemq.platform.sdk.api.services.publish.PlatformPublish;

import config.model.MqttPublishFields;

import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Writes the configured publish fields of a mapping into a publish, converting each text value to
 * the type of its field.
 */
@Singleton
public class WriteRegistry {

    @Inject
    public WriteRegistry() {
    }

    /**
     * @param text  resolves a configured value to text
     * @param bytes resolves a configured value to bytes
     * @throws IllegalArgumentException when a value does not convert to its field
     */
    public void write(
            final @NotNull MqttPublishFields fields,
            final @NotNull UnaryOperator<String> text,
            final @NotNull Function<String, byte[]> bytes,
            final @NotNull PlatformPublish.Builder builder) {
        // QoS is always written, unlike the fields below, which are set only when configured and
        // otherwise keep the builder's own values.
        builder.qos(toQos(text.apply(fields.getQos())));
        if (fields.getRetained() != null) {
            builder.retain(toBoolean(text.apply(fields.getRetained())));
        }
        if (fields.getMessageExpiryInterval() != null) {
            builder.messageExpiryInterval(toInterval(text.apply(fields.getMessageExpiryInterval())));
        }
        if (fields.getPayloadFormatIndicator() != null) {
            builder.payloadFormatIndicator(toPayloadFormat(text.apply(fields.getPayloadFormatIndicator())));
        }
        // Content type and response topic are passed even when not configured; resolve turns that
        // case into null instead of calling the resolver.
        builder.contentType(resolve(fields.getContentType(), text));
        builder.responseTopic(resolve(fields.getResponseTopic(), text));
        if (fields.getCorrelationData() != null) {
            // Correlation data goes through the byte resolver rather than the text one, so a
            // reference can supply raw bytes; the array is wrapped, not copied.
            builder.correlationData(ByteBuffer.wrap(bytes.apply(fields.getCorrelationData())));
        }
        // Only the values are resolved; the keys are written exactly as configured.
        for (final Map.Entry<String, String> property : fields.getUserProperties().entrySet()) {
            builder.userProperty(property.getKey(), text.apply(property.getValue()));
        }
    }

    /**
     * @return the QoS named by its number (0, 1, 2) or its name (AT_MOST_ONCE, ...)
     */
    static @NotNull Qos toQos(final @NotNull String value) {
        // The value is trimmed and upper-cased, so " at_least_once " matches by name and " 1 "
        // matches by getQosNumber; "3" matches neither and reaches the throw.
        final String qos = value.trim().toUpperCase(Locale.ROOT);
        for (final Qos candidate : Qos.values()) {
            if (qos.equals(candidate.name()) || qos.equals(String.valueOf(candidate.getQosNumber()))) {
                return candidate;
            }
        }
        throw new IllegalArgumentException("Invalid QoS '" + value + "'");
    }

    static boolean toBoolean(final @NotNull String value) {
        // Only "true" or "false" (in any case) pass, because Boolean.parseBoolean alone would turn
        // "yes" into false instead of rejecting it.
        if (value.trim().equalsIgnoreCase("true") || value.trim().equalsIgnoreCase("false")) {
            return Boolean.parseBoolean(value.trim());
        }
        throw new IllegalArgumentException("Invalid retained flag '" + value + "'");
    }

    static long toInterval(final @NotNull String value) {
        try {
            // A negative number and a non-number reach the same exception: " 60 " gives 60, while
            // "-5" and "abc" throw.
            final long interval = Long.parseLong(value.trim());
            if (interval >= 0) {
                return interval;
            }
        } catch (final NumberFormatException ignored) {
            // reported below
        }
        throw new IllegalArgumentException("Invalid message expiry interval '" + value + "'");
    }

    static @NotNull String toPayloadFormat(final @NotNull String value) {
        // Spellings collapse onto the two names, for example "utf-8" becomes "UTF-8" after
        // upper-casing and returns "UTF_8"; "2" throws.
        switch (value.trim().toUpperCase(Locale.ROOT)) {
            case "UTF_8", "UTF-8", "1":
                return "UTF_8";
            case "UNSPECIFIED", "0":
                return "UNSPECIFIED";
            default:
                throw new IllegalArgumentException("Invalid payload format indicator '" + value + "'");
        }
    }

    /**
     * Keeps an unconfigured optional value null instead of passing it to the resolver.
     */
    private static @Nullable String resolve(final @Nullable String value, final @NotNull UnaryOperator<String> text) {
        return value == null ? null : text.apply(value);
    }
}
