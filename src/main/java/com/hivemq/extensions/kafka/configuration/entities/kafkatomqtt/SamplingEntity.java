package com.hivemq.extensions.kafka.configuration.entities.kafkatomqtt;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

/**
 * The sampling section of a kafka-to-mqtt tracing section: records are traced when enabled.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class SamplingEntity {

    @XmlElement(name = "enabled", defaultValue = "false")
    private boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }
}
