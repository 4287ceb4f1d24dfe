/*
 * Turns the difference between two extension configurations into sets of migration actions for
 * each mqtt-to-kafka mapping and transformer id. computeActions runs a Javers comparison and picks
 * a path. A first configuration yields START for each new mapping or transformer. A change between
 * two configurations is classified change by change, and Kafka cluster changes are gathered in a
 * movements map. That map is then applied to every mapping and transformer of the new
 * configuration that names the cluster. All results go into one MigrateActions, whose sets are
 * created on demand and merge equal actions.
 */
package config.diff;

import static config.diff.MqttMigrateAction.CHANGE_OUTBOUND_CONTEXT;
import static config.diff.MqttMigrateAction.RESTART;
import static config.diff.MqttMigrateAction.START;
import static config.diff.MqttMigrateAction.STOP;
import static config.diff.MqttMigrateAction.ActionType.ADD_MQTT_TOPIC;
import static config.diff.MqttMigrateAction.ActionType.REMOVE_MQTT_TOPIC;

import config.diff.MqttMigrateAction.MqttTopicMigrateAction;
import config.mapping.OutboundEntry;
import config.mapping.TopicSpec;
import config.model.ExtensionConfig;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.javers.core.Javers;
import org.javers.core.diff.Change;
import org.javers.core.diff.Diff;
import org.javers.core.diff.changetype.InitialValueChange;
import org.javers.core.diff.changetype.NewObject;
import org.javers.core.diff.changetype.ObjectRemoved;
import org.javers.core.diff.changetype.TerminalValueChange;
import org.javers.core.diff.changetype.ValueChange;
import org.javers.core.diff.changetype.container.ListChange;
import org.javers.core.diff.changetype.container.SetChange;
import org.javers.core.metamodel.object.GlobalId;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ConfigDiffer {

    @NotNull
    private static final Logger LOG = LoggerFactory.getLogger(ConfigDiffer.class);

    @NotNull
    private final Javers javers;

    ConfigDiffer(@NotNull final Javers javers) {
        this.javers = javers;
    }

    /**
     * Compares the old and the new configuration and collects the actions needed to move from one to the other.
     *
     * @param oldConfig the previous configuration, may be null
     * @param newConfig the new configuration
     * @return the collected actions
     */
    @NotNull
    MigrateActions computeActions(@Nullable final ExtensionConfig oldConfig, @NotNull final ExtensionConfig newConfig) {

        MigrateActions actions = new MigrateActions();

        Diff diff = this.javers.compare(oldConfig, newConfig);

        // With no changes the result holds two empty maps, never null, so callers find no action
        // for any id.
        if (!diff.hasChanges()) {
            return actions;
        }

        if (oldConfig == null) {
            LOG.trace("mqtt-to-kafka configuration changes detected: Changing from null to new config.");

            this.collectNewObjectActions(diff, actions);
        } else {
            LOG.trace("mqtt-to-kafka configuration changes detected:\n{}", diff);

            // Kafka cluster id -> action for the mappings and transformers using that cluster
            Map<String, MqttMigrateAction> movements = new HashMap<>();

            // A null value in movements means the cluster changed or was added but not removed,
            // and applyEntry turns it into RESTART. STOP is written with put and the other case
            // with putIfAbsent, so a removal wins whichever order the changes arrive in.
            this.collectChangeActions(diff, movements, actions);

            // This runs only after the full scan, so each cluster is applied once with its final
            // action. Only mappings and transformers still present in newConfig are matched by
            // cluster id.
            this.applyConfigActions(newConfig, movements, actions);
        }
        return actions;
    }

    /**
     * If setup from null to config, then only look for NewObject
     * changes and generate the corresponding actions.
     *
     * @param diff
     * @param actions
     */
    private void collectNewObjectActions(@NotNull final Diff diff, @NotNull final MigrateActions actions) {
        for (Change change : diff.getChanges()) {

            // masterObjectId maps a change inside a nested value object to the entity that owns
            // it, so the change is attributed to its mapping or transformer.
            GlobalId id = change.getAffectedGlobalId().masterObjectId();

            if (id.getTypeName().equals("MqttToKafkaMapping")) {

                // Other change kinds in this first diff are ignored, because a new mapping only
                // needs START.
                if (change instanceof NewObject) {

                    this.getOrCreateActionSet(actions.getMappingActions(), this.stripTypePrefix(id))
                            .add(START);
                }
            } else if (id.getTypeName().equals("MqttToKafkaTransformer")) {

                if (change instanceof NewObject) {

                    this.getOrCreateActionSet(actions.getTransformerActions(), this.stripTypePrefix(id))
                            .add(START);
                }
            }
        }
    }

    /**
     * @param diff
     * @param movements
     * @param actions
     */
    @SuppressWarnings("PatternVariableCanBeUsed")
    private void collectChangeActions(@NotNull final Diff diff, @NotNull final Map<String, MqttMigrateAction> movements, @NotNull final MigrateActions actions) {
        for (Change change : diff.getChanges()) {

            // Initial and terminal values accompany objects that are being created or removed,
            // which the NewObject and ObjectRemoved changes already cover. A set going from or to
            // empty is also passed over: topicFilters growing from {} to {a} yields no
            // ADD_MQTT_TOPIC and no RESTART.
            if (change instanceof InitialValueChange || change instanceof TerminalValueChange) {
                // initial and terminal values are skipped
            } else if (change instanceof SetChange && (((Set<?>) ((SetChange) change).getLeft()).isEmpty() || ((Set<?>) ((SetChange) change).getRight()).isEmpty())) {
                // set changes from or to an empty set are skipped
            } else {

                GlobalId id = change.getAffectedGlobalId().masterObjectId();

                String classType = id.getTypeName();

                if (change instanceof ListChange && classType.equals("ExtensionConfiguration")) {

                    continue;
                }

                // Changes whose master type matches no case, including the root configuration,
                // pass through the switch without effect.
                switch (classType) {
                    case "KafkaCluster" -> {

                        String clusterId = this.stripTypePrefix(id);

                        if (change instanceof ObjectRemoved) {

                            movements.put(clusterId, STOP);
                        } else {

                            movements.putIfAbsent(clusterId, null);
                        }
                    }
                    case "MqttToKafkaMapping" -> {

                        String mappingId = this.stripTypePrefix(id);

                        Map<String, Set<MqttMigrateAction>> actionMap = actions.getMappingActions();

                        // Order matters here. Topic set changes and new or removed objects are
                        // tried first, then outbound-context value changes. Anything left over,
                        // such as a changed scalar property, means RESTART.
                        if (this.handleSimpleChange(change, mappingId, actionMap) ||
                                this.handleOutboundChange(change, mappingId, actionMap)) {

                            continue;
                        }

                        this.getOrCreateActionSet(actionMap, mappingId).add(RESTART);
                    }
                    case "MqttToKafkaTransformer" -> {

                        String transformerId = this.stripTypePrefix(id);

                        Map<String, Set<MqttMigrateAction>> actionMap = actions.getTransformerActions();

                        if (this.handleSimpleChange(change, transformerId, actionMap) ||
                                this.handleOutboundChange(change, transformerId, actionMap)) {

                            continue;
                        }

                        this.getOrCreateActionSet(actionMap, transformerId).add(RESTART);
                    }
                }
            }
        }
    }

    // Handles topic filter changes as well as added and removed objects.
    private boolean handleSimpleChange(@NotNull final Change change, @NotNull final String id, @NotNull final Map<String, Set<MqttMigrateAction>> actionMap) {

        if (change instanceof SetChange) {

            // A SetChange on any other property returns false here, goes on to the outbound check,
            // and then ends in RESTART.
            if (((SetChange) change).getPropertyName().equals("topicFilters")) {

                this.addTopicChanges(actionMap, (SetChange) change);
                return true;
            }
        } else if (change instanceof NewObject) {

            this.getOrCreateActionSet(actionMap, id).add(START);
            return true;
        } else if (change instanceof ObjectRemoved) {

            this.getOrCreateActionSet(actionMap, id).add(STOP);
            return true;
        }
        return false;
    }

    private void addTopicChanges(@NotNull final Map<String, Set<MqttMigrateAction>> actionMap, @NotNull final SetChange change) {

        // The key is the string of the change's affected local id, not the stripped master id
        // handed to handleSimpleChange. Each element is cast to String. For example, filters {a,b}
        // becoming {b,c} adds ADD_MQTT_TOPIC c and REMOVE_MQTT_TOPIC a.
        Set<MqttMigrateAction> actions = this.getOrCreateActionSet(actionMap, change.getAffectedLocalId().toString());

        for (Object addedTopic : change.getAddedValues()) {

            actions.add(new MqttTopicMigrateAction(ADD_MQTT_TOPIC, (String) addedTopic));
        }

        for (Object removedTopic : change.getRemovedValues()) {

            actions.add(new MqttTopicMigrateAction(REMOVE_MQTT_TOPIC, (String) removedTopic));
        }
    }

    // Value changes of the outbound context propagation only matter for its enabled flag.
    private boolean handleOutboundChange(@NotNull final Change change, @NotNull final String id, @NotNull final Map<String, Set<MqttMigrateAction>> actionMap) {

        // This uses the type of the directly affected object rather than the master's, so only
        // changes made on the propagation object itself match.
        String classType = change.getAffectedGlobalId().getTypeName();

        if (change instanceof ValueChange && classType.equals("OutboundContextPropagationEntity")) {

            if (((ValueChange) change).getPropertyName().equals("enabled")) {

                this.getOrCreateActionSet(actionMap, id).add(CHANGE_OUTBOUND_CONTEXT);
            }
            // Returning true for any other property of that object consumes the change with no
            // action, so it never turns into RESTART.
            return true;
        }
        return false;
    }

    /**
     * Applies the collected Kafka cluster movements to all mappings and transformers using these clusters.
     *
     * @param newConfig
     * @param movements
     * @param actions
     */
    private void applyConfigActions(@NotNull final ExtensionConfig newConfig, @NotNull final Map<String, MqttMigrateAction> movements, @NotNull final MigrateActions actions) {

        // The work is the number of movements times the mappings plus transformers. Example:
        // movements c1 → null and c2 → STOP, with mapping m1 on c1 and transformer t1 on c2, give
        // m1 RESTART and t1 STOP.
        for (Map.Entry<String, MqttMigrateAction> entry : movements.entrySet()) {

            if (!newConfig.getMqttToKafkaMappings().isEmpty()) {

                Map<String, Set<MqttMigrateAction>> actionMap = actions.getMappingActions();
                for (TopicSpec topicMapping : newConfig.getMqttToKafkaMappings()) {

                    this.applyEntry(entry, actionMap, topicMapping.getKafkaClusterId(), topicMapping.getId());
                }
            }

            if (!newConfig.getMqttToKafkaTransformers().isEmpty()) {

                Map<String, Set<MqttMigrateAction>> actionMap = actions.getTransformerActions();
                for (OutboundEntry outboundMapping : newConfig.getMqttToKafkaTransformers()) {

                    this.applyEntry(entry, actionMap, outboundMapping.getKafkaClusterId(), outboundMapping.getId());
                }
            }
        }
    }

    private void applyEntry(@NotNull final Map.Entry<String, MqttMigrateAction> entry, @NotNull final Map<String, Set<MqttMigrateAction>> actionMap, @NotNull final String entryClusterId, @NotNull final String entryId) {

        if (entryClusterId.equals(entry.getKey())) {

            if (entry.getValue() != null) {

                this.getOrCreateActionSet(actionMap, entryId).add(entry.getValue());
            } else {

                this.getOrCreateActionSet(actionMap, entryId).add(RESTART);
            }
        }
    }

    @NotNull
    private Set<MqttMigrateAction> getOrCreateActionSet(@NotNull final Map<String, Set<MqttMigrateAction>> map, @NotNull final String mappingId) {
        // Sets are created on first use and hold each equal action once. RESTART added twice stays
        // a single entry, while topic actions differ by their topic.
        return map.computeIfAbsent(mappingId, k -> Collections.synchronizedSet(new HashSet<>()));
    }

    /**
     * Removes everything up to and including the first slash of the id value.
     *
     * @param id
     * @return
     */
    @NotNull
    private String stripTypePrefix(final GlobalId id) {

        // Javers instance ids read as type name, slash, local id, so "MqttToKafkaMapping/m1"
        // becomes "m1". Only the first slash is cut, so "A/b/c" gives "b/c". A value with no slash
        // is returned unchanged.
        String value = id.value();

        int slash = value.indexOf('/');

        return slash == -1 ? value : value.substring(slash + 1);
    }

}
