package config.diff;

import config.model.ExtensionConfig;
import hka.customization.KafkaConfig;
import hka.mapping.MappingConfig;
import hka.inbound.TransformerInfo;
import config.mapping.OutboundEntry;
import config.mapping.TopicSpec;
import hka.pipeline.PipelineControl;
import app.kafka.producer.KafkaConsumerHandler;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.javers.core.Javers;
import org.javers.core.JaversBuilder;
import org.javers.core.diff.ListCompareAlgorithm;
import org.javers.repository.inmemory.InMemoryRepository;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class encapsulates the migration logic for changing configuration terms. The API consists of a configuration
 * step (call once after creating the object) and a migration step which is public API to be called when a
 * diff-able configuration change was detected.
 * <p>
 * The core of the migration logic consists of {@link ConfigDiffer} for the mqtt-to-kafka side and
 * {@link MigrationPlanner} for the kafka-to-mqtt side. They create so-called action plans. The plans are sets of
 * actions for either affected mappings or transformers. An action defines how the configuration change has to be
 * propagated onto the entity. The options for the kafka-to-mqtt side are listed in {@link MigrateAction.ActionType}
 * <ul>
 *     <li>{@link MigrateAction.ActionType#RESTART} stops and starts a mapping with the new config terms.</li>
 *     <li>A {@link MigrateAction.ActionType#STOP} action means that the mapping gets destroyed and cleaned up.</li>
 *     <li>A {@link MigrateAction.ActionType#START} action means that a new mapping is created.</li>
 *     <li>The {@link MigrateAction.ActionType#PROCESSING_INFORMATION_CHANGE_ON_MAPPING} action only triggers a refresh of volatile data that is
 *     used to process records, but the mappings do not have to be restarted.</li>
 *     <li>The same applies to {@link MigrateAction.ActionType#PROCESSING_INFORMATION_CHANGE_ALL_MAPPINGS}, whereby all mappings have to
 *     be refreshed. A common example is a change on a schema registry config.</li>
 *     <li>An update of a transformer's topics or pattern translates to an action of type
 *     {@link MigrateAction.ActionType#CHANGED_KAFKA_TOPICS}.</li>
 *     <li>Changes on the sampling of the tracing configuration map to an action
 *     {@link MigrateAction.ActionType#CHANGED_TRACING}.</li>
 * </ul>
 * Once the planning is ready, the actions are applied to the entities.
 *
 * @see MigrateAction
 * @see MigrationPlanner
 */
public class ConfigMigrator {

    private static final @NotNull Logger LOG = LoggerFactory.getLogger(ConfigMigrator.class);

    /**
     * One Javers instance is shared by the differ and the planner, so both sides compare
     * configurations with the same settings.
     */
    private final @NotNull Javers javers;
    private final @NotNull ConfigDiffer differ;
    private final @NotNull MigrationPlanner planner;
    private final @NotNull AtomicReference<KafkaConsumerHandler> mqttControl;
    private final @NotNull AtomicReference<PipelineControl> kafkaControl;
    private final @NotNull AtomicReference<KafkaConfig> reloader;

    public ConfigMigrator() {
        // Levenshtein list comparison reports an inserted or removed element as a single edit,
        // instead of a value change at every later index.
        javers = JaversBuilder.javers()
                .registerJaversRepository(new InMemoryRepository())
                .withListCompareAlgorithm(ListCompareAlgorithm.LEVENSHTEIN_DISTANCE)
                .build();
        differ = new ConfigDiffer(javers);
        planner = new MigrationPlanner(javers);
        // These stay empty until setTargets runs. Atomic references let a migrate call on another
        // thread see targets that were set elsewhere.
        mqttControl = new AtomicReference<>();
        kafkaControl = new AtomicReference<>();
        reloader = new AtomicReference<>();
    }

    /**
     * Must be called once to initialize the migration targets.
     *
     * @param mqttTarget mqtt subsystem
     * @param kafkaTarget kafka subsystem
     * @param kafkaConfig access to extension customization framework
     */
    public void setTargets(@NotNull KafkaConsumerHandler mqttTarget, @NotNull PipelineControl kafkaTarget, @NotNull KafkaConfig kafkaConfig) {
        mqttControl.set(mqttTarget);
        kafkaControl.set(kafkaTarget);
        reloader.set(kafkaConfig);
    }

    /**
     * Creates and resolves the action plans for a configuration change.
     * @param olds a potentially null instance of the old configuration
     * @param news the new configuration
     */
    public void migrate(@Nullable ExtensionConfig olds, @NotNull ExtensionConfig news) {
        // Each target is read once, so one run uses the same instances even if setTargets is
        // called again while it works.
        KafkaConsumerHandler mqttTarget = mqttControl.get();
        PipelineControl kafkaTarget = kafkaControl.get();
        KafkaConfig kafkaConfig = reloader.get();
        // A change that arrives before setTargets is dropped, not queued. No plan is computed and
        // nothing is applied.
        if (mqttTarget == null || kafkaTarget == null || kafkaConfig == null) {
            return;
        }

        // The work runs in a fixed order: mqtt-to-kafka mappings, then transformers, then the
        // kafka-to-mqtt plan. Within the planner's hash maps and sets, the order of entities and
        // of actions per entity is not fixed.
        MigrateActions mqttActions = differ.computeActions(olds, news);
        for (Map.Entry<String, Set<MqttMigrateAction>> entry : mqttActions.getMappingActions().entrySet()) {
            final String mid = entry.getKey();
            for (MqttMigrateAction action : entry.getValue()) {
                LOG.debug("Migrate action {} for mqtt-to-kafka-mapping '{}'.", action.getType(), mid);
                // STOP is handled before the lookup because a stopped mapping may be absent from
                // the new configuration.
                if (action.getType() == MqttMigrateAction.ActionType.STOP) {
                    mqttTarget.stopMapping(mid);
                    continue;
                }

                // This can be null. Actions that need the new definition are then skipped without
                // notice. Topic actions do not use it.
                TopicSpec dto = news.findMqttToKafkaMapping(mid);
                switch (action.getType()) {
                    // Topic actions must be MqttTopicMigrateAction instances, or this cast throws
                    // ClassCastException.
                    case ADD_MQTT_TOPIC -> mqttTarget.addMqttTopic(mid, ((MqttMigrateAction.MqttTopicMigrateAction) action).getTopic());
                    case REMOVE_MQTT_TOPIC -> mqttTarget.removeMqttTopic(mid, ((MqttMigrateAction.MqttTopicMigrateAction) action).getTopic());
                    case CHANGE_OUTBOUND_CONTEXT_PROPAGATION -> {
                        if (dto != null) {
                            mqttTarget.changeMappingContextPropagation(mid, dto.getTracing().getOutboundContextPropagation().isEnabled());
                        }
                    }
                    case RESTART -> {
                        if (dto != null) {
                            mqttTarget.restartMapping(dto);
                        }
                    }
                    case START -> {
                        if (dto != null) {
                            mqttTarget.startMapping(dto);
                        }
                    }
                }
            }
        }

        final Map<String, Set<MqttMigrateAction>> allTransformerActions = mqttActions.getTransformerActions();
        // The reload runs once and before any transformer action. Transformer starts and restarts
        // below therefore run after it.
        if (!allTransformerActions.isEmpty()) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Reload of the Kafka extension customization system triggered by changed mqtt-to-kafka transformer configuration.");
            }
            kafkaConfig.reload();
        }
        for (Map.Entry<String, Set<MqttMigrateAction>> entry : allTransformerActions.entrySet()) {
            final String tid = entry.getKey();
            for (MqttMigrateAction action : entry.getValue()) {
                LOG.debug("Migrate action {} for mqtt-to-kafka-transformer '{}'", action.getType(), tid);
                if (action.getType() == MqttMigrateAction.ActionType.STOP) {
                    mqttTarget.stopTransformer(tid);
                    continue;
                }

                OutboundEntry dto = news.findMqttToKafkaTransformer(tid);
                switch (action.getType()) {
                    case ADD_MQTT_TOPIC -> mqttTarget.addMqttTopic(tid, ((MqttMigrateAction.MqttTopicMigrateAction) action).getTopic());
                    case REMOVE_MQTT_TOPIC -> mqttTarget.removeMqttTopic(tid, ((MqttMigrateAction.MqttTopicMigrateAction) action).getTopic());
                    case CHANGE_OUTBOUND_CONTEXT_PROPAGATION -> {
                        if (dto != null) {
                            mqttTarget.changeTransformerContextPropagation(tid, dto.getTracing().getOutboundContextPropagation().isEnabled());
                        }
                    }
                    case RESTART -> {
                        if (dto != null) {
                            mqttTarget.restartTransformer(dto);
                        }
                    }
                    case START -> {
                        if (dto != null) {
                            mqttTarget.startTransformer(dto);
                        }
                    }
                }
            }
        }

        // The kafka-to-mqtt plan is applied only after all mqtt-to-kafka work is done.
        MigrationPlan plan = planner.plan(olds, news);
        for (Map.Entry<String, Set<MigrateAction>> entry : plan.getMappingActions().entrySet()) {
            final String mid = entry.getKey();
            for (MigrateAction action : entry.getValue()) {
                LOG.debug("Migrate action {} for kafka-to-mqtt-mapping '{}'", action.getType(), mid);
                if (action.getType() == MigrateAction.ActionType.STOP) {
                    kafkaTarget.stopMapping(mid);
                    continue;
                }

                // The definition is used only for tracing. Restart and start receive the whole new
                // configuration instead.
                MappingConfig dto = news.findKafkaToMqttMapping(mid);
                switch (action.getType()) {
                    case PROCESSING_INFORMATION_CHANGE_ON_MAPPING -> kafkaTarget.refreshMapping(mid, news);
                    // The planner puts this action under the entry "", so mid is only logged here.
                    case PROCESSING_INFORMATION_CHANGE_ALL_MAPPINGS -> kafkaTarget.refreshAllMappings(news);
                    case CHANGED_TRACING -> {
                        if (dto != null) {
                            kafkaTarget.changeMappingTracing(mid, dto.getTracing().getSampling().isEnabled());
                        }
                    }
                    case RESTART -> kafkaTarget.restartMapping(mid, news);
                    case START -> kafkaTarget.startMapping(mid, news);
                }
            }
        }
        for (Map.Entry<String, Set<MigrateAction>> entry : plan.getTransformerActions().entrySet()) {
            final String tid = entry.getKey();
            for (MigrateAction action : entry.getValue()) {
                LOG.debug("Migrate action {} for kafka-to-mqtt-transformer '{}'.", action.getType(), tid);
                if (action.getType() == MigrateAction.ActionType.STOP) {
                    kafkaTarget.stopTransformer(tid);
                    continue;
                }

                // Only tracing and topic changes need the definition. A missing one skips them
                // silently.
                TransformerInfo dto = news.findKafkaToMqttTransformer(tid);
                switch (action.getType()) {
                    case CHANGED_TRACING -> {
                        if (dto != null) {
                            kafkaTarget.changeTransformerTracing(tid, dto.getTracing().getSampling().isEnabled());
                        }
                    }
                    case RESTART -> kafkaTarget.restartTransformer(tid, news);
                    case START -> kafkaTarget.startTransformer(entry.getKey(), news);
                    case CHANGED_KAFKA_TOPICS -> {
                        if (dto != null) {
                            kafkaTarget.changeTransformerTopics(tid, dto);
                        }
                    }
                }
            }
        }
    }
}
