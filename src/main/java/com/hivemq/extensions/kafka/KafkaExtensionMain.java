/*
 * Starts the extension from the extension home: start reads and validates the configuration file
 * and throws when it is invalid, then builds the client factory, metrics, record processor,
 * mapping cache, pipeline manager and inbound publish handler, and hands the handler, pipeline and
 * customizations to the migrator. The first model then goes through apply, which is the single
 * place where a configuration becomes current. apply is synchronized because both start and the
 * watcher thread call it. A one-second watcher compares the file's modification time and calls
 * reload on any change. stop shuts the parts down in roughly the reverse order of start.
 */
package com.hivemq.extensions.kafka;

import app.kafka.pipeline.MappingTaskFactoryFactory;
import app.kafka.pipeline.PipelineManager;
import app.kafka.pipeline.TransformerTaskFactoryFactory;
import app.kafka.producer.MqttToKafkaHandler;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.hivemq.commons.rate.limiter.RateLimiter;
import com.hivemq.extensions.kafka.configuration.ConfigurationReader;
import com.hivemq.extensions.kafka.configuration.entities.KafkaExtensionEntity;

import config.diff.ConfigMigrator;
import config.model.ExtensionConfig;
import config.model.KafkaClusterConfig;
import hka.avro.AvroDeserializerFactory;
import hka.avro.AvroPathEvaluator;
import hka.avro.AvroPublishMapperFactory;
import hka.avro.AvroSchemaLoaderFactory;
import hka.cache.MappingCache;
import hka.customization.KafkaConfig;
import hka.evaluation.MapperConfig;
import hka.evaluation.WriteRegistry;
import hka.json.JsonDeserializerFactory;
import hka.json.JsonPathEvaluatorFactory;
import hka.json.JsonPublishMapperFactory;
import hka.json.JsonSchemaLoaderFactory;
import hka.processing.ConsumerRecordProcessor;
import hka.settings.ConsumerConfig;
import kafka.config.validation.InternalOptions;
import kafka.controlcenter.ControlCenterRegistrar;
import kafka.controlcenter.ControlCenterRegistrarFactory;
import kafka.controlcenter.KafkaDashboardView;
import kafka.controlcenter.MetricsCollector;
import kafka.metrics.GlobalMetrics;
import kafka.metrics.GlobalMetricsFactory;

import java.io.File;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.admin.AdminClient;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import standin.BrokerServices;
import standin.ExtensionMain;

/**
 * The start class of the extension: reads and validates conf/config.xml, starts the mappings and
 * transformers it names and the Control Center dashboard, and applies later changes of the file.
 */
public class KafkaExtensionMain implements ExtensionMain {

    private static final @NotNull Logger LOG = LoggerFactory.getLogger(KafkaExtensionMain.class);

    /**
     * Gets the previous and the new model on each apply; the first call gets null as the previous
     * one.
     */
    private final @NotNull ConfigMigrator migrator = new ConfigMigrator();
    /**
     * Keyed by cluster id and refilled by each apply; the brokers gauge is given this same map, so
     * the gauge always sees the current clients.
     */
    private final @NotNull Map<String, AdminClient> adminClients = new ConcurrentHashMap<>();
    private final @NotNull ExecutorService consumerExecutor = Executors.newCachedThreadPool();
    private final @NotNull ExecutorService processorExecutor =
            Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
    private final @NotNull ScheduledExecutorService watcher = Executors.newSingleThreadScheduledExecutor();
    /**
     * Set once in start; apply relies on it being set before the first call.
     */
    private @Nullable ExtensionContext context;
    private @Nullable PipelineManager pipeline;
    private @Nullable MqttToKafkaHandler handler;
    private @Nullable ControlCenterRegistrar registrar;
    private @Nullable GlobalMetrics globalMetrics;
    private @Nullable MetricRegistry registry;
    /**
     * Volatile because the clusters gauge reads it from metric-reporting threads while apply
     * writes it under the lock.
     */
    private volatile @Nullable ExtensionConfig current;

    @Override
    public void start(final @NotNull BrokerServices services) {
        final File home = services.extensionHome();
        final KafkaExtensionEntity entity = ConfigurationReader.read(home);
        if (entity == null) {
            // Throwing ends start before any listener, pipeline or watcher exists, so an invalid
            // file at startup leaves nothing running.
            throw new IllegalStateException("The configuration of the Kafka extension is invalid; the extension is not started.");
        }
        final InternalOptions options = new InternalOptions(entity.getInternalOptions());
        final ConsumerConfig consumerConfig = new ConsumerConfig(options, 1000);
        // Goes through the protected createContext hook, so a subclass can supply its own client
        // factory.
        context = createContext(new hka.config.ExtensionConfig(options));
        registry = services.metricRegistry();
        globalMetrics = GlobalMetricsFactory.newInstance(registry);
        // One limiter with a one-minute window, shared by the mapping and transformer task
        // factories.
        final RateLimiter rateLimiter = new RateLimiter(Duration.ofMinutes(1));
        final KafkaConfig customizations = new KafkaConfig(home);
        final MapperConfig mapperConfig = new MapperConfig();
        final WriteRegistry writeRegistry = new WriteRegistry();
        final ConsumerRecordProcessor processor = new ConsumerRecordProcessor(
                AvroPublishMapperFactory.newInstance(AvroDeserializerFactory.newInstance(), mapperConfig,
                        new AvroPathEvaluator(consumerConfig), writeRegistry),
                JsonPublishMapperFactory.newInstance(mapperConfig, JsonPathEvaluatorFactory.newInstance(consumerConfig),
                        JsonDeserializerFactory.newInstance(), writeRegistry),
                services.publishService());
        // The same cache goes to the mapping tasks and to the pipeline manager.
        final MappingCache cache = new MappingCache(home, AvroSchemaLoaderFactory.newInstance(),
                JsonSchemaLoaderFactory.newInstance(), globalMetrics);
        pipeline = new PipelineManager(
                MappingTaskFactoryFactory.newInstance(consumerExecutor, services.tracingService(), context,
                        consumerConfig, processor, cache, rateLimiter),
                TransformerTaskFactoryFactory.newInstance(consumerExecutor, processorExecutor, services.publishService(),
                        services.tracingService(), consumerConfig, context, globalMetrics, null, rateLimiter, registry),
                customizations, cache, globalMetrics, registry);
        handler = new MqttToKafkaHandler(context, customizations, services.tracingService(), registry);
        services.addInboundPublishListener(handler);
        // Must run before the first apply, so the migrator has its targets when migrate is first
        // called.
        migrator.setTargets(handler, pipeline, customizations);

        // Reports 0 until the first apply sets the current model, then the number of clusters in
        // it.
        registry.register(MetricsCollector.CLUSTERS, (Gauge<Integer>) () -> current == null ? 0 : current.getKafkaClusters().size());
        globalMetrics.registerBrokersGauge(adminClients);
        // Applies the start configuration with a null previous model, so the migrator treats
        // everything in it as new.
        apply(ConfigurationReader.toModel(entity, home));

        final MetricsCollector collector = new MetricsCollector(registry);
        registrar = ControlCenterRegistrarFactory.newInstance(new KafkaDashboardView(collector), services.controlCenterService(), collector);
        registrar.start();

        final File file = ConfigurationReader.configFile(home);
        // A one-element array, because the lambda cannot assign a captured local; only the watcher
        // thread reads or writes it.
        final long[] lastModified = {file.lastModified()};
        // Reacts to any change in the modification time, not only to a later one. A deleted file
        // reports 0, which also differs from the stored time, so reload runs and read logs that
        // the file is missing.
        watcher.scheduleWithFixedDelay(() -> {
            if (file.lastModified() != lastModified[0]) {
                // Updated before reload, so a file that fails to apply is not read again every
                // second; it is read again only after its next change.
                lastModified[0] = file.lastModified();
                reload(home);
            }
        }, 1, 1, TimeUnit.SECONDS);
        LOG.info("Kafka extension started.");
    }

    /**
     * @return the maker of the extension's Kafka clients
     */
    protected @NotNull ExtensionContext createContext(final @NotNull hka.config.ExtensionConfig clientOptions) {
        return new ExtensionContext(clientOptions);
    }

    /**
     * Applies a changed configuration file; an invalid one leaves the running configuration as it is.
     */
    private void reload(final @NotNull File home) {
        // The catch matters because a scheduled task that throws is not run again, which would
        // stop all later reloads.
        try {
            LOG.info("The configuration file changed; reading it again.");
            final KafkaExtensionEntity entity = ConfigurationReader.read(home);
            if (entity == null) {
                LOG.error("The changed configuration is invalid; the running configuration stays.");
                return;
            }
            apply(ConfigurationReader.toModel(entity, home));
        } catch (final RuntimeException e) {
            LOG.error("Applying the changed configuration failed.", e);
        }
    }

    private synchronized void apply(final @NotNull ExtensionConfig config) {
        migrator.migrate(current, config);
        // Assigned only after migrate returns, so a migrate that throws leaves the previous model
        // as current.
        current = config;
        // Every apply closes all admin clients and creates new ones, even for clusters that did
        // not change. Each close waits at most one second.
        adminClients.values().forEach(admin -> admin.close(Duration.ofSeconds(1)));
        adminClients.clear();
        for (final KafkaClusterConfig cluster : config.getKafkaClusters()) {
            adminClients.put(cluster.getId(), context.createAdminClient(cluster));
        }
    }

    @Override
    public void stop() {
        // Stopped first, so no reload can apply a configuration while the other parts are shut
        // down.
        watcher.shutdownNow();
        if (registrar != null) {
            registrar.stop();
        }
        if (handler != null) {
            handler.stopAll();
        }
        if (pipeline != null) {
            pipeline.stopAll();
        }
        // shutdown lets running tasks finish and does not wait for them.
        consumerExecutor.shutdown();
        processorExecutor.shutdown();
        adminClients.values().forEach(admin -> admin.close(Duration.ofSeconds(1)));
        // globalMetrics and registry are set together in start, so this guard also covers the
        // registry.
        if (globalMetrics != null) {
            globalMetrics.unregisterBrokersGauge();
            registry.remove(MetricsCollector.CLUSTERS);
        }
        LOG.info("Kafka extension stopped.");
    }
}
