package com.hivemq.extensions.kafka.configuration.entities.auth;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

/**
 * With access type NONE, subclasses bind only the fields they annotate themselves.
 */
@XmlAccessorType(XmlAccessType.NONE)
public abstract class AuthenticationEntity {
    //Simply for classification, no fields required
}
