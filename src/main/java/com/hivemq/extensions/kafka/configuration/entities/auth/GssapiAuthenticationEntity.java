/*
 * Holds the GSSAPI (Kerberos) authentication settings, filled from XML child elements. Every field
 * is a boxed or reference type, so an omitted element stays null and callers can tell "not set"
 * apart from false. Only kerberosServiceName has a default. The setters accept null for every
 * field.
 */
package com.hivemq.extensions.kafka.configuration.entities.auth;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.VisibleForTesting;

@XmlAccessorType(XmlAccessType.NONE)
public class GssapiAuthenticationEntity extends AuthenticationEntity {

    /**
     * Boolean rather than boolean, so an absent use-key-tab element reads as null, not false; the
     * same holds for store-key and use-ticket-cache.
     */
    @XmlElement(name = "use-key-tab")
    private @Nullable Boolean useKeyTab;

    @XmlElement(name = "store-key")
    private @Nullable Boolean storeKey;

    @XmlElement(name = "key-tab-file")
    private @Nullable String keyTabFile;

    @XmlElement(name = "principal")
    private @Nullable String principal;

    @XmlElement(name = "use-ticket-cache")
    private @Nullable Boolean useTicketCache;

    /**
     * JAXB creates the object through its no-argument constructor, so this initializer runs first.
     * The element overwrites it only when present, so an omitted kerberos-service-name keeps
     * "kafka". Calling the setter with null clears the default.
     */
    @XmlElement(name = "kerberos-service-name")
    private @Nullable String kerberosServiceName = "kafka";

    public @Nullable Boolean getUseKeyTab() {
        return useKeyTab;
    }

    public @Nullable Boolean getStoreKey() {
        return storeKey;
    }

    public @Nullable String getKeyTabFile() {
        return keyTabFile;
    }

    public @Nullable String getPrincipal() {
        return principal;
    }

    public @Nullable Boolean getUseTicketCache() {
        return useTicketCache;
    }

    public @Nullable String getKerberosServiceName() {
        return kerberosServiceName;
    }

    @VisibleForTesting
    public void setUseKeyTab(final @Nullable Boolean useKeyTab) {
        this.useKeyTab = useKeyTab;
    }

    @VisibleForTesting
    public void setStoreKey(final @Nullable Boolean storeKey) {
        this.storeKey = storeKey;
    }

    @VisibleForTesting
    public void setKeyTabFile(final @Nullable String keyTabFile) {
        this.keyTabFile = keyTabFile;
    }

    @VisibleForTesting
    public void setPrincipal(final @Nullable String principal) {
        this.principal = principal;
    }

    @VisibleForTesting
    public void setUseTicketCache(final @Nullable Boolean useTicketCache) {
        this.useTicketCache = useTicketCache;
    }

    @VisibleForTesting
    public void setKerberosServiceName(final @Nullable String kerberosServiceName) {
        this.kerberosServiceName = kerberosServiceName;
    }
}
