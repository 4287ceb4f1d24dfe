/*
 * Control Center menu item for the Kafka dashboard, shown with a database icon and the menu title
 * "Kafka". Title, URL, view and CSS are delegated to the dashboard view, so choosing the entry
 * opens the same page with a freshly built content object. The permission id repeats the
 * dashboard's literal, and the two must stay equal.
 */
package kafka.controlcenter;

import com.hivemq.extension.sdk.api.services.controlcenter.parameter.ExtensionView;
import com.vaadin.navigator.View;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Resource;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class KafkaMenuEntry implements ExtensionView {

    private static final @NotNull Resource icon = FontAwesome.DATABASE;

    private final @NotNull
    KafkaDashboardView dashboardView;

    KafkaMenuEntry(final @NotNull KafkaDashboardView dashboardView) {
        this.dashboardView = dashboardView;
    }

    @Override
    public @Nullable Resource getIcon() {
        return icon;
    }

    @Override
    public @NotNull String getTitle() {
        return dashboardView.getTitle();
    }

    @Override
    public @NotNull String getMenuTitle() {
        return "Kafka";
    }

    @Override
    public @NotNull String getUrl() {
        return dashboardView.getUrl();
    }

    @Override
    public @NotNull View getView() {
        // Each call produces a new DashboardContent through the dashboard view.
        return dashboardView.getView();
    }

    @Override
    public @Nullable String getCss() {
        return dashboardView.getCss();
    }

    @Override
    public @Nullable String getPermissionId() {
        // Same literal as the dashboard's permission id and the one ControlCenterRegistrar
        // registers.
        return "HIVEMQ_VIEW_PAGE_KAFKA_DASHBOARD";
    }
}
