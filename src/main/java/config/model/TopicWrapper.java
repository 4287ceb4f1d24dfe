package config.model;

import org.javers.core.metamodel.annotation.Value;

/**
 * Common type of the topic wrappers. Javers compares them as values, by equals.
 */
@Value
public interface TopicWrapper {
}
