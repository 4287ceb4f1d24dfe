/*
 * Wraps the sampling settings under a Kafka-to-MQTT tracing element; the field starts as a new
 * SamplingEntity, so a tracing element without sampling still yields one.
 */
package com.hivemq.extensions.kafka.configuration.entities.kafkatomqtt;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

import org.jetbrains.annotations.NotNull;

@XmlAccessorType(XmlAccessType.NONE)
public class KafkaToMqttTracingEntity {

    @XmlElement(name = "sampling")
    private @NotNull SamplingEntity samplingEntity = new SamplingEntity();

    public @NotNull SamplingEntity getSamplingEntity() {
        return samplingEntity;
    }
}
