/*
 * Holds the profile-name of an AWS credential profile, bound from XML. The AWS credential entity
 * holds it as its credential-profile child, even though it extends AuthenticationEntity.
 */
package com.hivemq.extensions.kafka.configuration.entities.auth.awscredential;

import com.hivemq.extensions.kafka.configuration.entities.auth.AuthenticationEntity;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.VisibleForTesting;

@XmlAccessorType(XmlAccessType.NONE)
public class CredentialProfileEntity extends AuthenticationEntity {

    /**
     * Null when the profile-name element is omitted; the getter passes that null on unchanged.
     */
    @XmlElement(name = "profile-name")
    private @Nullable String profileName;

    public @Nullable String getProfileName() {
        return profileName;
    }

    @VisibleForTesting
    public void setProfileName(final @NotNull String profileName) {
        this.profileName = profileName;
    }
}
