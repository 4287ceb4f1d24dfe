package kafka.monitoring;

import com.codahale.metrics.Gauge;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.DescribeClusterOptions;
import org.apache.kafka.common.KafkaFuture;
import org.apache.kafka.common.Node;
import org.jetbrains.annotations.NotNull;

/**
 * The number of Kafka broker nodes across the given clusters. All clusters are asked at once and
 * waited for at most TIMEOUT_MS in total; a cluster that does not answer in time counts 0.
 */
public class BrokerCountGauge implements Gauge<Integer> {

    static final int TIMEOUT_MS = 3000;

    private final @NotNull Map<String, AdminClient> clusterId2Clients;

    public BrokerCountGauge(final @NotNull Map<String, AdminClient> clusterId2Clients) {
        this.clusterId2Clients = clusterId2Clients;
    }

    @Override
    public @NotNull Integer getValue() {
        final List<KafkaFuture<Collection<Node>>> requests = new ArrayList<>();
        for (final AdminClient admin : clusterId2Clients.values()) {
            try {
                requests.add(admin.describeCluster(new DescribeClusterOptions().timeoutMs(TIMEOUT_MS)).nodes());
            } catch (final RuntimeException e) {
                // a closed client counts 0
            }
        }
        final long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(TIMEOUT_MS);
        int brokers = 0;
        for (final KafkaFuture<Collection<Node>> nodes : requests) {
            try {
                brokers += nodes.get(Math.max(0, deadline - System.nanoTime()), TimeUnit.NANOSECONDS).size();
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            } catch (final ExecutionException | TimeoutException e) {
                // this cluster counts 0
            }
        }
        return brokers;
    }
}
