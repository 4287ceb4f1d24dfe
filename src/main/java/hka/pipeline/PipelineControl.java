package hka.pipeline;

import config.model.ExtensionConfig;
import hka.inbound.TransformerInfo;

import org.jetbrains.annotations.NotNull;

/**
 * What a configuration change does to the running kafka-to-mqtt mappings and transformers. The
 * entities are named by id; the configuration given is the new one.
 */
public interface PipelineControl {

    void startMapping(@NotNull String id, @NotNull ExtensionConfig config);

    void stopMapping(@NotNull String id);

    void restartMapping(@NotNull String id, @NotNull ExtensionConfig config);

    /**
     * The mapping goes on running and takes its new publish fields at its next batch.
     */
    void refreshMapping(@NotNull String id, @NotNull ExtensionConfig config);

    /**
     * All mappings go on running and take the new schema registries and fields at their next batch.
     */
    void refreshAllMappings(@NotNull ExtensionConfig config);

    void changeMappingTracing(@NotNull String id, boolean enabled);

    void startTransformer(@NotNull String id, @NotNull ExtensionConfig config);

    void stopTransformer(@NotNull String id);

    void restartTransformer(@NotNull String id, @NotNull ExtensionConfig config);

    void changeTransformerTracing(@NotNull String id, boolean enabled);

    /**
     * The transformer subscribes to its new topics and patterns without a restart.
     */
    void changeTransformerTopics(@NotNull String id, @NotNull TransformerInfo transformer);
}
