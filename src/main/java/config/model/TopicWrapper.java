package config.model;

/**
 * Common type of the topic wrappers.
 */
public interface TopicWrapper {
}
