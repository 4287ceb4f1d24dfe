package hka.task;

/**
 * The kinds of kafka-to-mqtt tasks.
 */
public enum TaskType {
    TOPIC_MAPPING,
    TRANSFORMER
}
