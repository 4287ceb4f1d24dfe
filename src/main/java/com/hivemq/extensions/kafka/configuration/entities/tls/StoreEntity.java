package com.hivemq.extensions.kafka.configuration.entities.tls;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;
import org.jetbrains.annotations.Nullable;

/**
 * A keystore or truststore file: its path (relative paths lie in the extension home) and password.
 */
@XmlType(propOrder = {})
@XmlAccessorType(XmlAccessType.FIELD)
public class StoreEntity {

    @XmlElement(name = "path", required = true)
    private @Nullable String path;

    @XmlElement(name = "password")
    private @Nullable String password;

    public @Nullable String getPath() {
        return path;
    }

    public @Nullable String getPassword() {
        return password;
    }
}
