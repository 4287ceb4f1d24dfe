/*
 * Holds the AWS-credential authentication settings bound from XML, with two optional child
 * elements: credential-profile and iam-role, each mapped to its own entity. With access type NONE,
 * JAXB binds only the annotated fields, so the getters and setters play no part in unmarshalling.
 * Nothing here checks which children are present, so either getter returns null when its element
 * is omitted.
 */
package com.hivemq.extensions.kafka.configuration.entities.auth;

import com.hivemq.extensions.kafka.configuration.entities.auth.awscredential.CredentialProfileEntity;
import com.hivemq.extensions.kafka.configuration.entities.auth.awscredential.IamRoleEntity;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.VisibleForTesting;

@XmlAccessorType(XmlAccessType.NONE)
public class AwsCredentialAuthenticationEntity extends AuthenticationEntity {

    /**
     * Stays null when the XML has no credential-profile element.
     */
    @XmlElement(name = "credential-profile")
    private @Nullable CredentialProfileEntity credentialProfileEntity;

    @XmlElement(name = "iam-role")
    private @Nullable IamRoleEntity iamRoleEntity;

    public @Nullable CredentialProfileEntity getCredentialProfileEntity() {
        return credentialProfileEntity;
    }


    public @Nullable IamRoleEntity getIamRoleEntity() {
        return iamRoleEntity;
    }

    @VisibleForTesting
    public void setCredentialProfileEntity(final @NotNull CredentialProfileEntity credentialProfileEntity) {
        this.credentialProfileEntity = credentialProfileEntity;
    }

    @VisibleForTesting
    public void setIamRoleEntity(final @Nullable IamRoleEntity iamRoleEntity) {
        this.iamRoleEntity = iamRoleEntity;
    }
}
