/*
 * Reads an Avro schema file into text, parses it with Avro's Schema.Parser and wraps the result in
 * a registry AvroSchema. Missing files, read failures and parse errors all surface as
 * SchemaLoadException, while JVM Errors pass through unchanged.
 */
package hka.avro;

import io.confluent.kafka.schemaregistry.avro.AvroSchema;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.avro.Schema;
import org.jetbrains.annotations.NotNull;

@Singleton
public class AvroSchemaLoader {

    @Inject
    public AvroSchemaLoader() {
    }

    public @NotNull AvroSchema loadSchema(final @NotNull File schemaFile) throws SchemaLoadException {
        try {
            // This exception is raised inside the outer try, so the Throwable handler below
            // catches it and rewraps it with the generic parsing message, keeping it as the cause.
            if (!schemaFile.exists()) {
                throw new SchemaLoadException("There is no file containing the schema in path" + schemaFile.getAbsolutePath());
            }

            final StringBuilder builder = new StringBuilder();
            try (final BufferedReader reader = new BufferedReader(new FileReader(schemaFile))) {
                // Lines are joined with no separator. Line breaks between JSON tokens are only
                // whitespace, but a break inside a string literal disappears.
                reader.lines().forEach(builder::append);
            } catch (final IOException ex) {
                // Wrapped without its cause, and then caught and wrapped again by the outer
                // Throwable handler.
                throw new SchemaLoadException("IOException while parsing the AVRO Schmema file " + schemaFile);
            }
            final Schema schema = new Schema.Parser().parse(builder.toString());
            return new AvroSchema(schema);
        } catch (final Error err) {
            throw err;
        } catch (final Throwable e) {
            throw new SchemaLoadException("Exception occurred while parsing the schema file " + schemaFile.getAbsolutePath() + ".", e);
        }
    }

    public static class SchemaLoadException extends Exception {
        public SchemaLoadException(final @NotNull String reason) {
            super(reason);
        }

        SchemaLoadException(final @NotNull String reason, final @NotNull Throwable cause) {
            super(reason, cause);
        }
    }
}
