/*
 * Holds the credentials for SCRAM-SHA-256 authentication: a required username and password plus a
 * token-auth flag. The SHA-512 entity has the same three elements, so only the class bound from
 * XML tells the two mechanisms apart.
 */
package com.hivemq.extensions.kafka.configuration.entities.auth;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.VisibleForTesting;

@XmlAccessorType(XmlAccessType.NONE)
public class ScramSha256AuthenticationEntity extends AuthenticationEntity {

    @XmlElement(name = "username", required = true)
    private @NotNull String username;

    @XmlElement(name = "password", required = true)
    private @NotNull String password;

    /**
     * Primitive boolean, so an omitted token-auth element reads as false rather than null.
     */
    @XmlElement(name = "token-auth")
    private boolean tokenBasedAuthentication;

    public @NotNull String getUsername() {
        return username;
    }

    public @NotNull String getPassword() {
        return password;
    }

    public boolean getTokenBasedAuthentication() {
        return tokenBasedAuthentication;
    }

    @VisibleForTesting
    public void setUsername(final @NotNull String username) {
        this.username = username;
    }

    @VisibleForTesting
    public void setPassword(final @NotNull String password) {
        this.password = password;
    }

    @VisibleForTesting
    public void setTokenBasedAuthentication(final boolean tokenBasedAuthentication) {
        this.tokenBasedAuthentication = tokenBasedAuthentication;
    }
}
