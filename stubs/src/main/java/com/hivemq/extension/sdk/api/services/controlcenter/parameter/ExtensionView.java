package com.hivemq.extension.sdk.api.services.controlcenter.parameter;

import com.vaadin.navigator.View;
import com.vaadin.server.Resource;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stand-in for the broker SDK's Control Center page of an extension.
 */
public interface ExtensionView {

    @Nullable Resource getIcon();

    @NotNull String getTitle();

    /**
     * @return the title in the menu, the page title unless a view says otherwise
     */
    default @NotNull String getMenuTitle() {
        return getTitle();
    }

    @NotNull String getUrl();

    @NotNull View getView();

    /**
     * @return the style sheet of the view, a resource path in the extension's jar, or null
     */
    @Nullable String getCss();

    /**
     * @return the permission a user needs to see the view, or null
     */
    @Nullable String getPermissionId();
}
