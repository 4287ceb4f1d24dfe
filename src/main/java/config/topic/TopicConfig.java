package config.topic;

/**
 * A topic of a Kafka cluster that the configuration declares. Mappings and transformers name their
 * topics themselves, so a cluster declares none and this holds no setting.
 */
public class TopicConfig {
}
