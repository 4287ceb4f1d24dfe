package com.hivemq.extensions.kafka.configuration.entities;

import jakarta.xml.bind.annotation.XmlTransient;
import org.jetbrains.annotations.NotNull;

/**
 * A kafka-topic or a kafka-topic-pattern element.
 */
@XmlTransient
public abstract class KafkaTopicOrPatternEntity {

    public abstract @NotNull String getValue();
}
