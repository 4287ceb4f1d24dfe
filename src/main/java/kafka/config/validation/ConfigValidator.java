/*
 * Collects every problem of a configuration into one list and does not stop at the first one. The
 * cluster check runs first and fills the set of valid cluster-ids. Each mapping and transformer of
 * both directions is then looked up in that set. The set is local to one validate() call.
 */
package kafka.config.validation;

import com.hivemq.extensions.kafka.configuration.entities.KafkaExtensionEntity;
import com.hivemq.extensions.kafka.configuration.entities.kafkatomqtt.KafkaToMqttMappingEntity;
import com.hivemq.extensions.kafka.configuration.entities.kafkatomqtt.KafkaToMqttTransformerEntity;
import com.hivemq.extensions.kafka.configuration.entities.mqtttokafka.MqttToKafkaMappingEntity;
import com.hivemq.extensions.kafka.configuration.entities.mqtttokafka.MqttToKafkaTransformerEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The one entry of the validation of a configuration file.
 */
public final class ConfigValidator {

    private ConfigValidator() {
    }

    /**
     * Runs the cluster and internal option checks, then checks that every mapping and transformer
     * names a cluster-id of a valid cluster.
     *
     * @return the errors, empty for a valid configuration
     */
    public static @NotNull List<String> validate(final @NotNull KafkaExtensionEntity config) {
        final List<String> errors = new ArrayList<>();
        final Set<String> clusterIds = new HashSet<>();
        // This must run before the loops below, because they only read clusterIds. If it ran
        // later, every reference would be reported as unknown.
        ClusterValidator.validate(errors, config.getKafkaClusters(), clusterIds);
        InternalOptionsValidator.validate(errors, config.getInternalOptions(), true);
        for (final KafkaToMqttMappingEntity mapping : config.getKafkaToMqttMappings()) {
            validateClusterId(errors, clusterIds, "kafka-to-mqtt-mapping", mapping.getId(), mapping.getKafkaClusterId());
        }
        for (final KafkaToMqttTransformerEntity transformer : config.getKafkaToMqttTransformers()) {
            validateClusterId(errors, clusterIds, "kafka-to-mqtt-transformer", transformer.getId(), transformer.getKafkaClusterId());
        }
        for (final MqttToKafkaMappingEntity mapping : config.getMqttToKafkaMappings()) {
            validateClusterId(errors, clusterIds, "mqtt-to-kafka-mapping", mapping.getId(), mapping.getKafkaClusterId());
        }
        for (final MqttToKafkaTransformerEntity transformer : config.getMqttToKafkaTransformers()) {
            validateClusterId(errors, clusterIds, "mqtt-to-kafka-transformer", transformer.getId(), transformer.getKafkaClusterId());
        }
        // Errors come out in this order: cluster errors, internal option errors, then unknown
        // references for kafka-to-mqtt mappings, kafka-to-mqtt transformers, mqtt-to-kafka
        // mappings and mqtt-to-kafka transformers.
        return errors;
    }

    private static void validateClusterId(
            final @NotNull List<String> errors,
            final @NotNull Set<String> clusterIds,
            final @NotNull String type,
            final @Nullable String id,
            final @Nullable String clusterId) {
        // A null cluster-id is not in the set and is reported as 'null'. For example, mapping id
        // "m1" with cluster-id "c9", when no valid cluster has "c9", adds: Unknown cluster-id 'c9'
        // for kafka-to-mqtt-mapping 'm1'. Each entry is checked on its own, so two entries with
        // the same bad cluster-id give two errors.
        if (!clusterIds.contains(clusterId)) {
            errors.add("Unknown cluster-id '" + clusterId + "' for " + type + " '" + id + "'.");
        }
    }
}
