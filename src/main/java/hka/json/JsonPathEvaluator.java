/*
 * Resolves slash-separated paths against a JsonRecord, returning nested values, array elements or
 * base64-decoded bytes, and exposes the results to the PathEvaluator base as byte arrays or string
 * sets. evaluatePath consumes the path one segment at a time. Each JSON object it steps into is
 * rewrapped as a new JsonRecord with the subschema found by findSubschema, so later segments and
 * base64 decisions use the schema of the current level. Indexed segments such as "items[1]" go
 * through evaluateIndexed, which relies on parseIndex from the base class. Lookup failures are
 * logged and return null instead of throwing.
 */
package hka.json;

import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import hka.settings.ConsumerConfig;
import hka.evaluation.PathEvaluator;

import hka.json.JsonDeserializer.JsonRecord;

import org.everit.json.schema.ArraySchema;
import org.everit.json.schema.CombinedSchema;
import org.everit.json.schema.ObjectSchema;
import org.everit.json.schema.ReferenceSchema;
import org.everit.json.schema.Schema;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Evaluates slash-separated paths such as "order/items[1]/sku" on JsonRecord values.
 */
@Singleton
public class JsonPathEvaluator extends PathEvaluator<JsonRecord> {

    private static final @NotNull Logger LOG = LoggerFactory.getLogger(JsonPathEvaluator.class);

    @Inject
    public JsonPathEvaluator(final @NotNull ConsumerConfig consumerConfig) {
        super(consumerConfig);
    }

    /**
     * Builds a set of strings. From a JSON array, only string items are kept; each other item is
     * logged, and null is returned when no strings remain. Any other non-null value becomes a
     * one-element set of its string form. Example: ["a", 1, "a"] gives {"a"} and one warning, and
     * 42 gives {"42"}. A JSON null field gives {"null"}, since JSONObject.NULL is not Java null.
     */
    public @Nullable Set<String> extractSet(
            final @NotNull JsonRecord record, final @NotNull String jsonPath) {
        final Object value = evaluate(record, jsonPath);
        if (value == null) {
            return null;
        }
        final Set<String> result = new HashSet<>();
        if (value instanceof JSONArray) {
            ((JSONArray)value).forEach(item -> {
                if (item instanceof String) {
                    result.add((String)item);
                } else {
                    LOG.warn("Item in presumed string array at '{}' wasn't a string: {}", jsonPath, item);
                }
            });
            // Returning null rather than an empty set makes an array with no strings look the same
            // to callers as a missing path.
            if (result.isEmpty()) {
                return null;
            }
            return result;
        }
        return Set.of(Objects.toString(value));
    }

    /**
     * Byte arrays come from base64 decoding and are returned as they are; strings and numbers are
     * encoded with TEXT_CHARSET. Booleans, objects and arrays give null.
     */
    public byte @Nullable [] extractBytes(
            final @NotNull JsonRecord record, final @NotNull String jsonPath) {
        final Object value = evaluate(record, jsonPath);
        if (value == null) {
            return null;
        }
        if (value instanceof byte[]) {
            return (byte[])value;
        }
        if (value instanceof String) {
            return ((String)value).getBytes(TEXT_CHARSET);
        }
        if (value instanceof Number) {
            return Objects.toString(value).getBytes(TEXT_CHARSET);
        }
        // JSONObject.NULL also ends here, since it is neither a byte array, a String nor a Number.
        LOG.warn("Failed to decode path '{}' to byte value: {}", jsonPath, value);
        return null;
    }

    /**
     * The third argument is returned when the path is used up; recursive calls pass the nested
     * record there, so "device/" gives the object at "device".
     */
    protected @Nullable Object evaluatePath(
            final @NotNull JsonRecord record,
            final @NotNull String path,
            final @NotNull JsonRecord fullObjectGraph) {
        if (path.isEmpty()) {
            //Path is empty - return what's leftOf the graph.
            return fullObjectGraph;
        }
        // Only the first slash splits the path. For "order/items[1]/sku" the head is "order", and
        // the tail "items[1]/sku" goes to the recursive call.
        if (path.contains("/")) {
            final int index = path.indexOf("/");
            final String nextPointer = path.substring(0, index);
            // A leading slash, or a double slash met on a later step such as the tail "/b" of
            // "a//b", gives an empty head and stops evaluation.
            if (nextPointer.isEmpty()) {
                LOG.warn("Error while evaluating the path {} on Generic Record: Unable to find the next field name.", path);
                LOG.debug("Generic Record was :{}", record);
                return null;
            }
            final String newTail = path.substring(index + 1);
            if (nextPointer.contains("[")) {
                return evaluateIndexed(record, nextPointer, newTail, true);
            }
            if (nextPointer.contains("]")) {
                LOG.warn("Found closing sign ']' without opening sign '['. Evaluation of the path {} is stopped.", nextPointer);
                return null;
            }

            final Object nextField = record.get(nextPointer);
            if (nextField == null) {
                LOG.warn("Error while evaluating the path {} on Generic Record: No field with name {}.", path, nextPointer);
                LOG.debug("Generic Record was :{}", record);
                return null;
            }
            // When the field is an object, its subschema replaces the parent's schema. If no
            // subschema is found, the parent's schema is kept so later lookups still have
            // something to search.
            if (nextField instanceof JSONObject) {
                final Schema subschema = findSubschema(record.getJsonSchema(), nextPointer);
                final JsonRecord nested = new JsonRecord(
                        (JSONObject)nextField,
                        Objects.requireNonNullElseGet(subschema, record::getJsonSchema));
                return evaluatePath(nested, newTail, nested);
            }
            // A non-object field ends the walk here; any remaining tail is not evaluated. Its own
            // subschema decides whether a base64 string is decoded.
            final Schema fieldSchema = findSubschema(record.getJsonSchema(), nextPointer);
            // With a field schema declaring base64 content encoding, a string such as "AAAA" comes
            // back as three bytes; otherwise the original value is returned unchanged.
            return Objects.requireNonNullElse(
                    decodeBase64(nextField, fieldSchema == null ? Map.of() : fieldSchema.getUnprocessedProperties()),
                    nextField);

        }

        // A single indexed segment with nothing after it returns the element itself, so the tail
        // is empty and no further descent is asked for.
        if (path.contains("[")) {
            return evaluateIndexed(record, path, "", false);
        }
        if (path.contains("]")) {
            LOG.warn("Found closing sign ']' without opening sign '['. Evaluation of the path {} is stopped.", path);
            return null;
        }
        final Object value = record.get(path);
        if (value == null) {
            LOG.warn("Error while evaluating the path {} on Generic Record: No field with name {}.", path, path);
            LOG.debug("Generic Record was :{}", record);
            return null;
        }
        // Leaf lookup: only a found subschema can trigger base64 decoding. Without one, the raw
        // value is returned.
        final Schema schema = findSubschema(record.getJsonSchema(), path);
        if (schema != null) {
            return Objects.requireNonNullElse(
                    decodeBase64(value, schema.getUnprocessedProperties()),
                    value);
        }
        return value;
    }

    /**
     * Search order matters: first the parent itself when its location ends with "/" and the path,
     * then object properties, the schema for all array items (searched further), array item schemas, the referred schema, and the first matching branch of
     * a combined schema. Null when nothing matches.
     */
    private @Nullable Schema findSubschema(final @NotNull Schema parent, final @NotNull String path) {
        if (parent.getSchemaLocation() != null && parent.getSchemaLocation().endsWith("/" + path)) {
            return parent;
        }
        if (parent instanceof ObjectSchema) {
            for (final Map.Entry<String, Schema> entry : ((ObjectSchema) parent).getPropertySchemas().entrySet()) {
                if (path.equals(entry.getKey())) {
                    return entry.getValue();
                }
            }
            // Object schemas stop here: a missing property gives null without trying the other
            // schema kinds.
            return null;
        }
        if (parent instanceof ArraySchema) {
            final Schema allItemSchema = ((ArraySchema) parent).getAllItemSchema();
            if (allItemSchema != null) {
                return findSubschema(allItemSchema, path);
            }
            final List<Schema> itemSchemas = ((ArraySchema) parent).getItemSchemas();
            if (itemSchemas == null) {
                return null;
            }
            for (final Schema schema : itemSchemas) {
                // Item schemas match when their location contains the path text anywhere, and the
                // first match in list order wins.
                if (schema.getSchemaLocation().contains(path)) {
                    return schema;
                }
            }
            return null;
        }
        if (parent instanceof ReferenceSchema) {
            return findSubschema(((ReferenceSchema) parent).getReferredSchema(), path);
        }
        // Branches are searched in declaration order, and the first branch that yields a subschema
        // wins.
        if (parent instanceof CombinedSchema) {
            for (final Schema schema : ((CombinedSchema) parent).getSubschemas()) {
                final Schema subschema = findSubschema(schema, path);
                if (subschema != null) {
                    return subschema;
                }
            }
        }
        // Any other schema kind, such as a plain string or number schema, has no children to
        // search.
        return null;
    }

    /**
     * Null means "not applicable", and callers then fall back to the original value through
     * requireNonNullElse. Decoding applies only to strings whose schema's unprocessed properties
     * carry contentEncoding equal to base64, ignoring case. Malformed base64 makes the decoder
     * throw IllegalArgumentException, which is not caught here.
     */
    private byte @Nullable [] decodeBase64(final @NotNull Object value, final Map<String, Object> schemaProperties) {
        if (!(value instanceof String)) {
            return null;
        }
        if (!schemaProperties.containsKey("contentEncoding")) {
            return null;
        }
        if (!"base64".equalsIgnoreCase(String.valueOf(schemaProperties.get("contentEncoding")))) {
            return null;
        }
        return Base64.getDecoder().decode((String)value);
    }

    protected @Nullable Object evaluateIndexed(
            final @NotNull JsonRecord record,
            final @NotNull String path,
            final @NotNull String newTail,
            final boolean evaluateFurther) {
        // A null index from the base class's parser stops evaluation with null.
        final Integer index = parseIndex(path);
        if (index == null) {
            return null;
        }
        // The text before the first "[" is the field name, so "items[1]" reads the field "items".
        final String fieldName = path.substring(0, path.indexOf("["));

        final Object nextField = record.get(fieldName);
        if (nextField == null) {
            LOG.warn("Error while evaluating the path {} on Generic Record: No field with name {}.", fieldName, path);
            LOG.debug("Generic Record was :{}", record);
            return null;
        }
        if (nextField instanceof JSONArray) {
            final JSONArray array = (JSONArray)nextField;
            // The log reports the last valid index: for a three-element array, index 3 is refused
            // and 2 is shown.
            if (index >= array.length()) {
                LOG.warn("Index '{}' was greater than the size of the array '{}'. Evaluation of the path is stopped.", index, array.length()-1);
                return null;
            }
            final Object selectedField = array.get(index);
            if (evaluateFurther) {
                if (selectedField instanceof JSONObject) {
                    // The element is wrapped with the array's own schema, not its item schema.
                    // Later lookups reach the item schema through the ArraySchema branch of
                    // findSubschema.
                    final Schema typeSchema = findSubschema(record.getJsonSchema(), fieldName);
                    final JsonRecord element = new JsonRecord(
                            (JSONObject)selectedField,
                            Objects.requireNonNullElseGet(typeSchema, record::getJsonSchema));
                    return evaluatePath(element, newTail, element);

                }
                // Descending through a non-object element, for example "tags[0]/x" on an array of
                // strings, stops with null.
                LOG.warn(
                        "Path {} tells to go down in the object tree on an indexed element in an array. The Element was not of the type Record, but of the type {}.",
                        path, selectedField.getClass());
                return null;
            }
            // Without further descent, the element is returned as stored, with no base64 step.
            return selectedField;
        }
        LOG.warn("Item at '{}' was not an array", path);
        return null;
    }

    /**
     * The base-class hooks delegate to the methods above, so the same rules apply whichever entry
     * point the base class uses.
     */
    @Override
    protected @Nullable Object evaluateIndexedField(
            final @NotNull JsonRecord record,
            final @NotNull String path,
            final @NotNull String newTail,
            final boolean evaluateFurther) {
        return evaluateIndexed(record, path, newTail, evaluateFurther);
    }

    @Override
    protected @Nullable Object evaluateField(
            final @NotNull JsonRecord record,
            final @NotNull String pointer,
            final @NotNull JsonRecord fullObjectGraph) {
        return evaluatePath(record, pointer, fullObjectGraph);
    }

    /**
     * These are the byte and string-set views through which the base class reads values.
     */
    @Override
    public byte @Nullable [] readBytes(@NotNull final JsonRecord record, @NotNull final String pointer) {
        return extractBytes(record, pointer);
    }

    @Override
    public @Nullable Set<String> readStringSet(@NotNull final JsonRecord record, @NotNull final String pointer) {
        return extractSet(record, pointer);
    }
}
