package com.hivemq.extension.sdk.api.services.controlcenter.parameter;

import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the broker SDK's Control Center permission.
 */
public record ControlCenterPermission(@NotNull String id, @NotNull String displayName,
                                      @NotNull String description, @NotNull String group) {
}
