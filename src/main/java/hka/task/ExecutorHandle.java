package hka.task;

import org.jetbrains.annotations.NotNull;

/**
 * Names a running kafka-to-mqtt task: its kind and the id of its mapping or transformer.
 */
public class ExecutorHandle {

    private final @NotNull TaskType type;
    private final @NotNull String id;

    public ExecutorHandle(final @NotNull TaskType type, final @NotNull String id) {
        this.type = type;
        this.id = id;
    }

    public @NotNull String getId() {
        return id;
    }

    public @NotNull TaskType getType() {
        return type;
    }

    /**
     * @return the kind as the configuration names it
     */
    public @NotNull String getKind() {
        return type == TaskType.TOPIC_MAPPING ? "kafka-to-mqtt-mapping" : "kafka-to-mqtt-transformer";
    }
}
