/*
 * Keeps one task per kafka-to-mqtt mapping id and one per transformer id in two concurrent maps.
 * Tasks are started from the current ExtensionConfig, and they are stopped by removing them from
 * their map and waiting on their stop future. A start finds nothing to do when the configuration
 * has no entry for the id or a task is already registered. Restart is a stop followed by a start,
 * so a restarted id whose entry has left the configuration stays stopped. Tracing, configuration
 * and topic changes reach only tasks that are registered.
 */
package app.kafka.pipeline;

import com.codahale.metrics.MetricRegistry;

import config.model.ExtensionConfig;
import hka.cache.MappingCache;
import hka.customization.KafkaConfig;
import hka.inbound.TransformerInfo;
import hka.mapping.MappingConfig;
import hka.pipeline.PipelineControl;
import kafka.metrics.GlobalMetrics;
import kafka.metrics.MappingMetrics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the kafka-to-mqtt mappings and transformers, one task each, as configuration changes say.
 */
public class PipelineManager implements PipelineControl {

    private static final @NotNull Logger LOG = LoggerFactory.getLogger(PipelineManager.class);

    private final @NotNull MappingTaskFactory mappingFactory;
    private final @NotNull TransformerTaskFactory transformerFactory;
    private final @NotNull KafkaConfig customizations;
    private final @NotNull MappingCache cache;
    private final @NotNull GlobalMetrics globalMetrics;
    private final @NotNull MetricRegistry registry;
    /**
     * Keyed by mapping id; an entry is a task started here that has not yet been stopped or
     * cleared.
     */
    private final @NotNull Map<String, MappingTask> mappings = new ConcurrentHashMap<>();
    private final @NotNull Map<String, TransformerTask> transformers = new ConcurrentHashMap<>();

    public PipelineManager(
            final @NotNull MappingTaskFactory mappingFactory,
            final @NotNull TransformerTaskFactory transformerFactory,
            final @NotNull KafkaConfig customizations,
            final @NotNull MappingCache cache,
            final @NotNull GlobalMetrics globalMetrics,
            final @NotNull MetricRegistry registry) {
        this.mappingFactory = mappingFactory;
        this.transformerFactory = transformerFactory;
        this.customizations = customizations;
        this.cache = cache;
        this.globalMetrics = globalMetrics;
        this.registry = registry;
    }

    @Override
    public void startMapping(final @NotNull String id, final @NotNull ExtensionConfig config) {
        final MappingConfig mapping = config.findKafkaToMqttMapping(id);
        if (mapping == null || mappings.containsKey(id)) {
            return;
        }
        // Updates the shared cache with the current settings before the task is created, so the
        // new task starts with them in place.
        cache.update(config.getSettings());
        final MappingTask task = mappingFactory.createMapping(mapping,
                new MappingMetrics(globalMetrics, null, id, mapping.getClusterId(), registry));
        // Registered before start, so a stop for this id issued after this point finds the task.
        mappings.put(id, task);
        task.start();
    }

    @Override
    public void stopMapping(final @NotNull String id) {
        final MappingTask task = mappings.remove(id);
        if (task != null) {
            // The task is removed first, so a start for the same id can register a new task; join
            // blocks the caller until the old consumer is closed.
            task.stop().join();
        }
    }

    @Override
    public void restartMapping(final @NotNull String id, final @NotNull ExtensionConfig config) {
        stopMapping(id);
        startMapping(id, config);
    }

    @Override
    public void refreshMapping(final @NotNull String id, final @NotNull ExtensionConfig config) {
        final MappingTask task = mappings.get(id);
        if (task != null) {
            task.onConfigUpdate(config);
        }
    }

    @Override
    public void refreshAllMappings(final @NotNull ExtensionConfig config) {
        // The cache is updated before the tasks are told, so it already holds the new settings
        // when any task handles the update.
        cache.update(config.getSettings());
        mappings.values().forEach(task -> task.onConfigUpdate(config));
    }

    @Override
    public void changeMappingTracing(final @NotNull String id, final boolean enabled) {
        final MappingTask task = mappings.get(id);
        if (task != null) {
            task.setTracingEnabled(enabled);
        }
    }

    @Override
    public void startTransformer(final @NotNull String id, final @NotNull ExtensionConfig config) {
        final TransformerInfo transformer = config.findKafkaToMqttTransformer(id);
        if (transformer == null || transformers.containsKey(id)) {
            return;
        }
        final TransformerTask task;
        try {
            // Creating the context loads the transformer class; a reflective or runtime failure is
            // logged and leaves no entry, so a later start can try again.
            task = transformerFactory.createTransformer(transformer, customizations.createContext(transformer.getTransformerClass()));
        } catch (final ReflectiveOperationException | RuntimeException e) {
            LOG.error("Kafka-to-mqtt transformer '{}' not started: transformer class \"{}\" could not be created ({}).",
                    id, transformer.getTransformerClass(), e.toString());
            return;
        }
        transformers.put(id, task);
        task.start();
    }

    @Override
    public void stopTransformer(final @NotNull String id) {
        final TransformerTask task = transformers.remove(id);
        if (task != null) {
            task.stop().join();
        }
    }

    @Override
    public void restartTransformer(final @NotNull String id, final @NotNull ExtensionConfig config) {
        stopTransformer(id);
        startTransformer(id, config);
    }

    @Override
    public void changeTransformerTracing(final @NotNull String id, final boolean enabled) {
        final TransformerTask task = transformers.get(id);
        if (task != null) {
            task.setTracingEnabled(enabled);
        }
    }

    @Override
    public void changeTransformerTopics(final @NotNull String id, final @NotNull TransformerInfo transformer) {
        final TransformerTask task = transformers.get(id);
        if (task != null) {
            // Only the transformer's topics are passed on; the running task keeps going and is not
            // restarted.
            task.onConfigUpdate(transformer.getTopics());
        }
    }

    /**
     * Stops every mapping and transformer and waits until their consumers are closed.
     */
    public void stopAll() {
        final List<CompletableFuture<Void>> stopped = new ArrayList<>();
        // Stop is requested on every task before any wait, so the consumers close in parallel
        // rather than one after another.
        mappings.values().forEach(task -> stopped.add(task.stop()));
        transformers.values().forEach(task -> stopped.add(task.stop()));
        // Cleared before the wait, so refresh and tracing calls no longer reach these tasks while
        // their consumers close.
        mappings.clear();
        transformers.clear();
        // Blocks until every stop future completes; with no tasks, allOf of an empty array is
        // complete at once.
        CompletableFuture.allOf(stopped.toArray(CompletableFuture[]::new)).join();
    }
}
