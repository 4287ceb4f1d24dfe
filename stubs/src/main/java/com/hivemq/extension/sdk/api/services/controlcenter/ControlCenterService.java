package com.hivemq.extension.sdk.api.services.controlcenter;

import com.hivemq.extension.sdk.api.services.controlcenter.parameter.ControlCenterPermission;
import com.hivemq.extension.sdk.api.services.controlcenter.parameter.ExtensionView;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Stand-in for the broker SDK's Control Center service: extensions register permissions and views
 * (a menu entry with the views it opens).
 */
public interface ControlCenterService {

    /**
     * @param permission the permission, null when none could be built
     */
    void addPermission(@Nullable ControlCenterPermission permission);

    void addViews(Map<ExtensionView, List<ExtensionView>> views);
}
