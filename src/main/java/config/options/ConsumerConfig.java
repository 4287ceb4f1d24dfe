package config.options;

/**
 * The extension-wide context propagation of the consumers. The configuration file sets it per
 * mapping and transformer (their tracing), so this holds no setting.
 */
public class ConsumerConfig {
}
