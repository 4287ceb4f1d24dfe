/*
 * Holds the username and password for plain authentication, bound from XML elements that are both
 * marked required. With access type NONE, only these two annotated fields are bound.
 */
package com.hivemq.extensions.kafka.configuration.entities.auth;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.VisibleForTesting;

@XmlAccessorType(XmlAccessType.NONE)
public class PlainAuthenticationEntity extends AuthenticationEntity {

    /**
     * required=true marks the element as mandatory in a generated schema; JAXB checks it only when
     * schema validation is enabled.
     */
    @XmlElement(name = "username", required = true)
    private @NotNull String username;

    @XmlElement(name = "password", required = true)
    private @NotNull String password;

    public @NotNull String getUsername() {
        return username;
    }

    public @NotNull String getPassword() {
        return password;
    }

    @VisibleForTesting
    public void setUsername(final @NotNull String username) {
        this.username = username;
    }
    @VisibleForTesting
    public void setPassword(final @NotNull String password) {
        this.password = password;
    }
}
