/*
 * One key/value pair from a user-properties list, bound through field access, where key is a
 * required element and value may be left out.
 */
package com.hivemq.extensions.kafka.configuration.entities.kafkatomqtt;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.VisibleForTesting;

@XmlType(propOrder = {})
@XmlAccessorType(XmlAccessType.FIELD)
public class UserPropertyEntity {

    // required only affects schema generation and validation; without validation a missing key
    // element leaves this field null despite the annotation.
    @XmlElement(name = "key", required = true)
    private @NotNull String key;

    @XmlElement(name = "value")
    private @Nullable String value;

    public @NotNull String getKey() {
        return key;
    }

    public @Nullable String getValue() {
        return value;
    }

    @VisibleForTesting
    public void setKey(final @NotNull String key) {
        this.key = key;
    }

    @VisibleForTesting
    public void setValue(final @Nullable String value) {
        this.value = value;
    }
}
