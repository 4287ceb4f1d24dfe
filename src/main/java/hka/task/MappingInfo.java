package hka.task;

import org.jetbrains.annotations.NotNull;

/**
 * The handle of a kafka-to-mqtt transformer, with its transformer class and cluster.
 */
public class MappingInfo extends ExecutorHandle {

    private final @NotNull String contextId;
    private final @NotNull String transformerClass;
    private final @NotNull String clusterName;

    public MappingInfo(
            final @NotNull String id,
            final @NotNull String contextId,
            final @NotNull String transformerClass,
            final @NotNull String clusterName) {
        super(TaskType.TRANSFORMER, id);
        this.contextId = contextId;
        this.transformerClass = transformerClass;
        this.clusterName = clusterName;
    }

    public @NotNull String getTransformerClass() {
        return transformerClass;
    }

    public @NotNull String getClusterName() {
        return clusterName;
    }

    /**
     * @return the span name of a transformer call
     */
    public @NotNull String getSpanName() {
        return "transformer " + transformerClass + " (" + contextId + ")";
    }
}
