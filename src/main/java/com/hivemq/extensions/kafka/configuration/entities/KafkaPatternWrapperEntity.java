/*
 * Reads the text of a kafka-topic-pattern element and returns it through the shared getValue.
 */
package com.hivemq.extensions.kafka.configuration.entities;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlValue;
import org.jetbrains.annotations.NotNull;

/**
 * A kafka-topic-pattern element: a regular expression over topic names.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class KafkaPatternWrapperEntity extends KafkaTopicOrPatternEntity {

    /**
     * With access set to NONE, only this annotated field is bound; the empty starting value keeps
     * getValue from returning null.
     */
    @XmlValue
    private @NotNull String value = "";

    @Override
    public @NotNull String getValue() {
        return value;
    }
}
