/*
 * Holds the parameters for assuming an AWS IAM role, bound from XML: the role arn plus an optional
 * session name and STS region. The AWS credential entity nests it under its iam-role element.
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
public class IamRoleEntity extends AuthenticationEntity {

    @XmlElement(name = "arn")
    private @NotNull String arn;

    /**
     * The session name and STS region both stay null when their elements are omitted; nothing here
     * supplies a default for either.
     */
    @XmlElement(name = "session-name")
    private @Nullable String sessionName;

    @XmlElement(name = "sts-region")
    private @Nullable String stsRegion;

    public @NotNull String getArn() {
        return arn;
    }

    public @Nullable String getSessionName() {
        return sessionName;
    }

    public @Nullable String getStsRegion() {
        return stsRegion;
    }

    @VisibleForTesting
    public void setArn(final @NotNull String arn) {
        this.arn = arn;
    }

    @VisibleForTesting
    public void setSessionName(final @Nullable String sessionName) {
        this.sessionName = sessionName;
    }

    @VisibleForTesting
    public void setStsRegion(final @Nullable String stsRegion) {
        this.stsRegion = stsRegion;
    }
}
