package com.hivemq.extensions.kafka.configuration.entities.mqtttokafka.partitionstrategy;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * The kafka-partition-strategy element of an mqtt-to-kafka mapping. Records are partitioned by the
 * Kafka producer's default strategy, so the element takes no settings.
 */
@XmlRootElement(name = "kafka-partition-strategy")
@XmlAccessorType(XmlAccessType.NONE)
public class KafkaPartitionStrategyEntity {
}
