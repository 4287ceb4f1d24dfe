package kafka.records;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Where a transformer reports a problem with a record of a Kafka cluster; the report is logged.
 */
public class ErrorSink {

    private static final @NotNull Logger LOG = LoggerFactory.getLogger(ErrorSink.class);

    private final @NotNull String clusterId;
    private final @NotNull String clusterName;

    public ErrorSink(final @NotNull String clusterId, final @NotNull String clusterName) {
        this.clusterId = clusterId;
        this.clusterName = clusterName;
    }

    public void report(final @NotNull String message) {
        LOG.warn("Transformer error for a record of Kafka cluster '{}' ({}): {}", clusterName, clusterId, message);
    }
}
