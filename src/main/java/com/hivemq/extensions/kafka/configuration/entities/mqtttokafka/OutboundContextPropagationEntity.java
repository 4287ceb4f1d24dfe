/*
 * Holds the outbound-context-propagation switch; only the annotated field is bound, and its
 * initializer keeps it true when the enabled element is absent.
 */
package com.hivemq.extensions.kafka.configuration.entities.mqtttokafka;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.NONE)
public class OutboundContextPropagationEntity {

    @XmlElement(name = "enabled", defaultValue = "true")
    private boolean enabled = true;

    public boolean isEnabled() {
        return enabled;
    }
}
