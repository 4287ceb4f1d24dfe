/*
 * Maps the lowercase XML values none, local and confluent onto the three schema registry choices.
 */
package com.hivemq.extensions.kafka.configuration.entities.kafkatomqtt;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;

@XmlEnum
public enum SchemaRegistryEnumEntity {

    @XmlEnumValue("none")
    NONE,

    @XmlEnumValue("local")
    LOCAL,

    @XmlEnumValue("confluent")
    CONFLUENT
}
