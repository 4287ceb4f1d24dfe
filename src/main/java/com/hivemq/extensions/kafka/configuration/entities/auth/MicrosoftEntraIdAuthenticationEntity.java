/*
 * Marker entity that selects Microsoft Entra ID authentication; it binds no XML content, and the
 * empty propOrder leaves child order unconstrained.
 */
package com.hivemq.extensions.kafka.configuration.entities.auth;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.NONE)
@XmlType(propOrder = {})
public class MicrosoftEntraIdAuthenticationEntity extends AuthenticationEntity {
    // no fields required.
}
