package hka.schema;

/**
 * How an Avro record is written: Avro's binary encoding or its JSON encoding.
 */
public enum AvroEncoding {
    BINARY,
    JSON
}
