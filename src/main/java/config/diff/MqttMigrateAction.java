package config.diff;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents the move that we need for a given config.
 */
class MqttMigrateAction {
    /**
     * The action to change the outbound context propagation
     */
    @NotNull
    static final MqttMigrateAction CHANGE_OUTBOUND_CONTEXT = new MqttMigrateAction(ActionType.CHANGE_OUTBOUND_CONTEXT_PROPAGATION);
    /**
     * The action for updates that require the mapping to be restarted
     */
    @NotNull
    static final MqttMigrateAction RESTART = new MqttMigrateAction(ActionType.RESTART);
    /**
     * The action for new entities that need to be started
     */
    @NotNull
    static final MqttMigrateAction START =  new MqttMigrateAction(ActionType.START);
    /**
     * The action for removed entities that need to be stopped e.g a removed Kafka cluster
     */
    @NotNull
    static final MqttMigrateAction STOP = new MqttMigrateAction(ActionType.STOP);

    /**
     * The type of move we do.
     */
    @NotNull
    private final ActionType type;

    /**
     * Creates a new action without any extra data.
     */
    MqttMigrateAction(@NotNull final ActionType type) {

        // The four shared constants are the plain actions, and equality is by type only, so a set
        // holds at most one of each.
        this.type = type;
    }

    @NotNull
    ActionType getType() {

        return this.type;
    }

    @Override
    @NotNull
    public String toString() {

        return "MqttMigrateAction{" +
                "type=" + this.type +
                '}';
    }

    @Override
    public boolean equals(@Nullable final Object o) {

        if (this == o) return true;
        // The class check means a plain action never equals a topic action of the same type.
        if (o == null || getClass() != o.getClass()) return false;

        MqttMigrateAction that = (MqttMigrateAction) o;

        return this.type == that.type;
    }

    @Override
    public int hashCode() {

        return this.type.hashCode();
    }


    /**
     * All the different types of actions that we can take in case the configuration changes.
     */
    enum ActionType {
        /**
         * Add a topic to the list of mappings.
         */
        ADD_MQTT_TOPIC,
        /**
         * Remove a topic from the list of mappings.
         */
        REMOVE_MQTT_TOPIC,
        /**
         * Change the outbound context propagation.
         */
        CHANGE_OUTBOUND_CONTEXT_PROPAGATION,
        /**
         * This action changes some part of the configuration which requires the mapping to be restarted.
         */
        RESTART,
        /**
         * Start the mapping or transformer.
         */
        START,
        /**
         * Stop the mapping e.g if a Kafka cluster was removed, stop the associated transformers/mappings.
         */
        STOP
    }

    /**
     * A move action for an added/removed MQTT topic.
     */
    public static class MqttTopicMigrateAction extends MqttMigrateAction {

        @NotNull
        private final String topic;

        /**
         * Carries the topic for ADD_MQTT_TOPIC and REMOVE_MQTT_TOPIC actions.
         */
        MqttTopicMigrateAction(@NotNull final ActionType type, @NotNull final String topic) {

            super(type);

            this.topic = topic;
        }

        @Override
        @NotNull
        public String toString() {

            return "MqttTopicMigrateAction{" +
                    "type=" + this.getType() +
                    ", topic='" + this.topic + '\'' +
                    '}';
        }

        @NotNull
        public String getTopic() {

            return this.topic;
        }

        @Override
        public boolean equals(@Nullable final Object o) {

            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            // super.equals compares the type, so adding and removing the same topic stay two
            // separate entries.
            if (!super.equals(o)) return false;

            MqttTopicMigrateAction that = (MqttTopicMigrateAction) o;

            return this.topic.equals(that.topic);
        }

        @Override
        public int hashCode() {

            int result = super.hashCode();
            // Combines the type hash and the topic hash so equal actions hash alike.
            result = 31 * result + this.topic.hashCode();
            return result;
        }
    }

}
