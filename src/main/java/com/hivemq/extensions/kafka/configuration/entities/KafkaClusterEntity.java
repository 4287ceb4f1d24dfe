/*
 * Maps one kafka-cluster element through its fields. The reader turns it into a cluster model: the
 * bootstrap servers go to the clients, and the TLS and authentication elements become client
 * security properties. Authentication is read as a list of typed entities, one per child element
 * of the authentication wrapper. The reader uses only the first entry.
 */
package com.hivemq.extensions.kafka.configuration.entities;

import com.hivemq.extensions.kafka.configuration.entities.auth.AuthenticationEntity;
import com.hivemq.extensions.kafka.configuration.entities.auth.AwsCredentialAuthenticationEntity;
import com.hivemq.extensions.kafka.configuration.entities.auth.GssapiAuthenticationEntity;
import com.hivemq.extensions.kafka.configuration.entities.auth.MicrosoftEntraIdAuthenticationEntity;
import com.hivemq.extensions.kafka.configuration.entities.auth.NoneAuthenticationEntity;
import com.hivemq.extensions.kafka.configuration.entities.auth.PlainAuthenticationEntity;
import com.hivemq.extensions.kafka.configuration.entities.auth.ScramSha256AuthenticationEntity;
import com.hivemq.extensions.kafka.configuration.entities.auth.ScramSha512AuthenticationEntity;
import com.hivemq.extensions.kafka.configuration.entities.tls.TlsEntity;

import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlElements;
import jakarta.xml.bind.annotation.XmlType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One kafka-cluster: how to reach it and how to authenticate. The authentication element holds one
 * method; the list keeps a second one so that validation can refuse it.
 */
@XmlType(propOrder = {})
@XmlAccessorType(XmlAccessType.FIELD)
public class KafkaClusterEntity {

    // The key by which mappings and transformers refer to this cluster; the reader keeps the first
    // cluster for a repeated id.
    @XmlElement(name = "id", required = true)
    private @Nullable String id;

    @XmlElement(name = "name")
    private @Nullable String name;

    @XmlElement(name = "bootstrap-servers", required = true)
    private @Nullable String bootstrapServers;

    @XmlElement(name = "tls")
    private @Nullable TlsEntity tls;

    // Each child element of the authentication wrapper picks its subclass by element name. An
    // absent wrapper leaves the list empty rather than null, because of the initializer.
    @XmlElementWrapper(name = "authentication")
    @XmlElements({
        // None has its own type, and it reaches the reader as an entry that matches no mechanism,
        // so it has the same effect as an empty list.
        @XmlElement(name = "none", type = NoneAuthenticationEntity.class),
        @XmlElement(name = "plain", type = PlainAuthenticationEntity.class),
        @XmlElement(name = "scram-sha256", type = ScramSha256AuthenticationEntity.class),
        @XmlElement(name = "scram-sha512", type = ScramSha512AuthenticationEntity.class),
        @XmlElement(name = "gssapi", type = GssapiAuthenticationEntity.class),
        @XmlElement(name = "aws", type = AwsCredentialAuthenticationEntity.class),
        @XmlElement(name = "microsoft-entra-id", type = MicrosoftEntraIdAuthenticationEntity.class)
    })
    private @NotNull List<AuthenticationEntity> authentication = new ArrayList<>();

    public @Nullable String getId() {
        return id;
    }

    /**
     * @return the name, or the id when none is given
     */
    public @Nullable String getName() {
        // Falls back at read time, so a cluster without a name shows its id; the result is null
        // only when both are missing.
        return name == null ? id : name;
    }

    public @Nullable String getBootstrapServers() {
        return bootstrapServers;
    }

    public @Nullable TlsEntity getTls() {
        return tls;
    }

    // Returns the live list rather than a copy; the reader only reads its first element.
    public @NotNull List<AuthenticationEntity> getAuthentication() {
        return authentication;
    }
}
