package config.diff;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * A plan of actions for mappings and transformers. Used by {@link MigrationPlanner}
 * to pass the planned actions to {@link ConfigMigrator}.
 *
 * @see MigrationPlanner
 * @see ConfigMigrator
 * @see MigrateActions
 */
class MigrationPlan {

    /**
     * Both maps are returned directly so the planner can fill them in place. They are plain
     * HashMaps, keyed by entity id, with "" meaning all mappings.
     */
    private final @NotNull Map<String, Set<MigrateAction>> mappingActions = new HashMap<>();
    private final @NotNull Map<String, Set<MigrateAction>> transformerActions = new HashMap<>();

    @NotNull Map<String, Set<MigrateAction>> getMappingActions() {
        return mappingActions;
    }

    @NotNull Map<String, Set<MigrateAction>> getTransformerActions() {
        return transformerActions;
    }
}
