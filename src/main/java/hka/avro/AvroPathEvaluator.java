/*
 * Walks a slash-separated path down an Avro GenericRecord, one segment per call. evaluateField
 * splits off the first segment and recurses into nested records, while a segment with brackets
 * goes to evaluateIndexedField, which picks one list element and recurses with the rest. Leaf
 * values pass through plain, so Avro text, bytes, fixed and enum values come out as Java strings
 * or byte arrays. readBytes and readStringSet convert the evaluated value further; a missing
 * field, a step into a non-record or an out-of-range index logs a warning and yields null.
 */
package hka.avro;

import hka.evaluation.PathEvaluator;
import hka.settings.ConsumerConfig;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.avro.generic.GenericContainer;
import org.apache.avro.generic.GenericFixed;
import org.apache.avro.generic.GenericRecord;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Evaluates slash-separated paths such as "order/items[1]/sku" on Avro records. Avro text becomes
 * a String and Avro bytes a byte array.
 */
@Singleton
public class AvroPathEvaluator extends PathEvaluator<GenericRecord> {

    private static final @NotNull Logger LOG = LoggerFactory.getLogger(AvroPathEvaluator.class);

    @Inject
    public AvroPathEvaluator(final @NotNull ConsumerConfig consumerConfig) {
        super(consumerConfig);
    }

    @Override
    protected @Nullable Object evaluateField(
            final @NotNull GenericRecord record,
            final @NotNull String pointer,
            final @NotNull GenericRecord fullObjectGraph) {
        // Example: "order/items[1]/sku" gives head "order" and tail "items[1]/sku"; the next call
        // gives head "items[1]", which is handled as an indexed field with tail "sku".
        final int slash = pointer.indexOf('/');
        final String head = slash < 0 ? pointer : pointer.substring(0, slash);
        final String tail = slash < 0 ? "" : pointer.substring(slash + 1);
        if (head.contains("[")) {
            return evaluateIndexedField(record, head, tail, !tail.isEmpty());
        }
        final Object value = field(record, head);
        // A null field or the last segment ends the walk here.
        if (value == null || tail.isEmpty()) {
            return plain(value);
        }
        // Only records can be descended into; a list needs the bracket form.
        if (value instanceof GenericRecord) {
            return evaluateField((GenericRecord) value, tail, fullObjectGraph);
        }
        LOG.warn("Path '{}' goes below field '{}', which is not a record.", pointer, head);
        return null;
    }

    @Override
    protected @Nullable Object evaluateIndexedField(
            final @NotNull GenericRecord record,
            final @NotNull String path,
            final @NotNull String newTail,
            final boolean evaluateFurther) {
        final Integer index = parseIndex(path);
        if (index == null) {
            return null;
        }
        // The field name is the part before the first bracket, e.g. "items" for "items[1]".
        final Object value = field(record, path.substring(0, path.indexOf('[')));
        if (!(value instanceof List)) {
            LOG.warn("Item at '{}' was not an array.", path);
            return null;
        }
        final List<?> array = (List<?>) value;
        // The log shows size - 1, the last valid index: index 3 on a list of 3 reports 2.
        if (index >= array.size()) {
            LOG.warn("Index '{}' was greater than the size of the array '{}'. Evaluation of the path is stopped.", index, array.size() - 1);
            return null;
        }
        final Object element = array.get(index);
        if (!evaluateFurther) {
            return plain(element);
        }
        if (element instanceof GenericRecord) {
            return evaluateField((GenericRecord) element, newTail, record);
        }
        LOG.warn("Path {} goes below an array element that is not a record.", path);
        return null;
    }

    @Override
    public byte @Nullable [] readBytes(final @NotNull GenericRecord record, final @NotNull String pointer) {
        final Object value = evaluate(record, pointer);
        if (value == null || value instanceof byte[]) {
            return (byte[]) value;
        }
        // Numbers and strings become the bytes of their text, e.g. 42 becomes the bytes of "42".
        if (value instanceof String || value instanceof Number) {
            return value.toString().getBytes(TEXT_CHARSET);
        }
        LOG.warn("Failed to decode path '{}' to byte value: {}", pointer, value);
        return null;
    }

    @Override
    public @Nullable Set<String> readStringSet(final @NotNull GenericRecord record, final @NotNull String pointer) {
        final Object value = evaluate(record, pointer);
        if (value == null) {
            return null;
        }
        if (value instanceof List) {
            final Set<String> result = new HashSet<>();
            for (final Object item : (List<?>) value) {
                if (item instanceof CharSequence) {
                    result.add(item.toString());
                } else {
                    LOG.warn("Item in presumed string array at '{}' wasn't a string: {}", pointer, item);
                }
            }
            // Non-string items are skipped; a list with no string items reads as null, the same as
            // a missing value.
            return result.isEmpty() ? null : result;
        }
        // Any other single value becomes a one-element set of its text.
        return Set.of(Objects.toString(value));
    }

    private static @Nullable Object field(final @NotNull GenericRecord record, final @NotNull String name) {
        // A missing field is logged and read as null, which ends the whole path with null.
        if (!record.hasField(name)) {
            LOG.warn("Error while evaluating a path on Generic Record: No field with name {}.", name);
            return null;
        }
        return record.get(name);
    }

    /**
     * Avro text as String, Avro bytes and fixed as byte array, enum symbols as String; records, arrays and
     * numbers as they are.
     */
    private static @Nullable Object plain(final @Nullable Object value) {
        if (value instanceof CharSequence) {
            return value.toString();
        }
        if (value instanceof ByteBuffer) {
            // Reading a duplicate leaves the position of the record's buffer untouched; the copy
            // holds the bytes from position to limit.
            final ByteBuffer buffer = ((ByteBuffer) value).duplicate();
            final byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            return bytes;
        }
        if (value instanceof GenericFixed) {
            // Cloned so the caller cannot change the record's fixed bytes.
            return ((GenericFixed) value).bytes().clone();
        }
        // Enum symbols and other Avro containers that are neither records nor lists are returned
        // as their toString() text.
        if (value instanceof GenericContainer && !(value instanceof GenericRecord) && !(value instanceof List)) {
            return value.toString();
        }
        return value;
    }
}
