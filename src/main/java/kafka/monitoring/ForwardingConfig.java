package kafka.monitoring;

/**
 * The forwarding settings that the metrics of a pipeline carry. The extension hands none to its
 * pipelines (null is accepted wherever this type is taken).
 */
public final class ForwardingConfig {
}
