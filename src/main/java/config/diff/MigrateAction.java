package config.diff;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Each kafka-to-mqtt mapping or transformer has to react to configuration changes. This requires migration actions,
 * which define which operation is to be carried out on the entity.
 * <ul>
 * <li>          Action           | Entity behaviour  </li>
 * <li>Processing Info Changes    | Entity is still running with the previous configuration - but instructed to
 *                                                                    update volatile information for the processing operation.</li>
 * <li>Restarts                   | Entity stops processing and starts again with the new settings.</li>
 * <li>Stops + Starts             | Entity stops processing and gets destroyed. Or: Entity gets created and starts processing.</li>
 * </ul>
 *
 * @see MigrationPlanner
 */
class MigrateAction {

    enum ActionType {
        /** says that a mapping or transformer has to refresh its volatile data, e.g. the schema registry or the output fields */
        PROCESSING_INFORMATION_CHANGE_ON_MAPPING,
        /** same as above, but for all mappings */
        PROCESSING_INFORMATION_CHANGE_ALL_MAPPINGS,
        /** topics change */
        CHANGED_KAFKA_TOPICS,
        /** tracing on the entity is changed */
        CHANGED_TRACING,
        /** migration restarts the mapping with new settings */
        RESTART,
        /** migration creates a mapping */
        START,
        /** migration stops mapping */
        STOP,
    }

    /**
     * The constructor is private, so these constants are the only instances, and == comparisons in
     * the planner agree with equals.
     */
    static final MigrateAction RESTART_ACTION = new MigrateAction(ActionType.RESTART);
    static final MigrateAction MAPPING_CHANGE_ACTION = new MigrateAction(ActionType.PROCESSING_INFORMATION_CHANGE_ON_MAPPING);
    static final MigrateAction START_ACTION = new MigrateAction(ActionType.START);
    static final MigrateAction STOP_ACTION = new MigrateAction(ActionType.STOP);
    static final MigrateAction ALL_MAPPINGS_CHANGE_ACTION = new MigrateAction(ActionType.PROCESSING_INFORMATION_CHANGE_ALL_MAPPINGS);
    static final MigrateAction TOPICS_CHANGE_ACTION = new MigrateAction(ActionType.CHANGED_KAFKA_TOPICS);
    static final MigrateAction TRACING_CHANGE_ACTION = new MigrateAction(ActionType.CHANGED_TRACING);

    private final @NotNull ActionType type;

    private MigrateAction(@NotNull ActionType actionType) {
        this.type = actionType;
    }

    @NotNull ActionType getType() {
        return type;
    }

    @Override
    public @NotNull String toString() {
        return "MigrateAction{type=" + type + "}";
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        var that = (MigrateAction) obj;
        return type == that.type;
    }

    @Override
    public int hashCode() {
        return type.hashCode();
    }
}
