package config.model;

import config.security.SecuritySettings;
import config.topic.TopicConfig;

import java.util.List;

import org.javers.core.metamodel.annotation.Id;
import org.javers.core.metamodel.annotation.TypeName;
import org.jetbrains.annotations.NotNull;

/**
 * Configuration for a single kafka cluster.
 */
@TypeName("KafkaCluster")
public class KafkaClusterConfig {

    /**
     * The id of the cluster.
     */
    @Id
    @NotNull
    private final String id;
    

    /**
     * The name identifying this cluster.
     */
    @NotNull
    private final String name;
    
    /**
     * The topics related to the cluster
     */
    @NotNull
    private final List<TopicConfig> topics;
    
    /**
     * The security settings to be used when connecting to this kafka cluster.
     */
    @NotNull
    private final SecuritySettings security;

    /**
     * The bootstrap servers of the cluster, host:port pairs separated by commas.
     */
    @NotNull
    private final String bootstrapServers;

    /**
     * The constructor with all required fields.
     * @param id
     *            The id.
     * @param name
     *            The cluster name.
     * @param topics
     *            The topics.
     * @param security
     *            the security settings for this cluster
     * @param bootstrapServers
     *            the bootstrap servers of the cluster
     */
    public KafkaClusterConfig(@NotNull final String id, @NotNull final String name, @NotNull final List<TopicConfig> topics, @NotNull final SecuritySettings security, @NotNull final String bootstrapServers) {
        
        // The id is the Javers @Id, so a changed id is diffed as one cluster removed and another
        // added, which stops its users rather than restarting them. The topics list is stored as
        // passed, not copied.
        this.id = id;
        this.name = name;
        this.topics = topics;
        this.security = security;
        this.bootstrapServers = bootstrapServers;
    }

    /**
     * The Kafka cluster id.
     */
    @NotNull
    public String getId() {
        
        return this.id;
    }

    /**
     * @return The Kafka cluster name.
     */
    @NotNull
    public String getName() {
        
        return this.name;
    }

    /**
     * @return The Kafka topics.
     */
    @NotNull
    public List<TopicConfig> getTopics() {
        
        return this.topics;
    }

    /**
     * The security settings.
     */
    @NotNull
    public SecuritySettings getSecurity() {
        
        return this.security;
    }

    /**
     * @return The bootstrap servers.
     */
    @NotNull
    public String getBootstrapServers() {

        return this.bootstrapServers;
    }
}
