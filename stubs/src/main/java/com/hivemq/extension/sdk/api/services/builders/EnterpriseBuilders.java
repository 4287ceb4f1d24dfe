/*
 * Collects a Control Center permission's fields through chained setters; build requires an id and
 * a display name, while description and group default to empty.
 */
package com.hivemq.extension.sdk.api.services.builders;

import com.hivemq.extension.sdk.api.services.controlcenter.parameter.ControlCenterPermission;

import java.util.Objects;

/**
 * Stand-in for the broker SDK's builders.
 */
public final class EnterpriseBuilders {

    private EnterpriseBuilders() {
    }

    public static ControlCenterPermissionBuilder controlCenterPermission() {
        return new ControlCenterPermissionBuilder();
    }

    public static final class ControlCenterPermissionBuilder {
        private String id;
        private String displayName;
        private String description = "";
        private String group = "";

        public ControlCenterPermissionBuilder id(final String id) {
            this.id = id;
            return this;
        }

        public ControlCenterPermissionBuilder displayName(final String displayName) {
            this.displayName = displayName;
            return this;
        }

        public ControlCenterPermissionBuilder description(final String description) {
            this.description = description;
            return this;
        }

        public ControlCenterPermissionBuilder group(final String group) {
            this.group = group;
            return this;
        }

        /**
         * @throws NullPointerException without id or display name
         */
        public ControlCenterPermission build() {
            return new ControlCenterPermission(Objects.requireNonNull(id, "id"),
                    Objects.requireNonNull(displayName, "displayName"), description, group);
        }
    }
}
