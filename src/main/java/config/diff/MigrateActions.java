package config.diff;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Holds action sets keyed by mapping id and by transformer id. The maps are returned directly and
 * filled by ConfigDiffer, and they are not synchronized.
 */
class MigrateActions {
    /**
     * A map of the already collected movements for the mapping settings.
     */
    @NotNull
    private final Map<String, Set<MqttMigrateAction>> mappingActions;
    /**
     * A map of the already collected movements for the transformer settings.
     */
    @NotNull
    private final Map<String, Set<MqttMigrateAction>> transformerActions;

    MigrateActions() {

        this.mappingActions = new HashMap<>();
        this.transformerActions = new HashMap<>();
    }

    @NotNull
    Map<String, Set<MqttMigrateAction>> getMappingActions() {
        return mappingActions;
    }

    @NotNull
    Map<String, Set<MqttMigrateAction>> getTransformerActions() {
        return transformerActions;
    }

}
