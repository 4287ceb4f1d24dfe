/*
 * Describes a Kafka-to-MQTT transformer bound from XML: a cluster id, the Kafka topics or patterns
 * to consume, a transformer string and tracing settings. It shares the id, cluster-id,
 * kafka-topics and tracing layout with the mapping entity, but names a transformer instead of MQTT
 * topics and publish fields. With access type NONE only the annotated fields are bound, and the
 * empty propOrder lets the children appear in any order.
 */
package com.hivemq.extensions.kafka.configuration.entities.kafkatomqtt;

import com.hivemq.extensions.kafka.configuration.entities.KafkaPatternWrapperEntity;
import com.hivemq.extensions.kafka.configuration.entities.KafkaTopicOrPatternEntity;
import com.hivemq.extensions.kafka.configuration.entities.KafkaTopicWrapperEntity;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlElements;
import jakarta.xml.bind.annotation.XmlType;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.VisibleForTesting;

@XmlType(propOrder = {})
@XmlAccessorType(XmlAccessType.NONE)
public class KafkaToMqttTransformerEntity {

    @XmlElement(name = "id", required = true)
    private @NotNull String id;

    @XmlElement(name = "cluster-id", required = true)
    private @NotNull String kafkaClusterId;

    // A required element holding the transformer reference as a plain string; nothing here checks
    // its form.
    @XmlElement(name = "transformer", required = true)
    private @NotNull String transformer;

    // A mixed list of kafka-topic and kafka-topic-pattern children, each unmarshalled into its own
    // wrapper class; repeated entries collapse in the set. With no initializer, it holds whatever
    // the XML or the setter supplied.
    @XmlElementWrapper(name = "kafka-topics")
    @XmlElements({
        @XmlElement(name = "kafka-topic-pattern", type = KafkaPatternWrapperEntity.class),
        @XmlElement(name = "kafka-topic", type = KafkaTopicWrapperEntity.class)
    })
    private @NotNull Set<KafkaTopicOrPatternEntity> kafkaTopicOrPatterns;

    // Starts as a default tracing entity, so omitting the tracing element still gives default
    // sampling settings.
    @XmlElement(name = "tracing")
    private @NotNull KafkaToMqttTracingEntity kafkaToMqttTracingEntity = new KafkaToMqttTracingEntity();


    public @NotNull String getId() {
        return id;
    }

    public @NotNull String getKafkaClusterId() {
        return kafkaClusterId;
    }

    public @NotNull String getTransformer() {
        return transformer;
    }

    public @NotNull Set<KafkaTopicOrPatternEntity> getKafkaTopicOrPatterns() {
        return kafkaTopicOrPatterns;
    }

    public @NotNull KafkaToMqttTracingEntity getTracingEntity() {
        return kafkaToMqttTracingEntity;
    }

    @VisibleForTesting
    public void setId(final @NotNull String id) {
        this.id = id;
    }

    @VisibleForTesting
    public void setKafkaClusterId(final @NotNull String kafkaClusterId) {
        this.kafkaClusterId = kafkaClusterId;
    }

    @VisibleForTesting
    public void setTransformer(final @NotNull String transformer) {
        this.transformer = transformer;
    }

    // Replaces the stored set with the one passed in, so later changes to that set show through
    // the getter.
    @VisibleForTesting
    public void setKafkaTopicOrPatterns(final @NotNull Set<KafkaTopicOrPatternEntity> kafkaTopicOrPatterns) {
        this.kafkaTopicOrPatterns = kafkaTopicOrPatterns;
    }

    @VisibleForTesting
    public void setKafkaToMqttTracingEntity(final @NotNull KafkaToMqttTracingEntity kafkaToMqttTracingEntity) {
        this.kafkaToMqttTracingEntity = kafkaToMqttTracingEntity;
    }
}
