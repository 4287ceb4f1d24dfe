package config.options;

/**
 * How the extension restarts its entities after a failure. The configuration file offers no choice
 * yet, so this holds no setting.
 */
public class RestartPolicy {
}
