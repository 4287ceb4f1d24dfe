/*
 * Loads a JSON Schema from a file: the file is read as one JSON object and handed to everit's
 * SchemaLoader. Read errors and JSON syntax errors are wrapped in JsonSchemaLoadException.
 */
package hka.json;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.everit.json.schema.Schema;
import org.everit.json.schema.loader.SchemaLoader;
import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

@Singleton
public class JsonSchemaLoader {

    @Inject
    public JsonSchemaLoader() {
    }

    public @NotNull Schema loadSchema(final @NotNull File schemaFile) throws JsonSchemaLoadException {
        // The stream is closed after loading, even when loading throws. A missing file raises
        // FileNotFoundException, an IOException, so it is wrapped too. Other runtime exceptions
        // from SchemaLoader are not caught.
        try (final InputStream schemaStream = new FileInputStream(schemaFile)) {
            return SchemaLoader.load(new JSONObject(new JSONTokener(schemaStream)));
        } catch (final IOException | JSONException e) {
            throw new JsonSchemaLoadException("Failed to read JSON schema file", e);
        }
    }

    public static class JsonSchemaLoadException extends Exception {
        JsonSchemaLoadException(final @NotNull String reason, final @NotNull Throwable t) {
            super(reason, t);
        }
    }
}
