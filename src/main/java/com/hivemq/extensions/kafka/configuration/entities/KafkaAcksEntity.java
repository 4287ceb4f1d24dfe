package com.hivemq.extensions.kafka.configuration.entities;

import jakarta.xml.bind.annotation.XmlEnum;

/**
 * The kafka-acks values ZERO, ONE and ALL.
 */
@XmlEnum
public enum KafkaAcksEntity {
    ZERO,
    ONE,
    ALL
}
