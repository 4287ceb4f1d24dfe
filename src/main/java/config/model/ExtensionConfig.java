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
     * All mqtt-to-kafka mappings.
     */
    @NotNull
    private final List<TopicSpec> mqttToKafkaMappings;
    
    /**
     * The kafka-to-mqtt mappings.
     */
    @NotNull
    private final List<MappingConfig> kafkaToMqttMappings;
    
    /**
     * The mqtt-to-kafka transformers.
     */
    @NotNull
    private final List<OutboundEntry> mqttToKafkaTransformers;

    /**
     * The kafka-to-mqtt transformers.
     */
    @NotNull
    private final List<TransformerInfo> kafkaToMqttTransformers;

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
     * Map of all mqtt-to-kafka mappings by their id.
     */
    @DiffIgnore
    @NotNull
    private final Map<String, TopicSpec> mqttToKafkaMappingIndex;
    
    /**
     * Map of all kafka-to-mqtt mappings by their id.
     */
    @DiffIgnore
    @NotNull
    private final Map<String, MappingConfig> kafkaToMqttMappingIndex;
    
    /**
     * Map of all mqtt-to-kafka transformers by their id.
     */
    @DiffIgnore
    @NotNull
    private final Map<String, OutboundEntry> mqttToKafkaTransformerIndex;

    /**
     * Map of all kafka-to-mqtt transformers by their id.
     */
    @DiffIgnore
    @NotNull
    private final Map<String, TransformerInfo> kafkaToMqttTransformerIndex;

    /**
     * The required properties.
     * @param kafkaClusters
     *            The clusters.
     * @param mqttToKafkaMappings
     *            The mqtt-to-kafka mappings.
     * @param kafkaToMqttMappings
     *            The kafka-to-mqtt mappings.
     * @param mqttToKafkaTransformers
     *            The mqtt-to-kafka transformers.
     * @param kafkaToMqttTransformers
     *            The kafka-to-mqtt transformers.
     * @param settings
     *            The settings, may be null
     * @param contextPropagation
     *            the settings for the context propagation
     * @param restartPolicy
     *            the restart policy
     */
    public ExtensionConfig(@NotNull final List<KafkaClusterConfig> kafkaClusters, @NotNull final List<TopicSpec> mqttToKafkaMappings,
                           @NotNull final List<MappingConfig> kafkaToMqttMappings, @NotNull final List<OutboundEntry> mqttToKafkaTransformers,
                           @NotNull final List<TransformerInfo> kafkaToMqttTransformers, @Nullable final Settings settings,
                           @NotNull final ConsumerConfig contextPropagation, @NotNull final RestartPolicy restartPolicy) {
        
        this.kafkaClusters = kafkaClusters;
        this.mqttToKafkaMappings = mqttToKafkaMappings;
        this.kafkaToMqttMappings = kafkaToMqttMappings;
        this.mqttToKafkaTransformers = mqttToKafkaTransformers;
        this.kafkaToMqttTransformers = kafkaToMqttTransformers;
        // Settings is the only optional part and may be null.
        this.settings = settings;
        this.contextPropagation = contextPropagation;
        this.restartPolicy = restartPolicy;

        
        // Collectors.toMap throws IllegalStateException on duplicate ids, so two entries sharing
        // an id fail construction. The indexes are built once; later changes to the passed lists
        // are not reflected in them.
        this.mqttToKafkaMappingIndex = mqttToKafkaMappings.stream().collect(Collectors.toMap(TopicSpec::getId, Function.identity()));
        this.kafkaToMqttMappingIndex = kafkaToMqttMappings.stream().collect(Collectors.toMap(MappingConfig::getId, Function.identity()));
        this.mqttToKafkaTransformerIndex = mqttToKafkaTransformers.stream().collect(Collectors.toMap(OutboundEntry::getId, Function.identity()));
        this.kafkaToMqttTransformerIndex = kafkaToMqttTransformers.stream().collect(Collectors.toMap(TransformerInfo::getId, Function.identity()));
    }

    @NotNull
    public List<KafkaClusterConfig> getKafkaClusters() {
        return kafkaClusters;
    }

    @NotNull
    public List<TopicSpec> getMqttToKafkaMappings() {
        return mqttToKafkaMappings;
    }

    /**
     * Finds an mqtt-to-kafka mapping by its id.
     *
     * @param id The id.
     * @return The mapping or <code>null</code>.
     */
    @Nullable
    public TopicSpec findMqttToKafkaMapping(@NotNull final String id) {
        
        // Returns null for an unknown id.
        return this.mqttToKafkaMappingIndex.get(id);
    }

    /**
     * @return The list of kafka-to-mqtt mappings.
     */
    @NotNull
    public List<MappingConfig> getKafkaToMqttMappings() {
        return this.kafkaToMqttMappings;
    }

    /**
     * Finds a kafka-to-mqtt mapping by its id.
     * @param id The id.
     * @return The mapping or <code>null</code>.
     */
    @Nullable
    public MappingConfig findKafkaToMqttMapping(@NotNull final String id) {
        
        return this.kafkaToMqttMappingIndex.get(id);
    }

    /**
     * @return The list of mqtt-to-kafka transformers.
     */
    @NotNull
    public List<OutboundEntry> getMqttToKafkaTransformers() {
        return this.mqttToKafkaTransformers;
    }

    /**
     * Finds an mqtt-to-kafka transformer by its id.
     * @param id The id.
     * @return The transformer or <code>null</code>.
     */
    @Nullable
    public OutboundEntry findMqttToKafkaTransformer(@NotNull final String id) {
        
        return this.mqttToKafkaTransformerIndex.get(id);
    }

    /**
     * @return The list of kafka-to-mqtt transformers.
     */
    @NotNull
    public List<TransformerInfo> getKafkaToMqttTransformers() {
        
        return this.kafkaToMqttTransformers;
    }

    /**
     * Finds a kafka-to-mqtt transformer by its id.
     * @param id The id.
     * @return The transformer or <code>null</code>.
     */
    @Nullable
    public TransformerInfo findKafkaToMqttTransformer(@NotNull final String id) {
        
        return this.kafkaToMqttTransformerIndex.get(id);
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
