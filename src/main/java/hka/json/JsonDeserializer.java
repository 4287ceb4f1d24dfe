/*
 * Parses a record value as a JSON object, validates it against an everit JSON Schema, and wraps
 * both in JsonRecord so the data can flow through code typed for Avro's GenericRecord. Field
 * access is by name only: JsonRecord answers get(String) from the JSON object and refuses writes
 * and positional reads.
 */
package hka.json;

import java.io.ByteArrayInputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.avro.generic.GenericRecord;
import org.apache.commons.lang3.NotImplementedException;
import org.everit.json.schema.Schema;
import org.everit.json.schema.ValidationException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

@Singleton
public class JsonDeserializer {

    @Inject
    public JsonDeserializer() {
    }

    public @NotNull JsonRecord deserialize(
            final byte @NotNull[] encodedObject,
            final @NotNull String schemaName,
            final @NotNull Schema jsonSchema) throws JsonDeserializationException {
        try {
            // The tokener reads the bytes as a stream. A top-level value that is not an object,
            // such as an array, fails with JSONException.
            final JSONObject objectGraph = new JSONObject(new JSONTokener(new ByteArrayInputStream(encodedObject)));
            // Validation runs before wrapping, so every JsonRecord returned here has passed the
            // schema; a mismatch throws ValidationException.
            jsonSchema.validate(objectGraph);
            return new JsonRecord(objectGraph, jsonSchema);
        } catch (final JSONException | ValidationException e) {
            throw new JsonDeserializationException("Failed to deserialize record", e);
        }
    }

    static final class JsonDeserializationException extends Exception {
        JsonDeserializationException(final @NotNull String reason, final @NotNull Throwable t) {
            super(reason, t);
        }
    }

    /**
     * Read-only GenericRecord view over a parsed JSON object and its JSON schema.
     * JsonPathEvaluator keeps the schema alongside the data so it can look up field subschemas.
     */
    public static final class JsonRecord implements GenericRecord {
        private final @NotNull JSONObject objectGraph;
        private final @NotNull Schema schema;

        public JsonRecord(final @NotNull JSONObject objectGraph, final @NotNull Schema schema) {
            this.objectGraph = objectGraph;
            this.schema = schema;
        }

        @Override
        public void put(final @NotNull String key, final @NotNull Object v) {
            // Immutable object!
            throw new NotImplementedException("Method not implemented");
        }

        @Override
        public @Nullable Object get(final @NotNull String key) {
            // opt returns null for a missing key, which the path evaluator treats as "no field".
            // An explicit JSON null comes back as JSONObject.NULL, not as Java null.
            return objectGraph.opt(key);
        }

        public @NotNull Schema getJsonSchema() {
            return this.schema;
        }

        @Override
        public void put(final int i, final @Nullable Object v) {
            // Immutable object!
            throw new NotImplementedException("Method not implemented");
        }

        @Override
        public @Nullable Object get(final int i) {
            // AVRO programming error for JSON!
            throw new NotImplementedException("Method not implemented");
        }

        /**
         * Callers that need the schema must use getJsonSchema instead.
         */
        @Override
        public org.apache.avro.Schema getSchema() {
            // JSON and AVRO schemas aren't compatible!
            return null;
        }

        @Override
        public String toString() {
            return "JsonRecord{" +
                    "objectGraph=" + objectGraph +
                    ", schema=" + schema +
                    '}';
        }
    }
}
