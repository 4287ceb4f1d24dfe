/*
 * Turns the bytes of one record value into an Avro GenericRecord. It reads them either as Avro
 * binary or as Avro JSON text, against the raw schema held in a registry AvroSchema. Every
 * failure, checked or not, reaches the caller as the nested DeserializationException, so callers
 * need to handle only that one type.
 */
package hka.avro;

import hka.schema.AvroEncoding;

import io.confluent.kafka.schemaregistry.avro.AvroSchema;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.BinaryDecoder;
import org.apache.avro.io.DecoderFactory;
import org.apache.avro.io.JsonDecoder;
import org.jetbrains.annotations.NotNull;

@Singleton
public class AvroDeserializer {

    @Inject
    public AvroDeserializer() {
    }

    /**
     * Each call builds a fresh GenericDatumReader from the schema. Passing null as the reuse
     * record makes the reader allocate a new record every time, so no state is kept between calls.
     */
    @NotNull
    GenericRecord deserialize(final byte @NotNull[] encodedObject, final @NotNull AvroEncoding inputFormat, final @NotNull AvroSchema valueSchema) throws DeserializationException {
        try {
            switch (inputFormat) {
                case BINARY: {
                    final GenericDatumReader<GenericRecord> reader = new GenericDatumReader<>(valueSchema.rawSchema());
                    // Null as the reuse argument gives a new decoder over the whole array; only
                    // the first record's bytes are consumed.
                    final BinaryDecoder decoder = DecoderFactory.get().binaryDecoder(encodedObject, null);
                    return reader.read(null, decoder);
                }
                case JSON: {
                    final GenericDatumReader<GenericRecord> reader = new GenericDatumReader<>(valueSchema.rawSchema());
                    // The JSON decoder takes text, so the bytes are decoded as UTF-8 first; the
                    // same raw schema drives both the decoder and the reader.
                    final JsonDecoder decoder = DecoderFactory.get().jsonDecoder(valueSchema.rawSchema(), new String(encodedObject, StandardCharsets.UTF_8));
                    return reader.read(null, decoder);
                }
            }
        } catch (final IOException e) {
            throw new DeserializationException("IOException was thrown while Deserialization of AVRO Object", e);
        } catch (final Throwable e) {
            throw new DeserializationException("Throwable was thrown while Deserialization of AVRO Object", e);
        }

        //SHOULD NOT HAPPEN
        throw new DeserializationException("Avro Object could not be deserialized.");
    }

    /**
     * Checked exception carrying either a message alone or a message plus the underlying cause.
     * AvroPublishMapper logs the cause's message when one is present.
     */
    static class DeserializationException extends Exception {
        DeserializationException(final @NotNull String reason) {
            super(reason);
        }

        DeserializationException(final @NotNull String reason, final @NotNull Throwable cause) {
            super(reason, cause);
        }
    }
}
