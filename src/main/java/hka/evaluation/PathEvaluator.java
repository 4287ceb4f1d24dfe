package hka.evaluation;

import hka.settings.ConsumerConfig;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.apache.avro.generic.GenericRecord;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Evaluates slash-separated paths such as "order/items[1]/sku" on a decoded record value.
 *
 * @param <T> the type of the decoded records
 */
public abstract class PathEvaluator<T extends GenericRecord> {

    private static final @NotNull Logger LOG = LoggerFactory.getLogger(PathEvaluator.class);

    /**
     * The charset of text that becomes bytes.
     */
    public static final @NotNull Charset TEXT_CHARSET = StandardCharsets.UTF_8;

    protected final @NotNull ConsumerConfig consumerConfig;

    protected PathEvaluator(final @NotNull ConsumerConfig consumerConfig) {
        this.consumerConfig = consumerConfig;
    }

    /**
     * @return the value at the path, or null when there is none (the reason is logged)
     */
    public @Nullable Object evaluate(final @NotNull T record, final @NotNull String path) {
        if (!path.contains("/") && path.contains("[")) {
            return evaluateIndexedField(record, path, "", false);
        }
        return evaluateField(record, path, record);
    }

    /**
     * @return the index in a pointer such as "items[3]", or null when it has none that is valid
     */
    protected @Nullable Integer parseIndex(final @NotNull String pointer) {
        final int open = pointer.indexOf('[');
        final int close = pointer.indexOf(']');
        if (open < 1 || close != pointer.length() - 1) {
            LOG.warn("Malformed index in '{}': expected a field name followed by [index].", pointer);
            return null;
        }
        try {
            final int index = Integer.parseInt(pointer.substring(open + 1, close));
            if (index >= 0) {
                return index;
            }
        } catch (final NumberFormatException ignored) {
            // reported below
        }
        LOG.warn("Index in '{}' is not a number of zero or more.", pointer);
        return null;
    }

    protected abstract @Nullable Object evaluateIndexedField(
            @NotNull T record, @NotNull String path, @NotNull String newTail, boolean evaluateFurther);

    protected abstract @Nullable Object evaluateField(@NotNull T record, @NotNull String pointer, @NotNull T fullObjectGraph);

    /**
     * @return the value at the path as bytes, or null
     */
    public abstract byte @Nullable [] readBytes(@NotNull T record, @NotNull String pointer);

    /**
     * @return the value at the path as a set of strings (an array gives its items), or null
     */
    public abstract @Nullable Set<String> readStringSet(@NotNull T record, @NotNull String pointer);
}
