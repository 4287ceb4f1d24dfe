/*
 * Wraps the tracing section of an MQTT-to-Kafka entry; with NONE access only the annotated field
 * is bound and the getter plays no part in XML binding. When outbound-context-propagation is
 * omitted, the default entity keeps propagation enabled.
 */
package com.hivemq.extensions.kafka.configuration.entities.mqtttokafka;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

import org.jetbrains.annotations.NotNull;

@XmlAccessorType(XmlAccessType.NONE)
public class MqttToKafkaTracingEntity {

    //outbound-context-propagation section
    @XmlElement(name = "outbound-context-propagation")
    private @NotNull OutboundContextPropagationEntity outboundContextPropagationEntity =
            new OutboundContextPropagationEntity();

    public @NotNull OutboundContextPropagationEntity getOutboundContextPropagationEntity() {
        return outboundContextPropagationEntity;
    }
}
