package hka.schema;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;

/**
 * How an Avro record is written: Avro's binary encoding or its JSON encoding.
 */
@XmlEnum
public enum AvroEncoding {
    @XmlEnumValue("binary")
    BINARY,
    @XmlEnumValue("json")
    JSON
}
