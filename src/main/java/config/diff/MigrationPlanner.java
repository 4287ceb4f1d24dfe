/*
 * Computes the kafka-to-mqtt part of a migration by comparing the old and new ExtensionConfig with
 * Javers and turning each reported Change into actions, keyed by the local id of a mapping or
 * transformer. Without an old config, only newly created mappings and transformers get a START.
 * With an old config, schema registry changes, per-entity changes and cluster changes are planned
 * in that order, and cluster changes are expanded last onto every matching mapping and transformer
 * of the new config. The "" key of the mapping map holds the action for all mappings, and later
 * steps check it so single mappings are not refreshed again.
 */
package config.diff;

import config.model.ExtensionConfig;
import hka.mapping.MappingConfig;
import hka.inbound.TransformerInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.javers.core.Javers;
import org.javers.core.diff.Change;
import org.javers.core.diff.Diff;
import org.javers.core.diff.changetype.InitialValueChange;
import org.javers.core.diff.changetype.NewObject;
import org.javers.core.diff.changetype.ObjectRemoved;
import org.javers.core.diff.changetype.PropertyChange;
import org.javers.core.diff.changetype.TerminalValueChange;
import org.javers.core.diff.changetype.ValueChange;
import org.javers.core.diff.changetype.container.ListChange;
import org.javers.core.diff.changetype.container.SetChange;
import org.javers.core.metamodel.object.GlobalId;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The MigrationPlanner creates a plan of work steps for the kafka-to-mqtt mappings and transformers. It selects which
 * entities are affected by a configuration change and assigns actions which shall be triggered by the subsystem.
 * Typically, triggering a restart or refreshing the contained configuration without a restart.
 * <p>The migration planner works on updates of mappings or transformers, as well as on changes
 * of the global parts like the schema registry config. A schema registry change is planned as
 * <code>MigrateAction.{@link MigrateAction#ALL_MAPPINGS_CHANGE_ACTION}</code>, after which single mappings get no
 * further processing information change.</p>
 *
 * @see ConfigMigrator
 * @see MigrateAction
 */
class MigrationPlanner {

    private static final @NotNull Logger LOG = LoggerFactory.getLogger(MigrationPlanner.class);

    /**
     * ConfigMigrator builds one Javers instance with Levenshtein list comparison and hands the
     * same instance to both this planner and its ConfigDiffer.
     */
    private final @NotNull Javers javers;

    MigrationPlanner(@NotNull Javers javers) {
        this.javers = javers;
    }

    /**
     * Returns an empty plan when Javers finds no changes, so ConfigMigrator then runs no
     * kafka-to-mqtt actions.
     */
    @NotNull MigrationPlan plan(@Nullable ExtensionConfig olds, @NotNull ExtensionConfig news) {
        MigrationPlan output = new MigrationPlan();
        final Diff diffs = javers.compare(olds, news);
        if (!diffs.hasChanges()) {
            return output;
        }
        if (olds == null) {
            LOG.trace("kafka-to-mqtt configuration changes detected: Changing from null to new config.");
            // With no old config there is nothing to restart, refresh or stop, so only creations
            // of entities are planned.
            planNewObjects(diffs, output);
        } else {
            LOG.trace("kafka-to-mqtt configuration changes detected:\n{}", diffs);
            // Maps a cluster's local id to the action for every entity on that cluster; a null
            // value stands for "changed but not removed" and becomes a RESTART in applyEntry.
            final Map<String, MigrateAction> entriesPostProcessingInfo = new HashMap<>();
            // Runs before planChanges so that isUnclaimed already sees the "" entry and skips
            // per-mapping refreshes once all mappings are refreshed.
            planSchemaChanges(diffs, output);
            planChanges(diffs, entriesPostProcessingInfo, output);
            // Runs after planChanges so that a STOP caused by a removed cluster can clear any
            // actions planned earlier for the same entity.
            applyEntries(news, entriesPostProcessingInfo, output);
        }

        // Runs for both branches, so a freshly planned START also drops any topic action on the
        // same entity.
        resolveTopicConflicts(output.getMappingActions());
        resolveTopicConflicts(output.getTransformerActions());

        return output;
    }

    private void planNewObjects(@NotNull Diff javersDiffs, @NotNull MigrationPlan result) {
        for (Change change : javersDiffs.getChanges()) {
            if (isIgnoredType(change)) {
                continue;
            }
            // masterObjectId resolves a nested value object to its owning entity, so the type
            // checks below see the mapping or transformer rather than the nested object.
            final GlobalId gid = change.getAffectedGlobalId().masterObjectId();
            final String type = gid.getTypeName();
            if (type.equals("KafkaToMqttMapping")) {
                if (change instanceof NewObject) {
                    final String id = toLocalId(gid);
                    Set<MigrateAction> actions = getOrCreateActions(result.getMappingActions(), id);
                    // The set is cleared so that START is the only action for a new entity,
                    // whatever was planned for it before.
                    actions.clear();
                    actions.add(MigrateAction.START_ACTION);
                }
            } else if (type.equals("KafkaToMqttTransformer")) {
                if (change instanceof NewObject) {
                    final String id = toLocalId(gid);
                    Set<MigrateAction> actions = getOrCreateActions(result.getTransformerActions(), id);
                    actions.clear();
                    actions.add(MigrateAction.START_ACTION);
                }
            }
        }
    }

    private void planSchemaChanges(@NotNull Diff diffs, @NotNull MigrationPlan plan) {
        for (Change change : diffs.getChanges()) {
            final String baseType = change.getAffectedGlobalId().getTypeName();
            if (baseType.equals("SchemaRegistries") || baseType.equals("LocalSchemaRegistry") || baseType.equals("AvroSchemaEntry") || baseType.equals("JsonSchemaEntry") || baseType.equals("ConfluentSchemaRegistry")) {
                // The action is stored under the key "", which ConfigMigrator treats as a mapping
                // id and turns into refreshAllMappings. Because of the return, at most one such
                // action is added, however many registry objects changed.
                getOrCreateActions(plan.getMappingActions(), "").add(MigrateAction.ALL_MAPPINGS_CHANGE_ACTION);
                return;
            }
        }
    }

    private void planChanges(@NotNull Diff diffs, @NotNull Map<String, MigrateAction> perEntryPostProcessingActions, @NotNull MigrationPlan plan) {
        for (Change change : diffs.getChanges()) {
            // Creations and removals are planned from the NewObject and ObjectRemoved changes, so
            // these value changes are skipped here.
            if(change instanceof InitialValueChange || change instanceof TerminalValueChange) {
                continue;
            }
            // set changes are only handled when both sides are non-empty
            if (change instanceof SetChange setChange && (setChange.getLeft().isEmpty() || setChange.getRight().isEmpty())) {
                continue;
            }
            // New or removed tracing and sampling objects are ignored; only the value change of
            // the sampling flag below leads to an action.
            if ((change instanceof NewObject || change instanceof ObjectRemoved) && isIgnoredType(change)) {
                continue;
            }
            final GlobalId gid = change.getAffectedGlobalId().masterObjectId();
            final String type = gid.getTypeName();
            final String baseType = change.getAffectedGlobalId().getTypeName();

            if (change instanceof ListChange && type.equals("ExtensionConfiguration")) {
                // list changes on the extension configuration are not handled
                continue;
            }

            // cluster changes are applied to the mappings and transformers of that cluster afterwards
            if(type.equals("KafkaCluster")) {
                // A removed cluster always records STOP. Any other change uses putIfAbsent, so a
                // STOP already recorded for that cluster in this diff is not replaced by null.
                if (change instanceof ObjectRemoved) {
                    perEntryPostProcessingActions.put(toLocalId(gid), MigrateAction.STOP_ACTION);
                } else {
                    perEntryPostProcessingActions.putIfAbsent(toLocalId(gid), null);
                }
            } else if(change instanceof ValueChange && baseType.equals("SamplingEntity")) {
                // Only the "enabled" flag plans a tracing change; other sampling properties lead
                // to no action because of the continue below.
                if (((ValueChange) change).getPropertyName().equals("enabled")) {
                    final String id = toLocalId(gid);
                    if (type.equals("KafkaToMqttMapping")) {
                        getOrCreateActions(plan.getMappingActions(), id).add(MigrateAction.TRACING_CHANGE_ACTION);
                    } else if (type.equals("KafkaToMqttTransformer")) {
                        getOrCreateActions(plan.getTransformerActions(), id).add(MigrateAction.TRACING_CHANGE_ACTION);
                    }
                }
                continue;
            }

            // Mappings are matched on the changed object's own type and transformers on their
            // owning entity. Nested objects of a transformer therefore reach transformer planning,
            // while nested objects of a mapping are handled only in the MqttPublishFields branch.
            if (baseType.equals("KafkaToMqttMapping")) {
                planChange(plan.getMappingActions(), change);
            } else if (type.equals("KafkaToMqttTransformer")) {
                // A topic or pattern change is fully handled as CHANGED_KAFKA_TOPICS, so the
                // change skips the restart planning.
                if (planTopicChange(change, plan.getTransformerActions())) {
                    continue;
                }
                planTransformerChange(plan, change, toLocalId(gid));
            } else if (baseType.equals("MqttPublishFields")) {
                final String id = toLocalId(gid);
                // The fields belong to a mapping, so the owning mapping only gets a refresh when
                // no stronger or global action has already claimed it.
                if (isUnclaimed(plan.getMappingActions(), id)) {
                    getOrCreateActions(plan.getMappingActions(), id).add(MigrateAction.MAPPING_CHANGE_ACTION);
                }
            }
        }
    }

    /**
     * Chooses the action for one change on a mapping: a topic set change restarts, an MQTT topic
     * set change refreshes, creation and removal replace all other actions, listed processing
     * properties refresh, and any other change falls through to a restart.
     */
    private void planChange(@NotNull Map<String, Set<MigrateAction>> actions, @NotNull Change change) {
        final String id = toLocalId(change.getAffectedGlobalId().masterObjectId());
        if (change instanceof SetChange) {
            String propName = ((SetChange) change).getPropertyName();
            if (propName.equals("KafkaTopicOrPattern")) {
                getOrCreateActions(actions, id).add(MigrateAction.RESTART_ACTION);
                return;
            } else if (propName.equals("MqttTopics")) {
                if (isUnclaimed(actions, id)) {
                    getOrCreateActions(actions, id).add(MigrateAction.MAPPING_CHANGE_ACTION);
                }
                return;
            }
        } else if(change instanceof NewObject) {
            // Clearing first makes START the only action, so a refresh or restart planned from an
            // earlier change of the same diff does not run as well.
            getOrCreateActions(actions, id).clear();
            getOrCreateActions(actions, id).add(MigrateAction.START_ACTION);
            return;
        } else if(change instanceof ObjectRemoved) {
            getOrCreateActions(actions, id).clear();
            getOrCreateActions(actions, id).add(MigrateAction.STOP_ACTION);
            return;
        } else if (change instanceof PropertyChange) {
            String propChanged = ((PropertyChange) change).getPropertyName();
            // These properties only affect record processing, so a refresh suffices, unless the
            // mapping is already claimed, in which case nothing is added.
            if (propChanged.equals("SchemaRegistryEnum") || propChanged.equals("MqttPublishFields") || propChanged.equals("MqttPayload")) {
                if (isUnclaimed(actions, id)) {
                    getOrCreateActions(actions, id).add(MigrateAction.MAPPING_CHANGE_ACTION);
                }
                return;
            }
        }
        // Reached for every change not returned from above, for example a ValueChange of any other
        // mapping property or a SetChange of another property.
        getOrCreateActions(actions, id).add(MigrateAction.RESTART_ACTION);
    }

    private void planTransformerChange(@NotNull MigrationPlan actions, @NotNull Change change, @NotNull String id) {
        Map<String, Set<MigrateAction>> transformerActions = actions.getTransformerActions();
        if (planTransformerLifecycle(change, id, transformerActions)) {
            return;
        }
        getOrCreateActions(transformerActions, id).add(MigrateAction.RESTART_ACTION);
    }

    /**
     * Returns true when the change needs no restart. The transformer's own creation or removal
     * also records START or STOP.
     */
    private boolean planTransformerLifecycle(@NotNull Change change, @NotNull String id, @NotNull Map<String, Set<MigrateAction>> transformerActions) {
        String type = change.getAffectedGlobalId().getTypeName();
        // A nested object is created or removed with its transformer, or with a change of the
        // transformer's own property, so only its other changes return false and lead to a restart.
        if (!type.equals("KafkaToMqttTransformer")) {
            // A nested object that is created or removed yields true without adding an action,
            // while its other changes yield false and lead to a restart.
            return change instanceof NewObject || change instanceof ObjectRemoved;
        }
        if (change instanceof NewObject) {
            getOrCreateActions(transformerActions, id).add(MigrateAction.START_ACTION);
            return true;
        }
        if (change instanceof ObjectRemoved) {
            getOrCreateActions(transformerActions, id).add(MigrateAction.STOP_ACTION);
            return true;
        }
        return false;
    }

    private boolean planTopicChange(@NotNull Change change, @NotNull Map<String, Set<MigrateAction>> transformerActions) {
        // a change of the topics or pattern of a transformer is planned as a topics change instead of a restart
        if (change instanceof SetChange setChanges) {
            if (setChanges.getPropertyName().equals("KafkaTopicOrPattern")) {
                // The id comes from the SetChange's affected local id, not from toLocalId, so it
                // is the id Javers reports for the changed object itself.
                getOrCreateActions(transformerActions, setChanges.getAffectedLocalId().toString()).add(MigrateAction.TOPICS_CHANGE_ACTION);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false when "" holds the all-mappings refresh or the entity already has START, STOP,
     * RESTART or a refresh. Tracing and topic actions do not block, so an entry {CHANGED_TRACING}
     * still counts as unclaimed.
     */
    private boolean isUnclaimed(@NotNull Map<String, Set<MigrateAction>> actions, @NotNull String id) {
        // the entry "" holds the actions that apply to all mappings
        Set<MigrateAction> claims = actions.get("");
        Set<MigrateAction> onEntry = actions.get(id);
        boolean free =  true;
        if(claims != null) {
            free = !claims.contains(MigrateAction.ALL_MAPPINGS_CHANGE_ACTION);
        }
        if (onEntry!= null && free) {
            free = onEntry.stream().noneMatch(Set.of(MigrateAction.START_ACTION, MigrateAction.STOP_ACTION, MigrateAction.RESTART_ACTION, MigrateAction.MAPPING_CHANGE_ACTION)::contains);
        }
        return free;
    }

    /**
     * Each changed cluster is matched against the cluster id of every mapping and transformer of
     * the new config. Entities that exist only in the old config get no action from here.
     */
    private void applyEntries(@NotNull ExtensionConfig dest, @NotNull Map<String, MigrateAction> changedPostProcessingEntries, @NotNull MigrationPlan plan) {
        for (Map.Entry<String, MigrateAction> entry : changedPostProcessingEntries.entrySet()) {
            if (!dest.getKafkaToMqttMappings().isEmpty()) {
                Map<String, Set<MigrateAction>> mappingActions = plan.getMappingActions();
                for(MappingConfig mapping : dest.getKafkaToMqttMappings()) {
                    applyEntry(entry, mappingActions, mapping.getClusterId(), mapping.getId());
                }
            }
            if (!dest.getKafkaToMqttTransformers().isEmpty()) {
                Map<String, Set<MigrateAction>> transformerActions = plan.getTransformerActions();
                for(TransformerInfo info : dest.getKafkaToMqttTransformers()) {
                    applyEntry(entry, transformerActions, info.getClusterId(), info.getId());
                }
            }
        }
    }

    private void applyEntry(@NotNull Map.Entry<String, MigrateAction> entry, @NotNull Map<String, Set<MigrateAction>> actions, @NotNull String fromId, @NotNull String toId) {
        if(fromId.equals(entry.getKey())) {
            MigrateAction underlyingAction = entry.getValue();
            // The identity check works because the only stored non-null value is the STOP_ACTION
            // singleton put by planChanges.
            if (underlyingAction == MigrateAction.STOP_ACTION) {
                getOrCreateActions(actions, toId).clear();
                getOrCreateActions(actions, toId).add(MigrateAction.STOP_ACTION);
            } else {
                // A null value means the cluster changed without being removed, which becomes a
                // RESTART of each entity on it.
                getOrCreateActions(actions, toId).add(
                        Objects.requireNonNullElse(underlyingAction, MigrateAction.RESTART_ACTION));
            }
            getOrCreateActions(actions, toId).add(
                    Objects.requireNonNullElse(underlyingAction, MigrateAction.RESTART_ACTION));
        }
    }

    /**
     * Example: an entity with {RESTART, CHANGED_KAFKA_TOPICS} ends with {RESTART}, and an entity
     * with only {CHANGED_KAFKA_TOPICS} keeps it.
     */
    private void resolveTopicConflicts(@NotNull Map<String, Set<MigrateAction>> actions) {
        // A start, stop or restart action supersedes a topic action on the same entity.
        for (Set<MigrateAction> objectActions : actions.values()) {
            if (objectActions.contains(MigrateAction.START_ACTION)) {
                objectActions.remove(MigrateAction.TOPICS_CHANGE_ACTION);
            } else if (objectActions.contains(MigrateAction.STOP_ACTION)) {
                objectActions.remove(MigrateAction.TOPICS_CHANGE_ACTION);
            } else if (objectActions.contains(MigrateAction.RESTART_ACTION)) {
                objectActions.remove(MigrateAction.TOPICS_CHANGE_ACTION);
            }
        }
    }

    private @NotNull Set<MigrateAction> getOrCreateActions(@NotNull Map<String, Set<MigrateAction>> actions, @NotNull String mappingId) {
        // Creates the set on first access and stores it in the map, so callers can always add to
        // the returned set.
        return actions.computeIfAbsent(mappingId, (id) -> Collections.synchronizedSet(new HashSet<>()));
    }

    private @NotNull String toLocalId(GlobalId gid) {
        String rawId = gid.value();
        int separatorIndex = rawId.indexOf('/');
        // Keeps everything after the first slash, so "KafkaToMqttMapping/m1" becomes "m1" and
        // "a/b/c" becomes "b/c". A value without a slash is returned whole.
        return separatorIndex == -1 ? rawId : rawId.substring(separatorIndex + 1);
    }

    private boolean isIgnoredType(@NotNull Change change) {
        String type = change.getAffectedGlobalId().getTypeName();
        // Compares the changed object's own type, not its owner's, so only changes made directly
        // on tracing or sampling objects count as ignored.
        return type.equals("TracingEntity") || type.equals("SamplingEntity");
    }
}
