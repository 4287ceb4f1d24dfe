/*
 * Maps one internal option element through its fields: the key and value child elements are both
 * marked required, and the getters return them unchanged.
 */
package com.hivemq.extensions.kafka.configuration.entities;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;
import org.jetbrains.annotations.Nullable;

/**
 * One internal option: a key and its value, both kept as text.
 */
@XmlType(propOrder = {})
@XmlAccessorType(XmlAccessType.FIELD)
public class InternalOptionEntity {

    @XmlElement(name = "key", required = true)
    private @Nullable String key;

    @XmlElement(name = "value", required = true)
    private @Nullable String value;

    public @Nullable String getKey() {
        return key;
    }

    public @Nullable String getValue() {
        return value;
    }
}
