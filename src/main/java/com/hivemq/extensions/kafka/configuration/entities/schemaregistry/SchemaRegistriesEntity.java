package com.hivemq.extensions.kafka.configuration.entities.schemaregistry;

import hka.schema.AvroEncoding;

import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The schema-registries section: local schema files (each for one Kafka topic) and a Confluent
 * schema registry.
 */
@XmlType(propOrder = {})
@XmlAccessorType(XmlAccessType.FIELD)
public class SchemaRegistriesEntity {

    @XmlElement(name = "local-schema-registry")
    private @Nullable Local local;

    @XmlElement(name = "confluent-schema-registry")
    private @Nullable Confluent confluent;

    public @Nullable Local getLocal() {
        return local;
    }

    public @Nullable Confluent getConfluent() {
        return confluent;
    }

    /**
     * The local schema registry: Avro and JSON schema files.
     */
    @XmlType(propOrder = {})
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Local {

        @XmlElement(name = "avro-schema")
        private @NotNull List<Schema> avroSchemas = new ArrayList<>();

        @XmlElement(name = "json-schema")
        private @NotNull List<Schema> jsonSchemas = new ArrayList<>();

        public @NotNull List<Schema> getAvroSchemas() {
            return avroSchemas;
        }

        public @NotNull List<Schema> getJsonSchemas() {
            return jsonSchemas;
        }
    }

    /**
     * A local schema file for the records of one Kafka topic; encoding (binary or json) is read
     * for Avro schemas only.
     */
    @XmlType(propOrder = {})
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Schema {

        @XmlElement(name = "kafka-topic", required = true)
        private @Nullable String kafkaTopic;

        @XmlElement(name = "file", required = true)
        private @Nullable String file;

        @XmlElement(name = "encoding", defaultValue = "binary")
        private @NotNull AvroEncoding encoding = AvroEncoding.BINARY;

        public @Nullable String getKafkaTopic() {
            return kafkaTopic;
        }

        public @Nullable String getFile() {
            return file;
        }

        public @NotNull AvroEncoding getEncoding() {
            return encoding;
        }
    }

    /**
     * A Confluent schema registry: its id (its name in the metrics) and its URL.
     */
    @XmlType(propOrder = {})
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Confluent {

        @XmlElement(name = "id", required = true)
        private @Nullable String id;

        @XmlElement(name = "url", required = true)
        private @Nullable String url;

        public @Nullable String getId() {
            return id;
        }

        public @Nullable String getUrl() {
            return url;
        }
    }
}
