package hka.cache;

import config.settings.AvroSchemaEntry;
import config.settings.ConfluentSchemaRegistry;
import config.settings.JsonSchemaEntry;
import config.settings.LocalSchemaRegistry;
import config.settings.Settings;
import hka.avro.AvroSchemaLoader;
import hka.json.JsonSchemaLoader;
import hka.schemadata.SchemaData;
import hka.schemadata.SchemaHolder;
import kafka.metrics.GlobalMetrics;

import io.confluent.kafka.schemaregistry.avro.AvroSchema;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.avro.Schema;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

/**
 * The schemas of the kafka-to-mqtt mappings, loaded when first needed: local schema files (by Kafka
 * topic) and schemas of the Confluent schema registry (by id). The mappings share one cache.
 */
public class MappingCache {

    private final @NotNull File home;
    private final @NotNull AvroSchemaLoader avroSchemaLoader;
    private final @NotNull JsonSchemaLoader jsonSchemaLoader;
    private final @NotNull GlobalMetrics globalMetrics;
    private final @NotNull AtomicReference<Settings> settings = new AtomicReference<>();
    private final @NotNull Map<String, SchemaHolder<?>> localSchemas = new ConcurrentHashMap<>();
    private final @NotNull Map<Integer, SchemaData> confluentSchemas = new ConcurrentHashMap<>();
    private final @NotNull AtomicInteger users = new AtomicInteger();

    public MappingCache(
            final @NotNull File home,
            final @NotNull AvroSchemaLoader avroSchemaLoader,
            final @NotNull JsonSchemaLoader jsonSchemaLoader,
            final @NotNull GlobalMetrics globalMetrics) {
        this.home = home;
        this.avroSchemaLoader = avroSchemaLoader;
        this.jsonSchemaLoader = jsonSchemaLoader;
        this.globalMetrics = globalMetrics;
    }

    /**
     * Takes the schema registries of a new configuration; schemas loaded before are dropped.
     */
    public void update(final @Nullable Settings newSettings) {
        settings.set(newSettings);
        invalidate();
    }

    /**
     * A mapping starts using the cache.
     */
    public void initialize() {
        users.incrementAndGet();
    }

    /**
     * A mapping stops using the cache; when none uses it, its schemas are dropped.
     */
    public void close() {
        if (users.decrementAndGet() <= 0) {
            users.set(0);
            invalidate();
        }
    }

    public void invalidate() {
        localSchemas.clear();
        confluentSchemas.clear();
    }

    /**
     * @return the local schema of the records of the topic: an Avro schema (with its
     * AvroSchemaSettings) or a JSON schema (with its JsonSchemaSettings)
     * @throws SchemaException when the topic has none or its file does not load
     */
    public @NotNull SchemaHolder<?> getLocalSchema(final @NotNull String topic) throws SchemaException {
        final SchemaHolder<?> cached = localSchemas.get(topic);
        if (cached != null) {
            return cached;
        }
        final Settings current = settings.get();
        final LocalSchemaRegistry local = current == null ? null : current.getSchemaRegistries().getLocal();
        if (local == null) {
            throw new SchemaException("No local schema registry is configured.");
        }
        try {
            for (final AvroSchemaEntry entry : local.getAvroSchemas()) {
                if (entry.getKafkaTopic().equals(topic)) {
                    return cache(topic, new SchemaHolder<>(avroSchemaLoader.loadSchema(file(entry.getFile())), entry));
                }
            }
            for (final JsonSchemaEntry entry : local.getJsonSchemas()) {
                if (entry.getKafkaTopic().equals(topic)) {
                    return cache(topic, new SchemaHolder<>(jsonSchemaLoader.loadSchema(file(entry.getFile())), entry));
                }
            }
        } catch (final AvroSchemaLoader.SchemaLoadException | JsonSchemaLoader.JsonSchemaLoadException e) {
            throw new SchemaException("The local schema of Kafka topic '" + topic + "' does not load: " +
                    (e.getCause() != null ? e.getCause().getMessage() : e.getMessage()));
        }
        throw new SchemaException("The local schema registry has no schema for Kafka topic '" + topic + "'.");
    }

    /**
     * @return the schema with the id, fetched from the Confluent schema registry
     * @throws SchemaException when no registry is configured or it does not serve the schema
     */
    public @NotNull SchemaData getConfluentSchema(final int id) throws SchemaException {
        final SchemaData cached = confluentSchemas.get(id);
        if (cached != null) {
            return cached;
        }
        final Settings current = settings.get();
        final ConfluentSchemaRegistry registry = current == null ? null : current.getSchemaRegistries().getConfluent();
        if (registry == null) {
            throw new SchemaException("No Confluent schema registry is configured.");
        }
        try {
            final HttpURLConnection connection = (HttpURLConnection) URI.create(
                    registry.getUrl().replaceAll("/+$", "") + "/schemas/ids/" + id).toURL().openConnection();
            connection.setConnectTimeout(5_000);
            connection.setReadTimeout(5_000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP status " + connection.getResponseCode());
            }
            final String body;
            try (final InputStream in = connection.getInputStream()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            final Schema schema = new Schema.Parser().parse(new JSONObject(body).getString("schema"));
            final SchemaData data = new SchemaData(new AvroSchema(schema));
            confluentSchemas.put(id, data);
            return data;
        } catch (final IOException | RuntimeException e) {
            globalMetrics.getSchemaRetry(registry.getId()).inc();
            throw new SchemaException("The schema with id " + id + " could not be fetched from Confluent schema registry '" +
                    registry.getId() + "': " + e.getMessage());
        }
    }

    private @NotNull SchemaHolder<?> cache(final @NotNull String topic, final @NotNull SchemaHolder<?> holder) {
        localSchemas.put(topic, holder);
        return holder;
    }

    private @NotNull File file(final @NotNull String path) {
        final File file = new File(path);
        return file.isAbsolute() ? file : new File(home, path);
    }

    /**
     * A schema that is not at hand.
     */
    public static class SchemaException extends Exception {
        public SchemaException(final @NotNull String message) {
            super(message);
        }
    }
}
