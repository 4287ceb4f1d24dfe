package config.security;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * The Kafka client properties that connect to a cluster securely: its TLS and authentication
 * settings (security.protocol, ssl.*, sasl.*).
 */
public class SecuritySettings {

    private final @NotNull Map<String, String> clientProperties;

    public SecuritySettings(final @NotNull Map<String, String> clientProperties) {
        this.clientProperties = clientProperties;
    }

    public @NotNull Map<String, String> getClientProperties() {
        return clientProperties;
    }
}
