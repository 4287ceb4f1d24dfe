/*
 * Marker entity that selects no authentication; it carries no fields, so the element's presence is
 * its only information.
 */
package com.hivemq.extensions.kafka.configuration.entities.auth;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.NONE)
@XmlType(propOrder = {})
public class NoneAuthenticationEntity extends AuthenticationEntity {
    // no fields required
}
