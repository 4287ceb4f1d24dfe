package config.model;

import config.mapping.OutboundEntry;
import config.mapping.TopicSpec;
import config.options.ConsumerConfig;
import config.options.RestartPolicy;
import config.settings.Settings;
import hka.mapping.MappingConfig;
import hka.inbound.TransformerInfo;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.javers.core.metamodel.annotation.DiffIgnore;
import org.javers.core.metamodel.annotation.TypeName;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@TypeName("ExtensionConfiguration")
public class ExtensionConfig {

    /**
     * All Kafka clusters.
     */
    @NotNull
    private final List<KafkaClusterConfig> kafkaClusters;

    /**
     * All mappings.
     */
    @NotNull
    private final List<TopicSpec> mqttMappings;
    
    /**
     * The transformers.
     */
    @NotNull
    private final List<MappingConfig> transformers;
    
    /**
     * The outbound entries.
     */
    @NotNull
    private final List<OutboundEntry> outboundEntries;

    /**
     * The entries.
     */
    @NotNull
    private final List<TransformerInfo> entries;

    /**
     * The settings.
     */
    @Nullable
    private final Settings settings;

    /**
     * The context propagation settings.
     */
    @NotNull
    private final ConsumerConfig contextPropagation;

    /**
     * The restart policy.
     */
    @NotNull
    private final RestartPolicy restartPolicy;

    /**
     * Map of all mappings by their id.
     */
    @DiffIgnore
    @NotNull
    private final Map<String, TopicSpec> mappingIndex;
    
    /**
     * Map of all transformers by their id.
     */
    @DiffIgnore
    @NotNull
    private final Map<String, MappingConfig> transformerIndex;
    
    /**
     * Map of all outbound entries by their id.
     */
    @DiffIgnore
    @NotNull
    private final Map<String, OutboundEntry> outboundIndex;

    /**
     * Map of all entries by their id.
     */
    @DiffIgnore
    @NotNull
    private final Map<String, TransformerInfo> entryIndex;

    /**
     * The required properties.
     * @param kafkaClusters
     *            The clusters.
     * @param mqttMappings
     *            The mappings.
     * @param transformers
     *            The transformers.
     * @param outboundEntries
     *            The outbound entries.
     * @param entries
     *            The entries.
     * @param settings
     *            The settings, may be null
     * @param contextPropagation
     *            the settings for the context propagation
     * @param restartPolicy
     *            the restart policy
     */
    public ExtensionConfig(@NotNull final List<KafkaClusterConfig> kafkaClusters, @NotNull final List<TopicSpec> mqttMappings,
                           @NotNull final List<MappingConfig> transformers, @NotNull final List<OutboundEntry> outboundEntries,
                           @NotNull final List<TransformerInfo> entries, @Nullable final Settings settings,
                           @NotNull final ConsumerConfig contextPropagation, @NotNull final RestartPolicy restartPolicy) {
        
        this.kafkaClusters = kafkaClusters;
        this.mqttMappings = mqttMappings;
        this.transformers = transformers;
        this.outboundEntries = outboundEntries;
        this.entries = entries;
        // Settings is the only optional part and may be null.
        this.settings = settings;
        this.contextPropagation = contextPropagation;
        this.restartPolicy = restartPolicy;

        
        // Collectors.toMap throws IllegalStateException on duplicate ids, so two entries sharing
        // an id fail construction. The indexes are built once; later changes to the passed lists
        // are not reflected in them.
        this.mappingIndex = mqttMappings.stream().collect(Collectors.toMap(TopicSpec::getId, Function.identity()));
        this.transformerIndex = transformers.stream().collect(Collectors.toMap(MappingConfig::getId, Function.identity()));
        this.outboundIndex = outboundEntries.stream().collect(Collectors.toMap(OutboundEntry::getId, Function.identity()));
        this.entryIndex = entries.stream().collect(Collectors.toMap(TransformerInfo::getId, Function.identity()));
    }

    @NotNull
    public List<KafkaClusterConfig> getKafkaClusters() {
        return kafkaClusters;
    }

    @NotNull
    public List<TopicSpec> getMqttMappings() {
        return mqttMappings;
    }

    /**
     * Finds an mapping by its id.
     *
     * @param id The id.
     * @return The mapping or <code>null</code>.
     */
    @Nullable
    public TopicSpec findMqttMapping(@NotNull final String id) {
        
        // Returns null for an unknown id.
        return this.mappingIndex.get(id);
    }

    /**
     * @return The list of transformers.
     */
    @NotNull
    public List<MappingConfig> getTransformers() {
        return this.transformers;
    }

    /**
     * Finds a transformer by its id.
     * @param id The id.
     * @return The transformer or <code>null</code>.
     */
    @Nullable
    public MappingConfig findTransformer(@NotNull final String id) {
        
        return this.transformerIndex.get(id);
    }

    /**
     * @return The list of outbound entries.
     */
    @NotNull
    public List<OutboundEntry> getOutboundEntries() {
        return this.outboundEntries;
    }

    /**
     * Finds an outbound entry by its id.
     * @param id The id.
     * @return The entry or <code>null</code>.
     */
    @Nullable
    public OutboundEntry findOutboundEntry(@NotNull final String id) {
        
        return this.outboundIndex.get(id);
    }

    /**
     * @return The list of entries.
     */
    @NotNull
    public List<TransformerInfo> getEntries() {
        
        return this.entries;
    }

    /**
     * Finds an entry by its id.
     * @param id The id.
     * @return The entry or <code>null</code>.
     */
    @Nullable
    public TransformerInfo findEntry(@NotNull final String id) {
        
        return this.entryIndex.get(id);
    }

    /**
     * @return The settings.
     */
    @Nullable
    public Settings getSettings() {
        
        return this.settings;
    }

    /**
     * @return The settings for the context propagation.
     */
    @NotNull
    public ConsumerConfig getContextPropagation() {
        return contextPropagation;
    }

    /**
     * @return The restart policy.
     */
    @NotNull
    public RestartPolicy getRestartPolicy() {
        return restartPolicy;
    }
}
