/*
 * Binds a tls element whose enabled, keystore and truststore children may come in any order.
 */
package com.hivemq.extensions.kafka.configuration.entities.tls;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;
import org.jetbrains.annotations.Nullable;

/**
 * The TLS section of a kafka-cluster. A tls element without enabled turns TLS on.
 */
@XmlType(propOrder = {})
@XmlAccessorType(XmlAccessType.FIELD)
public class TlsEntity {

    // The true starting value keeps TLS on when a tls element leaves out enabled.
    @XmlElement(name = "enabled", defaultValue = "true")
    private boolean enabled = true;

    // Null when the keystore element is absent, so callers must check before reading the path or
    // password.
    @XmlElement(name = "keystore")
    private @Nullable StoreEntity keystore;

    @XmlElement(name = "truststore")
    private @Nullable StoreEntity truststore;

    public boolean isEnabled() {
        return enabled;
    }

    public @Nullable StoreEntity getKeystore() {
        return keystore;
    }

    public @Nullable StoreEntity getTruststore() {
        return truststore;
    }
}
