package com.hivemq.extensions.kafka;

import config.model.KafkaClusterConfig;
import hka.config.ExtensionConfig;

import java.util.Properties;

import org.apache.kafka.clients.CommonClientConfigs;
import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.jetbrains.annotations.NotNull;

/**
 * Creates the Kafka clients of the extension: each connects to its cluster's bootstrap servers with
 * the cluster's TLS and authentication settings and the internal Kafka client options.
 */
public class ExtensionContext {

    private final @NotNull ExtensionConfig clientOptions;

    public ExtensionContext(final @NotNull ExtensionConfig clientOptions) {
        this.clientOptions = clientOptions;
    }

    /**
     * A consumer of byte arrays, in the group prefix + id + postfix, that commits its offsets itself.
     */
    public @NotNull Consumer<byte[], byte[]> createConsumer(final @NotNull KafkaClusterConfig cluster, final @NotNull String id) {
        final Properties properties = common(cluster);
        properties.put(ConsumerConfig.GROUP_ID_CONFIG,
                clientOptions.getConsumerGroupIdPrefix() + id + clientOptions.getConsumerGroupIdPostfix());
        properties.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false");
        properties.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
        clientOptions.consumeConsumerOptions(properties::put);
        return new KafkaConsumer<>(properties, new ByteArrayDeserializer(), new ByteArrayDeserializer());
    }

    /**
     * A producer of byte arrays with the client id prefix + id; the given properties (those of one
     * mapping or transformer) come last.
     */
    public @NotNull Producer<byte[], byte[]> createProducer(
            final @NotNull KafkaClusterConfig cluster,
            final @NotNull String id,
            final @NotNull Properties producerProperties) {
        final Properties properties = common(cluster);
        properties.put(CommonClientConfigs.CLIENT_ID_CONFIG, clientOptions.getProducerClientIdPrefix() + id);
        clientOptions.consumeProducerOptions(properties::put);
        properties.putAll(producerProperties);
        return new KafkaProducer<>(properties, new ByteArraySerializer(), new ByteArraySerializer());
    }

    public @NotNull AdminClient createAdminClient(final @NotNull KafkaClusterConfig cluster) {
        return AdminClient.create(common(cluster));
    }

    private @NotNull Properties common(final @NotNull KafkaClusterConfig cluster) {
        final Properties properties = new Properties();
        properties.put(CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG, cluster.getBootstrapServers());
        properties.putAll(cluster.getSecurity().getClientProperties());
        clientOptions.consumeCommonOptions(properties::put);
        return properties;
    }
}
